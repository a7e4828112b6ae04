/*
 * Pseudo-random generator that mixes a 64-bit linear congruential step, an xorshift step and a
 * multiply-with-carry step under a lock, and feeds all of Random's other methods.
 */
package com.caldanix.fieldservice.helpfunctions;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HighQualityRandom extends Random {
    /**
     * Must be reentrant: the constructor holds it while calling nextLong, which locks again.
     */
    private Lock l = new ReentrantLock();
    private long u;
    private long v = 4101842887655102017L;
    private long w = 1;

    public HighQualityRandom() {
        this(System.nanoTime());
    }

    public HighQualityRandom(long seed) {
        l.lock();
        u = seed ^ v;
        nextLong();
        v = u;
        nextLong();
        w = v;
        nextLong();
        l.unlock();
    }

    @Override
    public long nextLong() {
        l.lock();
        try {
            u = u * 2862933555777941757L + 7046029254386353087L;
            v ^= v >>> 17;
            v ^= v << 31;
            v ^= v >>> 8;
            w = 4294957665L * (w & 0xffffffffL) + (w >>> 32);
            long x = u ^ (u << 21);
            x ^= x >>> 35;
            x ^= x << 4;
            long ret = (x + v) ^ w;
            return ret;
        }
        finally {
            l.unlock();
        }
    }

    @Override
    protected int next(int nbits) {
        long x = nextLong();
        // Keeps the top nbits bits; for example, nbits 32 shifts right by 32.
        x >>>= (64 - nbits);
        return (int) x;
    }
}
