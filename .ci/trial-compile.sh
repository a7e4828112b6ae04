#!/bin/bash
# Trial compile: every file meant for the build (src/main/java less the files the pom leaves out
# for good, plus stubs/ and the generated R), with the build's class path. Prints how many javac
# errors are left; it never fails.
cd "$(dirname "$0")/.."
out=target/trial
rm -rf "$out" && mkdir -p "$out/classes"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$out/cp.txt" -Dmdep.includeScope=compile >/dev/null 2>&1
python3 - "$out" <<'PY'
import re, subprocess, sys, os
out = sys.argv[1]
pom = open('pom.xml').read()
block = pom[pom.index('<!-- left out for good'):]
end = block.find('<!-- not in the build yet')
block = block[:end if end >= 0 else block.index('</excludes>')]
left = [re.escape(p).replace(r'\*', '.*') for p in re.findall(r'<exclude>([^<]+)</exclude>', block)]
left = re.compile('^(%s)$' % '|'.join(left))
files = []
for root in ('src/main/java', 'stubs', 'target/generated-sources/r'):
    for d, _, names in os.walk(root):
        for n in names:
            if n.endswith('.java'):
                p = os.path.join(d, n)
                rel = os.path.relpath(p, root)
                if root != 'src/main/java' or not left.match(rel):
                    files.append(p)
open(os.path.join(out, 'files.txt'), 'w').write('\n'.join(files) + '\n')
print('trial compile: %d files' % len(files))
PY
cp="target/classes:$(tr ':' '\n' < "$out/cp.txt" | grep -v '\.aar$' | paste -sd:)"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -implicit:none \
    -d "$out/classes" -cp "$cp" @"$out/files.txt" > "$out/javac.log" 2>&1
errors=$(grep -cE '^[^ ].*\.java:[0-9]+: error:' "$out/javac.log")
echo "trial compile: $errors javac errors left (log: $out/javac.log)"
exit 0
