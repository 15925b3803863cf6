/*
 * Drives ApprovalDialogPrompt's dialog the way a user would: approve runs on a pool thread and
 * blocks until answered, while the test finds the dialog whose title starts with "Approve" and
 * clicks a chosen button on the event dispatch thread. It checks that the default button, the one
 * Enter presses, denies and that Allow approves.
 */
package dev.brivezo.commander.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.actions.ApprovalPrompt;

import java.awt.Window;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ApprovalDialogPromptTest {

	private final ApprovalPrompt.Request request = new ApprovalPrompt.Request("Create folder?", "Test agent", null,
		Map.of("path", "/tmp/x"), "A place for results", "low", null, null);

	@Test
	void enterDeniesAndAllowApproves() throws Exception {
		assertFalse(answer(dialog -> dialog.getRootPane().getDefaultButton()));
		// Allow is found among the default button's siblings in the same container by its text.
		assertTrue(answer(dialog -> Arrays.stream(dialog.getRootPane().getDefaultButton().getParent().getComponents())
			.filter(c -> c instanceof JButton b && "Allow".equals(b.getText()))
			.map(JButton.class::cast).findFirst().orElseThrow()));
	}

	/** Asks on another thread and presses the button {@code choose} picks in the dialog that opens. */
	private boolean answer(Function<JDialog, JButton> choose) throws Exception {
		// approve blocks until a button is pressed, so it must run off the test thread, which has
		// to find and click the dialog.
		var answer = CompletableFuture.supplyAsync(() -> new ApprovalDialogPrompt().approve(request));
		JDialog dialog = null;
		// Polls every 100 ms for at most about 10 seconds; if no dialog appears, shown stays null
		// and answer.get below times out.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing()
				&& d.getTitle().startsWith("Approve")).map(JDialog.class::cast).findFirst().orElse(null);
		}
		JDialog shown = dialog;
		SwingUtilities.invokeLater(() -> choose.apply(shown).doClick());
		// The 10-second limit keeps a dialog that never answers from hanging the test.
		return answer.get(10, TimeUnit.SECONDS);
	}
}
