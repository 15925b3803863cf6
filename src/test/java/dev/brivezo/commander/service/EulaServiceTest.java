package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.common.ThirdPartyLicenses;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class EulaServiceTest {

	@Test
	void aboutShowsTheShippedEulaAndLicences() throws Exception {
		assertTrue(new EulaService().loadDocument().contains("End User Licence Agreement"));

		List<ThirdPartyLicenses.Entry> entries = ThirdPartyLicenses.loadEntries();
		assertTrue(entries.stream().anyMatch(e -> e.getCoordinates().equals("com.google.inject:guice:7.0.0")));
		try (var in = EulaServiceTest.class.getResourceAsStream("/dev/brivezo/commander/third-party-licenses.txt")) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(text.lines().filter(line -> line.startsWith(" ")).count(), entries.size());
		}
	}

	@Test
	void everyShippedLicenceHasItsUrl() {
		ThirdPartyLicenses.collectUrls(ThirdPartyLicenses.loadEntries())
				.forEach((licence, url) -> assertNotNull(url, licence));
	}
}
