/*
 * One cached thread pool, created when the class loads, runs every submitted Runnable, reusing
 * idle threads and adding new ones as needed.
 */
package com.bridetra.sdk.download.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 所有后台任务共用一个线程池
 */
public class ThreadHelper {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		EXECUTOR.execute(runnable);
	}
}
