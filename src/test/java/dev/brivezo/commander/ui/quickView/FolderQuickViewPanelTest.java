/*
 * Checks that the folder quick view counts a tree recursively. A root holding a/b/x.bin (100
 * bytes) and y.txt (5 bytes) should give 2 folders, 2 files and 105 bytes.
 */
package dev.brivezo.commander.ui.quickView;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.brivezo.platform.plugin.BrivezoResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderQuickViewPanelTest {

	@Test
	void folderQuickViewCountsFoldersFilesAndSize(@TempDir Path root) throws Exception {
		Files.write(Files.createDirectories(root.resolve("a/b")).resolve("x.bin"), new byte[100]);
		Files.write(root.resolve("y.txt"), new byte[5]);
		FolderQuickViewPlugin plugin = new FolderQuickViewPlugin();
		plugin.init();

		plugin.openResource(null, new BrivezoResource(root), new AtomicBoolean());

		FolderQuickViewPanel panel = (FolderQuickViewPanel) plugin.panel();
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		String[] summary = {""};
		// The summary fills in later, so the loop reads it on the event thread every 20 ms until
		// it mentions bytes or ten seconds pass; a timeout shows up as a mismatch in the final
		// assertEquals.
		while (!summary[0].contains("bytes") && System.nanoTime() < deadline) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> summary[0] = panel.getSummary());
		}
		assertEquals("2 folders, 2 files, 105 bytes", summary[0]);
	}
}
