/*
 * Builds the Guice injector around one LifecycleManager, runs the startup service, then waits for
 * the main window to quit before exiting.
 */
package dev.brivezo.commander;

import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.brivezo.commander.config.AppModule;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.service.StartupService;
import dev.brivezo.commander.ui.MainFrame;

/**
 * Starts Brivezo Commander.
 */
public final class BrivezoCommander {

	private BrivezoCommander() {
	}

	public static void main(String[] args) {
		LifecycleManager lifecycleManager = new LifecycleManager();
		Injector injector = Guice.createInjector(new AppModule(lifecycleManager));
		injector.getInstance(StartupService.class).start();
		// Blocks the main thread until the quit future completes; System.exit then ends any
		// threads still running.
		injector.getInstance(MainFrame.class).whenQuit().join();
		System.exit(0);
	}
}
