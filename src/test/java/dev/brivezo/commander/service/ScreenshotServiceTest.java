package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotServiceTest {

	@Test
	void capturesTheWindowToAPng(@TempDir Path tmp) throws Exception {
		JFrame frame = new JFrame();
		String tmpdir = System.getProperty("java.io.tmpdir");
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.setUndecorated(true);
				frame.getContentPane().setBackground(Color.RED);
				frame.setBounds(40, 50, 120, 80);
				frame.setVisible(true);
			});
			System.setProperty("java.io.tmpdir", tmp.toString());
			Path png = new ScreenshotService().captureScreen(frame.getBounds());

			assertTrue(png.startsWith(tmp) && png.toString().endsWith(".png"));
			BufferedImage image = ImageIO.read(png.toFile());
			assertEquals(120, image.getWidth());
			assertEquals(80, image.getHeight());
			assertEquals(Color.RED.getRGB(), image.getRGB(60, 40));
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void refusesAnEmptyArea() {
		assertThrows(IllegalArgumentException.class, () -> new ScreenshotService().captureScreen(new Rectangle(0, 0, 0, 10)));
	}
}
