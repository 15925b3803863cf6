package dev.brivezo.commander.config;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Core {@code Executor}: every submitted task gets its own virtual thread.
 */
public final class TaskExecutor implements Executor {

	/**
	 * Threads are named tasks-0, tasks-1 and so on.
	 */
	private final ExecutorService executor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("tasks-", 0).factory());

	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}

	@PreDestroy
	void shutdown() {
		// close waits for running tasks to finish, and later execute calls are rejected.
		executor.close();
	}

}
