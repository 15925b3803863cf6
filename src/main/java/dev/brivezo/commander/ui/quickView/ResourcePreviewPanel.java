/*
 * Shows a selected path in a Swing panel: its file name as a title over a read-only text block of
 * path, type, size and times. showPath builds the text on the calling thread, so the file system
 * is read there. It then updates the label and text area on the event dispatch thread, directly or
 * through invokeLater. describe reads the basic attributes once and turns any failure into a final
 * line of text instead of throwing, so the path line is always present.
 */
package dev.brivezo.commander.ui.quickView;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Quick view of an entry no plugin previews: its path and a few facts about it.
 */
public class ResourcePreviewPanel extends JPanel {

    /**
     * An Instant has no calendar fields, so format(Instant) needs a zone; withZone renders times
     * in the machine's local zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final JLabel title = new JLabel();
    private final JTextArea facts = new JTextArea();

    public ResourcePreviewPanel() {
        // The 8-pixel vertical gap separates the title from the facts below it.
        super(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        facts.setEditable(false);
        // Not opaque, so the panel's background shows behind the text.
        facts.setOpaque(false);
        facts.setLineWrap(true);
        add(title, BorderLayout.NORTH);
        add(facts, BorderLayout.CENTER);
    }

    /** Shows {@code path} and its type, size and times; {@code null} shows that nothing is selected. */
    public void showPath(Path path) {
        // getFileName is null for a root such as "/", so the whole path becomes the title;
        // "/home/a.txt" gives "a.txt", "/" stays "/".
        String name = path == null ? "No preview" : String.valueOf(path.getFileName() != null ? path.getFileName() : path);
        // describe reads the file system, so it runs on the caller's thread before any hop to the
        // event dispatch thread.
        String text = path == null ? "Nothing selected." : describe(path);
        // On the event dispatch thread the update is synchronous, so a getText right after sees
        // the new text.
        if (SwingUtilities.isEventDispatchThread()) {
            show(name, text);
        } else {
            SwingUtilities.invokeLater(() -> show(name, text));
        }
    }

    /** The text shown under the name. */
    public String getText() {
        // After a showPath from another thread, this can still return the old text until the
        // queued update runs.
        return facts.getText();
    }

    private void show(String name, String text) {
        title.setText(name);
        facts.setText(text);
    }

    static String describe(Path path) {
        StringBuilder text = new StringBuilder("Path: ").append(path);
        try {
            // readAttributes follows links, so a link to a folder shows as "folder", and a broken
            // link throws and ends up in the catch.
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            // The link test comes before isRegularFile because a link to a file also reports a
            // regular file here.
            text.append("\nType: ").append(attributes.isDirectory() ? "folder"
                    : Files.isSymbolicLink(path) ? "link" : attributes.isRegularFile() ? "file" : "other");
            if (!attributes.isDirectory()) {
                // The %,d format groups digits by the default locale, so 1234567 reads "1,234,567
                // bytes" in an English locale.
                text.append(String.format("\nSize: %,d bytes", attributes.size()));
            }
            text.append("\nModified: ").append(TIME.format(attributes.lastModifiedTime().toInstant()));
            text.append("\nCreated: ").append(TIME.format(attributes.creationTime().toInstant()));
        } catch (IOException | RuntimeException e) {
            text.append("\nCannot read its attributes: ").append(e.getMessage());
        }
        return text.toString();
    }
}
