package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.service.AnalyticsService.AnalyticsEvent;
import dev.brivezo.commander.ui.AnalyticsConsentDialog;
import dev.brivezo.commander.workspace.WorkspaceManager;

import javax.swing.SwingUtilities;

/**
 * Sets the program going once the injector is built: the analytics consent question while it is
 * unanswered, then the workspace windows.
 */
public class StartupService {

	@Inject
	private AnalyticsService analyticsService;
	@Inject
	private WorkspaceManager workspaceManager;
	@Inject
	private PluginScanner pluginScanner;

	/** Opens the windows once the first plugin scan has loaded the panel plugins. */
	public void start() {
		// A failed scan still opens the windows. The dialog and the windows are Swing work, hence
		// the event thread. Consent is settled before the start event is recorded.
		pluginScanner.initialScan().exceptionally(error -> null).thenRun(() -> SwingUtilities.invokeLater(() -> {
			if (analyticsService.isConsentUnset()) {
				analyticsService.setEnabled(AnalyticsConsentDialog.confirm(null));
			}
			analyticsService.recordEvent(AnalyticsEvent.APP_STARTED);
			workspaceManager.restoreWorkspaces();
		}));
	}
}
