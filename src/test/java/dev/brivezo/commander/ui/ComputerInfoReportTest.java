/*
 * Builds the report on the test machine and checks its heading, a positive logical core count and
 * a numeric memory total.
 */
package dev.brivezo.commander.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComputerInfoReportTest {

	@Test
	void reportDescribesThisComputer() {
		String report = ComputerInfoReport.buildReport();
		assertTrue(report.startsWith("Computer Information"));
		assertTrue(report.matches("(?s).*Processor.*Logical cores: [1-9].*"), report);
		assertTrue(report.matches("(?s).*Memory.*Total: [0-9].*"), report);
	}
}
