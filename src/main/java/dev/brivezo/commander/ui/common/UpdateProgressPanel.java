/*
 * Fixed-size 130×16 progress bar for an update download, hidden until a download is running. Each
 * status update either hides it, or shows a determinate percentage when progress is known or an
 * indeterminate animation when it is not, and puts the release tag in the tooltip.
 */
package dev.brivezo.commander.ui.common;

import dev.brivezo.commander.service.UpdateDownloadStatus;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class UpdateProgressPanel extends JPanel {

    private final JProgressBar progressBar;

    public UpdateProgressPanel() {
        super(new BorderLayout());
        setOpaque(false);
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        Dimension barSize = new Dimension(130, 16);
        progressBar.setPreferredSize(barSize);
        progressBar.setMinimumSize(barSize);
        progressBar.setMaximumSize(barSize);
        add(progressBar, BorderLayout.CENTER);
        setVisible(false);
        setMaximumSize(new Dimension(130, 16));
    }

    public void showDownloadProgress(UpdateDownloadStatus download) {
        // A null status or one that has stopped downloading hides the panel.
        if (download == null || !download.isDownloading()) {
            setVisible(false);
            return;
        }

        String version = download.getRelease().getVersion().toTag();

        if (download.isProgressKnown()) {
            int progress = download.getProgressPercent();
            progressBar.setIndeterminate(false);
            progressBar.setValue(progress);
            progressBar.setString(progress + "%");
            setToolTipText("Downloading update " + version + "… (" + progress + "%)");
        } else {
            // Unknown size switches to the indeterminate animation and clears any leftover
            // percentage text.
            progressBar.setIndeterminate(true);
            progressBar.setString("");
            setToolTipText("Downloading update " + version + "…");
        }

        setVisible(true);
        // Revalidation lets the surrounding layout make room now that the panel may have just
        // become visible.
        revalidate();
        repaint();
    }
}
