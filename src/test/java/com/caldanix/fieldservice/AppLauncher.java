/*
 * Starts from the launcher intent and walks through at most five activities: each one is built and
 * taken through Robolectric's setup, the looper is idled, and write dumps its decor view as a text
 * file and a PNG under target/screens. next then takes the following intent from the application's
 * queue of started activities, making implicit intents that resolve to this package explicit and
 * printing any others. texts walks the view tree depth first and skips hidden subtrees. The loop
 * stops after the fifth screen or when next returns null.
 */
package com.caldanix.fieldservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static com.caldanix.fieldservice.TestDevice.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app under Robolectric as Android does (the Application
 * from the manifest, then the launcher intent), follows the screens the app opens by itself, and
 * writes what each one shows under target/screens/: the visible texts and a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestDevice.fresh();
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = TestDevice.launchIntent();
        // The limit of five screens ends the walk even if two screens keep starting each other; i
        // also numbers the files, so the first screen is written as 1-<simple class name>.txt and
        // .png.
        for (int i = 1; intent != null && i <= 5; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            idle();
            Activity activity = controller.get();
            String name = i + "-" + cls.getSimpleName();
            write(activity, new File(dir, name));
            System.out.println("screen " + name + " written to " + dir.getAbsolutePath());
            intent = next();
        }
    }

    /** The next activity the app started that this app holds (others, such as a system dialog, are listed only). */
    static Intent next() {
        Intent next;
        // getNextStartedActivity removes each intent it returns, so intents skipped here are
        // printed once and never come back.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An implicit intent is resolved through the package manager and made explicit only
            // when its match lies in this package, so the check below can accept it.
            if (next.getComponent() == null) {
                android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                if (info != null && info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    next.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return next;
            }
            System.out.println("started outside the app: " + next);
        }
        return null;
    }

    static void write(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            out.println("# " + activity.getClass().getName() + ": " + activity.getTitle());
            texts(root, out);
        }
        // Before layout the decor view can report a zero size, and createBitmap rejects a zero
        // width or height, so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(base.getPath() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    static void texts(View view, PrintWriter out) {
        // Returning here skips the children too, since a view that is not visible hides its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
