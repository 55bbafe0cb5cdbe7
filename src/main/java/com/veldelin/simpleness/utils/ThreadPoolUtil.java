/*
 * Hands tasks to one process-wide cached thread pool, created eagerly, which reuses idle threads
 * and starts new ones with no upper bound.
 */
package com.veldelin.simpleness.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	private static ThreadPoolUtil instance = new ThreadPoolUtil();
	private ExecutorService pool = Executors.newCachedThreadPool();

	public static ThreadPoolUtil getInstance() {
		return instance;
	}

	public void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
