/*
 * Runs a FilePanelController against a real temporary folder through FsPanelFixture, which is
 * built once for the class under a shared home and whose registry and injector the tests also use.
 * Before each test the root holds folder d with d/inner and three files of 10, 20 and 300 bytes,
 * and the controller opens it. Tests drive the controller on the event dispatch thread through edt
 * and read the listing through names, covering navigation, the status line, access resolution,
 * sorting, marking, theme colours and a plugin menu command.
 */
package dev.brivezo.commander.ui.filePanel;

import static dev.brivezo.commander.ui.filePanel.FsPanelFixture.edt;
import static dev.brivezo.commander.ui.filePanel.FsPanelFixture.folder;
import static dev.brivezo.commander.ui.filePanel.FsPanelFixture.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.main.FilePanelOpenResolver;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePanelTest {

	@TempDir
	static Path home;
	/**
	 * Shared by every test in the class; each test still gets its own root and controller.
	 */
	static FsPanelFixture fixture;

	@TempDir
	Path root;
	FilePanelController controller;

	@BeforeAll
	static void installPlugin() throws Exception {
		fixture = new FsPanelFixture(home);
	}

	@BeforeEach
	void listRoot() throws Exception {
		Files.createDirectories(root.resolve("d/inner"));
		// The sizes give a size order of a.zip (10), c.md (20), b.txt (300) that differs from both
		// the name order and the extension order.
		Files.write(root.resolve("b.txt"), new byte[300]);
		Files.write(root.resolve("a.zip"), new byte[10]);
		Files.write(root.resolve("c.md"), new byte[20]);
		controller = fixture.controller();
		edt(() -> controller.open(folder(root), null));
	}

	private void runMenu(String eventType) throws Exception {
		// Takes the first menu resource whose event type matches; throws if the plugin offers
		// none.
		BrivezoMenuResource resource = controller.getPlugin().getMenuResources().stream()
				.filter(r -> r.getEventType().equals(eventType)).findFirst().orElseThrow();
		edt(() -> controller.runMenuResource(resource));
	}

	@Test
	void browsesIntoFolderAndBackUpWithParentEntry() throws Exception {
		// ".." comes first, then folders, then files by name.
		assertEquals(List.of("..", "d", "a.zip", "b.txt", "c.md"), names(controller));
		assertEquals(List.of("Name", "Ext", "Size", "Modified"),
				controller.getModel().getTableModel().getVisibleColumnNames());
		String status = controller.getFilePanel().getStatus();
		// The status starts with the folder path; ".." is not counted, leaving 1 folder and 3
		// files.
		assertTrue(status.startsWith(root.toString()) && status.contains("1 folder, 3 files"), status);

		edt(() -> {
			// Row 0 is "..", so row 1 is d here and inner in the next step.
			controller.getFilePanel().getTable().setRowSelectionInterval(1, 1);
			controller.openSelected();
		});
		assertEquals(List.of("..", "inner"), names(controller));
		edt(() -> {
			controller.getFilePanel().getTable().setRowSelectionInterval(1, 1);
			controller.openSelected();
		});

		// Going up from inner lands in d with inner selected.
		edt(controller::goUp);
		assertEquals("inner", controller.getSelectedResource().getName());
		edt(controller::goUp); // from the ".." entry the first step up opened
		// The second step up returns to the root with d selected, the folder just left.
		assertEquals(root, controller.getCurrentDirectory().getPath());
		assertEquals("d", controller.getSelectedResource().getName());
	}

	@Test
	void missingFolderIsReportedInStatusLine() throws Exception {
		// A missing target leaves the current folder in place and only reports in the status line.
		edt(() -> controller.getFilePanel().navigateTo(root.resolve("gone").toString()));
		assertEquals("Cannot open " + root.resolve("gone") + ": no such folder", controller.getFilePanel().getStatus());
		assertEquals(root, controller.getCurrentDirectory().getPath());
	}

	@Test
	void unreadableFolderResolvesAsAccessDenied() throws Exception {
		FilePanelOpenResolver resolver = new FilePanelOpenResolver(fixture.registry);
		// The plain root must resolve as supported by the FS plugin before the locked case is
		// tried.
		assertEquals(new FilePanelOpenResolver.Resolution(FilePanelOpenResolver.Outcome.SUPPORTED, FsPanelFixture.FS_PLUGIN_ID),
				resolver.resolve(folder(root)));
		// Created with no permissions at all.
		Path locked = Files.createDirectory(root.resolve("locked"),
				PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("---------")));
		// Skips rather than fails when the process can read it anyway.
		assumeFalse(Files.isReadable(locked), "running as root: every folder is readable");
		assertEquals(FilePanelOpenResolver.Outcome.ACCESS_DENIED, resolver.resolve(folder(locked)).outcome());
	}

	@Test
	void sortsByPluginSortResourcesAndReversesOnSecondChoice() throws Exception {
		// Ascending size keeps d ahead of the files, then 10, 20, 300; choosing size again
		// reverses to 300, 20, 10.
		runMenu("filepanel.sort:size");
		assertEquals(List.of("..", "d", "a.zip", "c.md", "b.txt"), names(controller));
		runMenu("filepanel.sort:size");
		assertEquals(List.of("..", "d", "b.txt", "c.md", "a.zip"), names(controller));
		// Choosing a different key sorts ascending again: md, txt, zip.
		runMenu("filepanel.sort:ext");
		assertEquals(List.of("..", "d", "c.md", "b.txt", "a.zip"), names(controller));
		runMenu("filepanel.sort:name");
		assertEquals(List.of("..", "d", "a.zip", "b.txt", "c.md"), names(controller));
	}

	@Test
	void marksTwoFilesAndShowsCountAndSize() throws Exception {
		edt(() -> {
			// Row 2 is a.zip; each toggle marks the current row and moves down, so a.zip and b.txt
			// are marked, 10 + 300 = 310 bytes.
			controller.getFilePanel().getTable().setRowSelectionInterval(2, 2);
			controller.toggleMarkAndMoveDown();
			controller.toggleMarkAndMoveDown();
		});
		assertEquals(List.of("a.zip", "b.txt"),
				controller.getMarkedOrSelected().stream().map(BrivezoResource::getName).toList());
		assertTrue(controller.getFilePanel().getStatus().endsWith("marked 2 (310 bytes)"),
				controller.getFilePanel().getStatus());

		edt(() -> controller.markAll(true));
		// Four marks are d and the three files; ".." is not markable.
		assertEquals(4, controller.getModel().getMarks().size());
		edt(() -> controller.markAll(false));
		assertTrue(controller.getModel().getMarks().isEmpty());
	}

	@Test
	void coloursEntriesFromActiveThemeScheme() throws Exception {
		Path script = Files.createFile(root.resolve("run"),
				PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
		Files.createFile(root.resolve(".hidden"));
		ThemeService themes = fixture.injector.getInstance(ThemeService.class);
		// saveTheme returns the id that activateTheme takes; the scheme maps archive, hidden and
		// executable entries to fixed colours.
		themes.activateTheme(themes.saveTheme("test", new BrivezoThemeScheme("Test", Map.of(
				"file-hilight-archive", "#102030", "file-hilight-hidden", "#405060",
				"file-hilight-executable", "#708090"))));
		// The refresh lists run and .hidden, created after the folder was opened, and applies the
		// new scheme.
		edt(controller::refresh);

		Map<String, Color> colours = new java.util.HashMap<>();
		controller.getEntries().forEach(e -> colours.put(e.getName(), controller.getModel().getResourceColor(e)));
		assertEquals(new Color(0x102030), colours.get("a.zip"));
		assertEquals(new Color(0x405060), colours.get(".hidden"));
		assertEquals(new Color(0x708090), colours.get("run"));
		// A file no rule matches uses the table's ordinary foreground.
		assertEquals(controller.getFilePanel().getTable().getForeground(), colours.get("b.txt"));
	}

	@Test
	void functionKeyCommandRunsThroughPluginAndRelists() throws Exception {
		// The command creates "New folder" in the current folder and the listing is refreshed to
		// show it.
		runMenu("fs.mkdir");
		assertTrue(Files.isDirectory(root.resolve("New folder")));
		assertTrue(names(controller).contains("New folder"));
	}
}
