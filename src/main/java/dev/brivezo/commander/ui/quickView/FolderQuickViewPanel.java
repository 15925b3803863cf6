package dev.brivezo.commander.ui.quickView;

import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Quick view of a folder: its name and what a background scan counts in it (folders, files, total size).
 */
public class FolderQuickViewPanel extends JPanel {

    private final JLabel title = new JLabel();
    private final JLabel summary = new JLabel();
    private AtomicBoolean scanCancelled = new AtomicBoolean();

    public FolderQuickViewPanel() {
        super(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(title, BorderLayout.NORTH);
        add(summary, BorderLayout.CENTER);
        summary.setVerticalAlignment(JLabel.TOP);
    }

    /**
     * Shows {@code folder} and scans it in the background (on the controller's executor when there is one),
     * stopping any scan still running. The future completes with the final summary, or null when stopped.
     */
    public CompletableFuture<String> showFolder(FilePanelController controller, BrivezoResource folder) {
        stopScan();
        AtomicBoolean cancelled = new AtomicBoolean();
        scanCancelled = cancelled;
        Path path = folder == null ? null : folder.getPath();
        onEdt(() -> {
            title.setText(path == null ? "" : String.valueOf(path.getFileName() != null ? path.getFileName() : path));
            summary.setText("Scanning\u2026");
        });
        CompletableFuture<String> result = new CompletableFuture<>();
        if (path == null) {
            result.complete(null);
            return result;
        }
        Executor executor = controller != null && controller.getExecutor() != null
                ? controller.getExecutor() : command -> Thread.ofVirtual().name("folder-scan").start(command);
        executor.execute(() -> {
            String text = scan(path, cancelled);
            onEdt(() -> {
                if (!cancelled.get()) {
                    summary.setText(text);
                }
            });
            result.complete(cancelled.get() ? null : text);
        });
        return result;
    }

    /** Stops the running scan, if any. */
    public void stopScan() {
        scanCancelled.set(true);
    }

    public String getSummary() {
        return summary.getText();
    }

    private String scan(Path root, AtomicBoolean cancelled) {
        long[] counts = new long[4]; // folders, files, bytes, unreadable
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (!dir.equals(root)) {
                        counts[0]++;
                    }
                    return cancelled.get() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    counts[1]++;
                    counts[2] += attrs.size();
                    return cancelled.get() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    counts[3]++;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    counts[3] += exc == null ? 0 : 1;
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            return "Cannot scan: " + e.getMessage();
        }
        return String.format("%,d folders, %,d files, %,d bytes", counts[0], counts[1], counts[2])
                + (counts[3] > 0 ? String.format(" (%,d unreadable)", counts[3]) : "");
    }

    private static void onEdt(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
