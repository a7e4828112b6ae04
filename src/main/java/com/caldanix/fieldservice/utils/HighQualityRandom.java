/*
 * A Random subclass whose 64-bit output mixes a linear congruential state, a xorshift state and a
 * multiply-with-carry state, all advanced on each call. Every state update happens under one lock,
 * so calls from several threads are serialized. next takes the top bits of nextLong, so inherited
 * methods such as nextInt and nextDouble draw from this generator.
 */
package com.caldanix.fieldservice.utils;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HighQualityRandom extends Random {
	private Lock lock = new ReentrantLock();
	private long lcgState;
	private long xorState = 4101842887655102017l;
	private long weylState = 1;

	public HighQualityRandom(long seed) {
		super();
		lock.lock();
		lcgState = seed ^ xorState;
		// Seeding is chained: each call advances all three states, and the freshly mixed state
		// then seeds the next one.
		nextLong(); // modify lcgState
		xorState = lcgState;
		nextLong(); // modify xorState
		weylState = xorState;
		nextLong(); // modify weylState
		lock.unlock();
	}
	public HighQualityRandom() {
		this(System.nanoTime());
	}
	@Override
	public long nextLong() {
		// Combines a linear congruential, a xorshift and a multiply-with-carry generator
        lock.lock();
        lcgState = (2862933555777941757l * lcgState + 7046029254386353087l);
        xorState ^= xorState >>> 17;
        xorState ^= xorState << 31;
        xorState ^= xorState >>> 8;
        weylState = 4294957665l*(weylState & 0xffffffffl) + (weylState >>> 32);
        
        // Combine all 3 states 
        long result = lcgState ^ (lcgState << 21);
        result ^= result >>> 35;
        result ^= result << 4;
        result += xorState;
        result ^= weylState;
        lock.unlock();
        return result;
    }
	@Override
	protected int next(int nbits) {
		// Keeps the highest nbits bits; next(32) returns the top half of nextLong.
		return (int) (nextLong() >>> (64-nbits));
	}
}
