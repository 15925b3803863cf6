package dev.brivezo.commander.plugin;

import static dev.brivezo.commander.plugin.PluginTestSupport.CORE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.brivezo.commander.ui.pluginManagement.PluginManagerDialog;

import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginManagerDialogTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		System.setProperty("brivezo.home", home.toString());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty("brivezo.home");
	}

	@Test
	void pluginTurnedOffInTheDialogStaysOffAfterRestartWhileCoreStaysOn() throws Exception {
		PluginTestSupport.installPlugin(home, CORE_ID);
		PluginTestSupport.installPlugin(home, "dev.example.other");
		var injector = PluginTestSupport.startAndScan();

		SwingUtilities.invokeLater(() -> injector.getInstance(PluginManagerDialog.class).show(null));
		var dialog = PluginTestSupport.awaitDialog("Plugin Management");
		var table = PluginTestSupport.find(dialog, JTable.class);
		assertEquals("File system", table.getValueAt(0, 1));
		assertEquals("Verified", table.getValueAt(1, 4));
		assertFalse(table.isCellEditable(0, 0));
		SwingUtilities.invokeAndWait(() -> table.setValueAt(false, 1, 0));
		for (int i = 0; i < 50 && !"Disabled".equals(table.getValueAt(1, 5)); i++) {
			Thread.sleep(100);
		}
		dialog.dispose();
		assertNull(injector.getInstance(PluginRegistry.class).getPluginById("dev.example.other"));
		assertFalse(injector.getInstance(PluginService.class).setEnabled(CORE_ID, false));

		var restarted = PluginTestSupport.startAndScan().getInstance(PluginRegistry.class);
		assertNull(restarted.getPluginById("dev.example.other"));
		assertNotNull(restarted.getPluginById(CORE_ID));
	}
}
