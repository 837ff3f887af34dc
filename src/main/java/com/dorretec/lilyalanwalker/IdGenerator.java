/*
 * Counts up from 1 atomically, so concurrent callers still get distinct values. After
 * Integer.MAX_VALUE the counter wraps around to negative numbers.
 */
package com.dorretec.lilyalanwalker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so PendingIntents never share an instance.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger(0);

	private IdGenerator() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
