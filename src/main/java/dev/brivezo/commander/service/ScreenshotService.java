/*
 * Captures a screen rectangle with an AWT Robot, writes it as a PNG into a fixed subfolder of the
 * JVM temp directory, then starts a platform-specific file manager process that points at it.
 * captureScreen runs these steps in order and returns the file. The directory, PNG, command and
 * process steps are separate static helpers, so each can be called on its own. If the file manager
 * cannot be launched, that is only logged and the path is still returned.
 */
package dev.brivezo.commander.service;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Captures the visible Commander window area to a PNG file and asks the operating system to reveal it.
 */
@Slf4j
public final class ScreenshotService {
    /**
     * The fixed-width pattern makes names sort by capture time, and createTempFile adds its own
     * random part, so two captures in the same millisecond still get distinct files.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    /**
     * SneakyThrows lets AWTException from the Robot and IOException from createTempFile escape
     * unchecked to the caller.
     */
    @SneakyThrows
    public Path captureScreen(Rectangle bounds) {
        // Null or zero-sized bounds are rejected before any Robot is created or any file is
        // written.
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            throw new IllegalArgumentException("The Commander window has no visible area to capture.");
        }

        Robot robot = new Robot();
        // Waiting for the event queue to drain and then 100 ms more lets pending repaints finish
        // before the pixels are read.
        robot.waitForIdle();
        robot.delay(100);
        // The Robot is handed a copy of the caller's rectangle, not the caller's object.
        BufferedImage screenshot = robot.createScreenCapture(new Rectangle(bounds));

        Path screenshotDirectory = createScreenshotDirectory(Path.of(System.getProperty("java.io.tmpdir")));
        Path screenshotFile = Files.createTempFile(
                screenshotDirectory,
                "brivezo-commander-" + TIMESTAMP_FORMAT.format(LocalDateTime.now()) + "-",
                ".png");
        writePng(screenshot, screenshotFile);
        // The empty default keeps a missing os.name from reaching toLowerCase, and it falls
        // through to the xdg-open branch.
        openInFileManager(screenshotFile, System.getProperty("os.name", ""));
        return screenshotFile;
    }

    @SneakyThrows
    static Path createScreenshotDirectory(Path temporaryDirectory) {
        return Files.createDirectories(temporaryDirectory.resolve("brivezo-commander-screenshots"));
    }

    @SneakyThrows
    static void writePng(BufferedImage image, Path targetFile) {
        if (!ImageIO.write(image, "png", targetFile.toFile())) {
            throw new IOException("No PNG image writer is available.");
        }
    }

    /**
     * Windows and macOS open a file manager with the file selected; any other name, such as
     * "linux", only opens the containing folder. For example, "Mac OS X" lowercases to "mac os x",
     * which contains "mac". "/select," and the path form one argument because explorer expects
     * them joined.
     */
    static List<String> buildOpenCommand(String operatingSystemName, Path screenshotFile) {
        String operatingSystem = operatingSystemName.toLowerCase(Locale.ROOT);
        Path absoluteFile = screenshotFile.toAbsolutePath().normalize();
        if (operatingSystem.startsWith("windows")) {
            return List.of("explorer.exe", "/select," + absoluteFile);
        }
        if (operatingSystem.contains("mac") || operatingSystem.contains("darwin")) {
            return List.of("open", "-R", absoluteFile.toString());
        }
        // The path is absolute and normalized, so a file path here has a parent folder.
        return List.of("xdg-open", absoluteFile.getParent().toString());
    }

    /**
     * Only a failure to start the process is handled; the started process is never waited on.
     */
    private static void openInFileManager(Path screenshotFile, String operatingSystemName) {
        try {
            buildFileManagerProcess(screenshotFile, operatingSystemName).start();
        } catch (IOException e) {
            log.warn("Could not reveal {}: {}", screenshotFile, e.toString());
        }
    }

    /**
     * The child runs in the screenshot's folder. Its output and error are discarded, so it cannot
     * stall on a full pipe that nobody reads.
     */
    static ProcessBuilder buildFileManagerProcess(Path screenshotFile, String operatingSystemName) {
        return new ProcessBuilder(buildOpenCommand(operatingSystemName, screenshotFile))
                .directory(screenshotFile.getParent().toFile())
                .redirectInput(ProcessBuilder.Redirect.INHERIT)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD);
    }
}
