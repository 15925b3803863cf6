/*
 * Builds a modal dialog that shows the given HTML read-only in a scroll pane, with a Close button
 * that disposes the dialog.
 */
package dev.brivezo.commander.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog showing the End User Licence Agreement.
 */
public class EulaViewer {

	/** Shows the EULA HTML {@code document} over {@code owner} until the user closes it. */
	public void show(Window owner, String document) {
		JDialog dialog = new JDialog(owner, "End User Licence Agreement", JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JEditorPane view = new JEditorPane("text/html", document);
		view.setEditable(false);
		// Moves the caret to the start, so the dialog opens at the top of the text.
		view.setCaretPosition(0);

		JButton close = new JButton("Close");
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(close);

		JPanel root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		root.add(new JScrollPane(view), BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		AboutDialog.bindEscapeToClose(dialog);
		// As the default button, Close is also pressed by Enter.
		dialog.getRootPane().setDefaultButton(close);

		dialog.setContentPane(root);
		dialog.setSize(640, 520);
		dialog.setMinimumSize(new Dimension(420, 300));
		dialog.setLocationRelativeTo(owner);
		// With the default modality this call blocks until the dialog is closed, so show returns
		// only after the user closes it.
		dialog.setVisible(true);
	}
}
