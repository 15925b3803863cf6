package dev.brivezo.commander.ui;

import com.google.inject.Inject;

import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.service.AnalyticsService;
import dev.brivezo.commander.service.AnalyticsService.AnalyticsEvent;
import dev.brivezo.commander.workspace.WorkspaceManager;
import dev.brivezo.platform.BrivezoSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * The application as a whole, seen from its windows: quitting asks first while MainWindow.confirmExit is
 * on, saves the workspaces with their windows, then runs the @PreDestroy callbacks.
 */
@Slf4j
public class MainFrame {

	@Inject
	private BrivezoSettings settings;
	@Inject
	private WorkspaceManager workspaceManager;
	@Inject
	private LifecycleManager lifecycleManager;
	@Inject
	private AnalyticsService analyticsService;

	private final CompletableFuture<Void> quit = new CompletableFuture<>();

	/** Quits the program; returns false when the user chose to stay. */
	public boolean quit(Window source) {
		// A later call returns true without asking again or repeating the shutdown.
		if (quit.isDone()) {
			return true;
		}
		// Answering No or closing the question without an answer both keep the program running.
		if (settings.getOrDefault("MainWindow", "confirmExit", true)
				&& JOptionPane.showConfirmDialog(source, "Do you want to exit Brivezo Commander?", "Exit",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return false;
		}
		log.info("Quitting");
		// The workspaces are saved while their windows still exist; the windows are disposed only
		// after the @PreDestroy callbacks have run.
		workspaceManager.shutdown();
		lifecycleManager.close();
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		// Completed last, so whenQuit() waiters run only after everything above has finished.
		quit.complete(null);
		return true;
	}

	/** Shows the computer information report. */
	public void showComputerInformation(Window owner) {
		analyticsService.recordEvent(AnalyticsEvent.COMPUTER_INFORMATION_OPENED);
		JTextArea text = new JTextArea(ComputerInfoReport.buildReport());
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(760, 540));
		JOptionPane.showMessageDialog(owner, scroll, "Computer Information", JOptionPane.PLAIN_MESSAGE);
	}

	/** Completes once the program has quit. */
	public CompletableFuture<Void> whenQuit() {
		return quit;
	}
}
