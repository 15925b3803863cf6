package dev.brivezo.commander.ui.pluginManagement;

import com.google.inject.Inject;

import dev.brivezo.commander.plugin.LocalPluginCandidate;
import dev.brivezo.commander.plugin.LocalPluginException;
import dev.brivezo.commander.plugin.LocalPluginResult;
import dev.brivezo.commander.plugin.PluginService;
import dev.brivezo.commander.plugin.RiskWarning;
import dev.brivezo.commander.ui.common.MessageDialogs;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * The UI side of developer mode: pick a bundle, inspect it away from the toolkit
 * thread, warn about it in full, and only on acceptance install it.
 *
 * <h2>Three conditions, each with its own dialog</h2>
 * <ul>
 *   <li><b>Developer mode off</b> — "turn the switch on first".  Shown as
 *       information, not as a warning.</li>
 *   <li><b>Warning absent from the build</b> — refuse rather than present an
 *       empty confirmation.</li>
 *   <li><b>Warning present</b> — {@link LocalPluginWarningDialog}, read to the
 *       end, box ticked.</li>
 * </ul>
 */
@Slf4j
public class LocalPluginInstaller {

    @Inject private Executor executor;
    @Inject private PluginService pluginService;
    @Inject private LocalPluginWarningDialog warningDialog;

    /** {@code onInstalled}, when not null, runs after the bundle has actually been installed. */
    public void install(Component parent, Runnable onInstalled) {

        // --- Gate 1: the switch -------------------------------------------------
        if (!pluginService.isDeveloperModeEnabled()) {
            // Developer mode is checked first, so no file chooser opens while the switch is off.
            MessageDialogs.showMessage(parent,
                    "Installing plugins from local files requires developer mode.\n\n"
                            + "Turn it on in Settings ▸ Advanced. Unsigned plugins run with your "
                            + "full privileges, so the switch is deliberate and reversible.",
                    "Developer Mode Required", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // --- Gate 2: the warning text ------------------------------------------
        RiskWarning warning = pluginService.riskWarning();
        // With no warning text there is nothing to confirm against, so the flow stops here rather
        // than showing an empty dialog.
        if (warning == null) {
            MessageDialogs.showMessage(parent,
                    "The risk warning for unverified plugins is missing from this build, "
                            + "so local plugins cannot be installed.",
                    "Cannot Install", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // --- Pick the bundle ----------------------------------------------------
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select a plugin bundle");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only .zip bundles are offered. The "All files" entry is removed from the chooser.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new FileNameExtensionFilter("Plugin bundles (*.zip)", "zip"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path bundle = chooser.getSelectedFile().toPath();
        log.info("Inspecting local plugin bundle [{}]", bundle);

        // --- Inspect, then warn, then (only if asked) install -------------------
        inspectBundle(parent, warning, bundle, onInstalled);
    }

    /**
     * Inspects the bundle on the executor, showing a wait cursor meanwhile.
     */
    private void inspectBundle(Component parent, RiskWarning warning, Path bundle, Runnable onInstalled) {

        // This may be null when parent is not inside a window. setBusy then does nothing.
        Window window = SwingUtilities.getWindowAncestor(parent);
        setBusy(window, true);

        // Inspection runs on the executor. Every outcome below returns to the event thread and
        // clears the wait cursor there.
        executor.execute(() -> {
            LocalPluginCandidate candidate;
            try {
                candidate = pluginService.inspectLocalBundle(bundle);
            } catch (LocalPluginException e) {
                // An expected refusal is logged at info level, and its own message is shown to the
                // user unchanged.
                log.info("Refused local plugin bundle [{}]: {}", bundle, e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    setBusy(window, false);
                    MessageDialogs.showMessage(parent, e.getMessage(),
                            "Plugin Not Installed", JOptionPane.WARNING_MESSAGE);
                });
                return;
            } catch (RuntimeException e) {
                // Any other failure is unexpected, so it is logged with its stack trace and
                // reported as an error.
                log.error("Failed to inspect local plugin bundle [{}]: {}", bundle, e.toString(), e);
                SwingUtilities.invokeLater(() -> {
                    setBusy(window, false);
                    MessageDialogs.showMessage(parent, "The file could not be inspected: " + e,
                            "Plugin Not Installed", JOptionPane.ERROR_MESSAGE);
                });
                return;
            }

            // The cursor is cleared before the modal warning opens, so it does not stay busy while
            // the dialog waits.
            SwingUtilities.invokeLater(() -> {
                setBusy(window, false);
                confirmAndInstall(parent, window, warning, candidate, onInstalled);
            });
        });
    }

    private void confirmAndInstall(Component parent, Window window, RiskWarning warning,
                                   LocalPluginCandidate candidate, Runnable onInstalled) {

        // This blocks until the dialog closes, and the choice is only read after that.
        LocalPluginWarningDialog.Choice choice = warningDialog.show(window, warning, candidate);
        if (!choice.accepted()) {
            log.info("Local plugin bundle [{}] was not approved", candidate.fileName());
            return;
        }

        // Install off the event thread.
        executor.execute(() -> {
            // prepareLocalInstall runs before installLocal, on the same worker thread.
            pluginService.prepareLocalInstall();
            LocalPluginResult result = pluginService.installLocal(candidate, choice.autoReload());
            SwingUtilities.invokeLater(() -> {
                // onInstalled runs only on success, and before the result message is shown.
                if (result.succeeded() && onInstalled != null) {
                    onInstalled.run();
                }
                MessageDialogs.showMessage(parent, result.message(),
                        result.succeeded() ? "Plugin Installed" : "Plugin Not Installed",
                        result.succeeded() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
            });
        });
    }

    /**
     * A null window, meaning parent had no window ancestor, is ignored.
     */
    private static void setBusy(Window window, boolean busy) {
        if (window != null) {
            window.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        }
    }
}
