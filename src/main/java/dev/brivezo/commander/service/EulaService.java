package dev.brivezo.commander.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * The End User Licence Agreement shipped with this installation.
 */
@Slf4j
public class EulaService {

	static final String RESOURCE = "/dev/brivezo/commander/eula.html";

	/** The EULA as an HTML document, or a short notice when the shipped copy cannot be read. */
	public String loadDocument() {
		// A leading slash makes this a class path root name, not one relative to this class's
		// package.
		try (InputStream in = EulaService.class.getResourceAsStream(RESOURCE)) {
			// Both failures return a notice instead of throwing, so the viewer always gets a
			// document.
			if (in == null) {
				log.warn("The EULA is missing: {}", RESOURCE);
				return "<html><body>The End User Licence Agreement is missing from this installation.</body></html>";
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.warn("Could not read the EULA: {}", e.toString());
			return "<html><body>The End User Licence Agreement could not be read.</body></html>";
		}
	}
}
