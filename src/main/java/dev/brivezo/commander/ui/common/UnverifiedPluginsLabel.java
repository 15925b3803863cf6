/*
 * Status-bar label that stays hidden until it is given a non-empty list of plugin IDs, then shows
 * a warning with an HTML tooltip counting and listing those IDs. A click runs whatever action was
 * last set, if any. An empty or null list hides the label and clears the tooltip again.
 */
package dev.brivezo.commander.ui.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/** Status label warning about plugins that were installed from local files. */
public class UnverifiedPluginsLabel extends JLabel {

    /**
     * Null until set; clicks do nothing meanwhile.
     */
    private Runnable clickAction;

    public UnverifiedPluginsLabel() {
        super("⚠ unverified", SwingConstants.CENTER);
        setVisible(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (clickAction != null) {
                    clickAction.run();
                }
            }
        });
    }

    public void setClickAction(Runnable clickAction) {
        this.clickAction = clickAction;
    }

    public void showInstalledPlugins(List<String> installedPluginIds) {
        if (installedPluginIds == null || installedPluginIds.isEmpty()) {
            setVisible(false);
            setToolTipText(null);
            return;
        }
        // Uses the theme's warning border colour, or keeps the current foreground when the theme
        // does not define it.
        setForeground(warningColor(getForeground()));
        var sb = new StringBuilder("<html><b>");
        // Singular wording for exactly one ID, plural otherwise.
        sb.append(installedPluginIds.size() == 1
                ? "1 plugin was installed from a local file"
                : installedPluginIds.size() + " plugins were installed from local files");
        sb.append("</b><br>Nothing verifies who wrote them or what they contain.<br>");
        // Each ID is escaped so characters like < in an ID appear as text instead of being read as
        // tooltip markup.
        installedPluginIds.forEach(id -> sb.append("<br>• ").append(escapeHtml(id)));
        sb.append("<br><br>Click to open Plugin Management.</html>");
        setToolTipText(sb.toString());
        setVisible(true);
    }

    private static String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Color warningColor(Color fallback) {
        Color c = UIManager.getColor("Component.warning.focusedBorderColor");
        return c != null ? c : fallback;
    }
}
