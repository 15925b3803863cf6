/*
 * Placeholder quick-view plugin that shows a centred busy spinner above a "Loading…" label and
 * accepts no resource. The panel is built lazily on the first panel() call. Theme updates,
 * look-and-feel changes and attachment to a window all restyle it through refreshStyle, which
 * reads colours and the font from UIManager and falls back to fixed values. Opening and closing
 * resources do nothing.
 */
package dev.brivezo.commander.ui.quickView;

import dev.brivezo.commander.ui.common.BusySpinner;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.Data;

/**
 * Placeholder plugin that shows a spinner with a "Loading…" label.
 * It supports no resource itself.
 */
@Data
public class LoadingQuickViewPlugin extends BaseQuickViewPlugin {

    /**
     * Stays null until panel() is first called, so updateTheme can be a no-op before that.
     */
    private LoadingPanel panel;

    @Override
    protected String pluginName() {
        return "LoadingQuickViewPlugin";
    }

    @Override
    public JComponent panel() {
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    private LoadingPanel createPanel() {
        return new LoadingPanel();
    }

    @Override
    public void updateTheme(BrivezoThemeScheme scheme) {
        // Without a panel there is nothing to restyle, and creating one here is left to panel().
        if (panel == null) {
            return;
        }
        // Swing components are touched only on the event dispatch thread, so calls from other
        // threads are posted with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            panel.refreshStyle();
        } else {
            SwingUtilities.invokeLater(panel::refreshStyle);
        }
    }

    /**
     * UIManager returns null for a key the current look and feel does not define, so the fallback
     * is used instead.
     */
    private static Color themeColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    @Override
    public boolean supports(BrivezoResource resource) {
        resource.getPath();
        // Always false, so this plugin is never picked to open a resource and is only shown
        // directly.
        return false;
    }

    @Override
    public boolean openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        return false;
    }

    @Override
    public void closeResource() {
    }

    @Override
    public void init() {
    }

    private static final class LoadingPanel extends JPanel {
        private final JLabel label;
        private final BusySpinner spinner;
        private final JPanel content;

        private LoadingPanel() {
            // GridBagLayout with a single unconstrained child keeps the content block centred both
            // ways at its preferred size.
            super(new GridBagLayout());
            label = new JLabel("Loading\u2026", SwingConstants.CENTER);
            spinner = new BusySpinner(36);
            content = new JPanel();

            setOpaque(true);
            content.setOpaque(false);
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            // Both children need centre alignment, or BoxLayout's Y axis lines them up unevenly.
            spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
            label.setAlignmentX(Component.CENTER_ALIGNMENT);

            content.add(spinner);
            // Fixed 12-pixel gap between spinner and label.
            content.add(Box.createVerticalStrut(12));
            content.add(label);
            add(content);
            refreshStyle();
        }

        @Override
        public void updateUI() {
            super.updateUI();
            // Runs after a look-and-feel switch, so the colours and font follow the new UIManager
            // defaults.
            refreshStyle();
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Restyles when the panel joins a window, picking up defaults set after it was built.
            refreshStyle();
        }

        private void refreshStyle() {
            setBackground(themeColor("Panel.background", new Color(38, 40, 44)));
            // updateUI() runs from the JPanel constructor, before the label exists
            if (label != null) {
                // Nested fallbacks: Label.disabledForeground, then Label.foreground, then a grey
                // of 140,140,140.
                label.setForeground(themeColor("Label.disabledForeground",
                        themeColor("Label.foreground", new Color(140, 140, 140))));
                // If defaultFont is undefined, the label's own font is used. Either way it is
                // derived as plain 13 point.
                Font base = UIManager.getFont("defaultFont");
                if (base == null) {
                    base = label.getFont();
                }
                if (base != null) {
                    label.setFont(base.deriveFont(Font.PLAIN, 13f));
                }
            }
            // Repaints so the new background shows even when no layout change follows.
            repaint();
        }

    }
}
