/*
 * Pairs a controller with a FilePanel built from that same controller, exposes both through
 * getters, and forwards status messages to the panel; equality and hash code use both fields.
 */
package dev.brivezo.commander.ui.filePanel.view;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class FilePanelView {

	private FilePanel panel;
	private FilePanelController controller;

	public FilePanelView(FilePanelController controller) {
		this.controller = controller;
		// Each view creates its own panel, handing it the controller it was given.
		this.panel = new FilePanel(controller);
	}

	/**
	 * Shows a status message on the panel.
	 */
	public void showStatus(String message) {
		panel.showStatus(message);
	}

	@Override
	public String toString() {
		return "View(panel=" + getPanel() + ", controller=" + getController() + ")";
	}

}
