package dev.brivezo.commander.ui.pluginManagement;

import com.google.inject.Inject;

import dev.brivezo.commander.plugin.DisabledPluginRegistry;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.plugin.PluginService;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Plugin Management (F11): the plugins found with their trust, turned on and off (kept across restarts;
 * the core plugin stays on), and the install of a plugin from a local file.
 */
public class PluginManagerDialog {

	private static final String[] COLUMNS = { "On", "Name", "Version", "Author", "Trust", "Status" };

	@Inject
	private PluginScanner scanner;

	@Inject
	private PluginRegistry registry;

	@Inject
	private PluginService pluginService;

	@Inject
	private DisabledPluginRegistry disabledPlugins;

	@Inject
	private LocalPluginInstaller installer;

	@Inject
	private Executor executor;

	public void show(Window owner) {
		JDialog dialog = new JDialog(owner, "Plugin Management", Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		var model = new Model();
		JTable table = new JTable(model);
		table.getColumnModel().getColumn(0).setMaxWidth(40);

		JButton install = new JButton("Install from file…");
		install.addActionListener(e -> installer.install(dialog, model::reload));
		JButton close = new JButton("Close");
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(install);
		buttons.add(close);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Plugins installed from local files are unverified; they load only in developer mode."),
				BorderLayout.NORTH);
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(close);
		dialog.setContentPane(content);
		dialog.setSize(820, 420);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private final class Model extends AbstractTableModel {

		private List<PluginScanner.Found> rows = scanner.found();

		void reload() {
			rows = scanner.found();
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			var found = rows.get(row);
			return column == 0 && found.metadata() != null && !disabledPlugins.isCore(found.metadata().id())
					&& !disabledPlugins.isBlacklisted(found.metadata().id());
		}

		@Override
		public Object getValueAt(int row, int column) {
			var found = rows.get(row);
			var metadata = found.metadata();
			if (metadata == null) {
				return switch (column) {
					case 0 -> false;
					case 1 -> found.folder().getFileName().toString();
					case 4 -> found.trust().isUnverified() ? "Unverified (local)" : "Verified";
					case 5 -> found.error();
					default -> "";
				};
			}
			return switch (column) {
				case 0 -> disabledPlugins.isEnabled(metadata.id());
				case 1 -> metadata.name();
				case 2 -> metadata.version();
				case 3 -> metadata.author();
				case 4 -> found.trust().isUnverified() ? "Unverified (local)" : "Verified";
				default -> registry.getAllMetadata().contains(metadata) ? "Loaded"
						: disabledPlugins.isBlacklisted(metadata.id()) ? "Blacklisted"
						: disabledPlugins.isDisabled(metadata.id()) ? "Disabled"
						: found.error() != null ? found.error() : "Not loaded";
			};
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			String id = rows.get(row).metadata().id();
			boolean enabled = Boolean.TRUE.equals(value);
			executor.execute(() -> {
				pluginService.setEnabled(id, enabled);
				SwingUtilities.invokeLater(this::reload);
			});
		}
	}
}
