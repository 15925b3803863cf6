/*
 * Writes window bounds and workspace data through one injector and reads them through a second one
 * built on the same home, so a value held only in the first settings service's memory would not
 * pass. The other test saves a layout and checks its config file exists. It then deletes the
 * workspace with two namespace names and expects the divider location, plugin states and file to
 * be gone.
 */
package dev.brivezo.commander.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.brivezo.commander.service.AppDirectories;
import dev.brivezo.commander.service.SettingsService;
import dev.brivezo.commander.service.WindowStateService;
import dev.brivezo.platform.BrivezoSettings;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** A window's geometry and a workspace's data outlive the settings service that wrote them. */
class WorkspaceStoreTest {

	@TempDir
	Path home;

	@AfterEach
	void clearHome() {
		// brivezo.home is JVM-wide, so it is cleared after each test.
		System.clearProperty("brivezo.home");
	}

	private Injector injector() {
		// Set on every call, so each injector resolves settings under this test's home.
		System.setProperty("brivezo.home", home.toString());
		return Guice.createInjector(binder -> {
			binder.bind(ObjectMapper.class).toInstance(JsonMapper.builder().build());
			// asEagerSingleton creates the settings service as soon as the injector is built.
			binder.bind(BrivezoSettings.class).to(SettingsService.class).asEagerSingleton();
		});
	}

	@Test
	void geometryAndWorkspacesSurviveARestart() throws Exception {
		WorkspaceScope scope = new WorkspaceScope("w1", "One");
		Injector first = injector();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.setBounds(40, 50, 640, 480);
			first.getInstance(WindowStateService.class).save(frame, scope);
			frame.dispose();
		});
		WorkspaceStore store = first.getInstance(WorkspaceStore.class);
		store.saveWorkspaces(List.of(new WorkspaceDescriptor("w1", "One")));
		store.saveActiveId("w1");

		// A second injector brings a new SettingsService, so the assertions below read what the
		// first one wrote to disk.
		Injector second = injector();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			second.getInstance(WindowStateService.class).restore(frame, scope);
			assertEquals(new Rectangle(40, 50, 640, 480), frame.getBounds());
			frame.dispose();
		});
		WorkspaceStore reloaded = second.getInstance(WorkspaceStore.class);
		assertEquals(List.of(new WorkspaceDescriptor("w1", "One")), reloaded.loadWorkspaces());
		assertEquals("w1", reloaded.loadActiveId());
	}

	@Test
	void deletingAWorkspaceRemovesItsNamespaces() {
		WorkspaceStore store = injector().getInstance(WorkspaceStore.class);
		WorkspaceScope scope = new WorkspaceScope("gone", "Gone");
		WorkspaceLayout layout = new WorkspaceLayout();
		layout.setDividerLocation(120);
		layout.setPluginStates(java.util.Map.of("p", "s"));
		store.saveLayout(scope, layout);
		// The layout is stored under a config name made of the namespace, an @ and the scope id.
		assertTrue(Files.exists(AppDirectories.resolvePath("config", "MainWindow.SplitPanel.splitPanel@gone")));

		store.deleteWorkspace(scope, List.of("MainWindow", "MainWindow.SplitPanel.splitPanel"));

		assertNull(store.loadDividerLocation(scope));
		assertTrue(store.loadPluginStates("gone").isEmpty());
		assertFalse(Files.exists(AppDirectories.resolvePath("config", "MainWindow.SplitPanel.splitPanel@gone")));
	}
}
