package dev.brivezo.commander.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ApprovalPolicyTest {

	@ParameterizedTest(name = "{0} {1} {2} -> {3}")
	@CsvSource({
		"READ_ONLY,   READ,         ,          ALLOW",
		"READ_ONLY,   WRITE,        ,          DENY",
		"ASK,         READ,         ,          ALLOW",
		"ASK,         WRITE,        ,          ASK",
		"AUTO,        WRITE,        ,          ALLOW",
		"AUTO,        WRITE,        high,      ASK",
		"AUTO,        WRITE,        lasting,   ASK",
		"AUTO,        UNRESTRICTED, ,          ASK",
		"FULL_ACCESS, UNRESTRICTED, high,      ALLOW"})
	void decidesByModeClassAndRisk(PermissionMode mode, ActionClass actionClass, String mark,
			ApprovalPolicy.Decision expected) {
		Map<String, Object> arguments = mark == null ? Map.of()
			: "high".equals(mark) ? Map.of("_risk", "high") : Map.of("_reversible", false);
		assertEquals(expected, ApprovalPolicy.decide(actionClass, TestActions.agent(mode), arguments));
	}

	@Test
	void theUserIsNeverAsked() {
		assertEquals(ApprovalPolicy.Decision.ALLOW,
			ApprovalPolicy.decide(ActionClass.UNRESTRICTED, ActionCaller.user(), Map.of()));
	}
}
