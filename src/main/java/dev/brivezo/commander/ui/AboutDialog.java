/*
 * Builds and shows a modal About window. Its main content is an HTML page assembled from the
 * injected version info, fixed text, Java and OS system properties, and the bundled third-party
 * licence list. show records an analytics event, lays out a logo column, a scrolling HTML view and
 * a button bar, and then blocks until the dialog is disposed. Every dynamic text or href passes
 * through escapeHtml before it is concatenated into the page. Colours and font size are read from
 * UIManager so the page follows the active look-and-feel. Clicked links go through openUrl to the
 * desktop browser, and View EULA hands the loaded EULA document to the injected viewer.
 */
package dev.brivezo.commander.ui;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.google.inject.Inject;

import dev.brivezo.commander.common.ThirdPartyLicenses;
import dev.brivezo.commander.service.AnalyticsService;
import dev.brivezo.commander.service.EulaService;
import dev.brivezo.commander.service.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * A standard About dialog: logo on the left, details on the right, a Close
 * button that closes the dialog, and a View EULA button that opens the EULA
 * that shipped with this installation.
 */
@Slf4j
public class AboutDialog {

	/**
	 * Filled by Guice field injection, so show only works on an injected instance; on a hand-made
	 * one the first analytics call would throw NullPointerException.
	 */
	@Inject private VersionInfo versionInfo;
	@Inject private EulaService eulaService;
	@Inject private EulaViewer eulaViewer;
	@Inject private AnalyticsService analytics;

	public void show(JFrame parent) {
		// The event is recorded before any UI is built, so it is counted even if building the
		// dialog later fails.
		analytics.recordEvent(AnalyticsService.AnalyticsEvent.ABOUT_OPENED);
		JDialog dialog = new JDialog(parent, "About Brivezo Commander", true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel root = new JPanel(new BorderLayout(16, 10));
		root.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
		root.add(createLogoPanel(), BorderLayout.WEST);
		root.add(createDetailsPane(), BorderLayout.CENTER);
		root.add(createButtonBar(dialog), BorderLayout.SOUTH);

		bindEscapeToClose(dialog);

		dialog.setContentPane(root);
		// A fixed starting size is used instead of pack(), and the HTML view scrolls inside it;
		// the minimum stops the user shrinking the window below 560x380.
		dialog.setSize(760, 560);
		dialog.setMinimumSize(new Dimension(560, 380));
		dialog.setLocationRelativeTo(parent);
		// The dialog is modal, so this call returns only after Close, Escape or the window's close
		// box disposes it.
		dialog.setVisible(true);
	}

	private JComponent createLogoPanel() {
		JPanel panel = new JPanel();
		// Vertical glue after the logo pushes it to the top of the west column, whatever the
		// dialog height.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setOpaque(false);

		JLabel logo = new JLabel();
		Image image = loadIcon();
		if (image != null) {
			// The 512-pixel resource is scaled to 128x128; when loadIcon returns null the label
			// stays empty but is still added.
			logo.setIcon(new ImageIcon(image.getScaledInstance(128, 128, Image.SCALE_SMOOTH)));
		}
		logo.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(logo);
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	/**
	 * Returns null both when the resource is absent and when loading throws; either way the dialog
	 * still opens, and only a debug line is logged.
	 */
	private Image loadIcon() {
		try {
			URL url = AboutDialog.class.getResource("/images/icon-512.png");
			return url == null ? null : new ImageIcon(url).getImage();
		} catch (Exception e) {
			log.debug("Could not load the About icon: {}", e.toString());
			return null;
		}
	}

	/** The scrolling details block: product line, blurb, links, licences. */
	private JComponent createDetailsPane() {
		// The text/html content type makes the pane render through Swing's HTML kit, which
		// supports only a subset of CSS.
		JEditorPane view = new JEditorPane("text/html", buildAboutHtml());
		view.setEditable(false);
		view.setOpaque(true);
		view.setBackground(UIManager.getColor("TextArea.background"));
		view.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// Only ACTIVATED events (clicks) open a browser; hover ENTERED and EXITED events are
		// ignored. getURL is null when the href cannot form a URL, and openUrl drops that case.
		view.addHyperlinkListener(event -> {
			if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
				openUrl(event.getURL() == null ? null : event.getURL().toExternalForm());
			}
		});
		// Keeps the caret at the start so the view does not follow it to the end of the loaded
		// text.
		view.setCaretPosition(0);

		JScrollPane scroll = new JScrollPane(view);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		// Queued with invokeLater so it runs after events already pending, such as the layout done
		// while the dialog is shown.
		SwingUtilities.invokeLater(() ->
				scroll.getVerticalScrollBar().setValue(0)); // start scrolled to the top
		return scroll;
	}

	/** Full text of the About page, themed to the active look-and-feel. */
	private String buildAboutHtml() {
		Color fg = UIManager.getColor("TextArea.foreground");
		Color link = UIManager.getColor("Component.linkColor");
		// Fallback colours cover look-and-feels without these keys; for example the link default
		// (0x58, 0x9D, 0xF6) becomes "#589df6".
		String textHex = toHex(fg == null ? Color.LIGHT_GRAY : fg);
		String linkHex = toHex(link == null ? new Color(0x58, 0x9D, 0xF6) : link);

		Font base = defaultFont();
		// All sizes are in points relative to the base font; with a 13-point font the heading is
		// 13 + 7 = 20pt.
		int fontPt = base.getSize();
		StringBuilder html = new StringBuilder(8192);
		html.append("<html><body style=\"font-family:'")
				.append(escapeHtml(base.getFamily())).append("'; font-size:")
				.append(fontPt).append("pt; color:").append(textHex).append(";\">");

		// Heading
		html.append("<h2 style=\"margin:0 0 2px 0; font-size:")
				.append(fontPt + 7).append("pt;\">Brivezo Commander</h2>");
		html.append("<div style=\"margin-bottom:10px;\">Version ")
				.append(escapeHtml(versionInfo.getDisplayVersion())).append("</div>");

		// Blurb
		html.append("<p style=\"margin:0 0 10px 0;\">A cross-platform, dual-pane file manager for developers, "
				+ "in the Norton Commander tradition. The core stays small; almost everything else arrives as a signed plugin.</p>");

		// Links
		html.append("<p style=\"margin:0 0 10px 0;\">")
				.append(link("https://filemanager.example", "https://filemanager.example", linkHex)).append("<br>")
				.append(link("https://filemanager.example/commander/feedback.html", "Submit feedback", linkHex))
				.append("</p>");

		// Legal notice
		html.append("<p style=\"margin:0 0 10px 0;\">Copyright &copy; 2026 filemanager.example. All rights reserved.<br>")
				.append("Proprietary software, supplied as is and without warranty, licensed under the ")
				.append("Brivezo Commander End User Licence Agreement - see <b>View EULA</b> below.<br>")
				.append("Privacy practices and optional analytics are described in the ")
				.append(link("https://filemanager.example/legal/privacy", "privacy notice", linkHex))
				.append(" (also in the <code>PRIVACY</code> file).</p>");

		// The runtime block is always added, but the licence section adds nothing when no entries
		// load.
		appendRuntimeInfo(html);
		appendThirdPartyLicenses(html, linkHex);

		html.append("</body></html>");
		return html.toString();
	}

	private void appendRuntimeInfo(StringBuilder html) {
		html.append(sectionHeading("Runtime"));
		html.append("<div>");
		// Missing properties show as "?" for the Java version, Java vendor and OS name, and as
		// empty text for the OS version and architecture.
		html.append("Java ").append(escapeHtml(System.getProperty("java.version", "?")))
				.append(" (").append(escapeHtml(System.getProperty("java.vendor", "?"))).append(")<br>");
		html.append(escapeHtml(System.getProperty("os.name", "?"))).append(' ')
				.append(escapeHtml(System.getProperty("os.version", "")))
				.append(' ').append(escapeHtml(System.getProperty("os.arch", "")));
		html.append("</div>");
	}

	private void appendThirdPartyLicenses(StringBuilder html, String linkHex) {
		List<ThirdPartyLicenses.Entry> entries = ThirdPartyLicenses.loadEntries();
		// With no entries, the whole section is omitted, heading included.
		if (entries.isEmpty()) {
			return;
		}
		html.append(sectionHeading("Third-party software"));
		html.append("<div style=\"margin-bottom:6px;\">This product bundles ")
				.append(entries.size())
				.append(" open-source components, each under its own licence:</div>");

		// Compact links list
		Map<String, String> urls = ThirdPartyLicenses.collectUrls(entries);
		html.append("<div style=\"margin-bottom:8px;\">");
		boolean first = true;
		// A middot separator goes before every link except the first. Entries whose URL is null
		// are shown as plain escaped names, and order follows the map's iteration order.
		for (Map.Entry<String, String> e : urls.entrySet()) {
			if (!first) {
				html.append(" &middot; ");
			}
			first = false;
			html.append(e.getValue() == null ? escapeHtml(e.getKey()) : link(e.getValue(), e.getKey(), linkHex));
		}
		html.append("</div>");

		// Detailed list
		html.append("<ul style=\"margin:0 0 0 16px;\">");
		for (ThirdPartyLicenses.Entry entry : entries) {
			html.append("<li style=\"margin-bottom:3px;\">");
			// An empty project URL means the name is shown without a link; a null one would throw
			// here.
			html.append(entry.getProjectUrl().isEmpty()
					? escapeHtml(entry.getName())
					: link(entry.getProjectUrl(), entry.getName(), linkHex));
			html.append("<br>").append(escapeHtml(entry.getCoordinates())).append(" — ");
			// Each licence is wrapped in parentheses, with a space before every one but the first;
			// for example "MIT" and "Apache-2.0" give "(MIT) (Apache-2.0)", each linked only when
			// urlForLicence finds a URL.
			boolean firstLicence = true;
			for (String license : entry.getLicences()) {
				html.append(firstLicence ? "(" : " (");
				firstLicence = false;
				String licenseUrl = ThirdPartyLicenses.urlForLicence(license);
				html.append(licenseUrl == null
						? escapeHtml(license)
						: link(licenseUrl, license, linkHex)).append(")");
			}
			html.append("</li>");
		}
		html.append("</ul>");
	}

	private JComponent createButtonBar(JDialog dialog) {
		// BorderLayout WEST and EAST put View EULA and Close at opposite ends of the bar.
		JPanel bar = new JPanel(new BorderLayout());
		bar.setOpaque(false);

		JButton viewEula = new JButton("View EULA");
		viewEula.setIcon(svgIcon("scroll-text"));
		viewEula.setToolTipText("Read the End User Licence Agreement supplied with this build");
		viewEula.addActionListener(e -> showEula(dialog));
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		left.setOpaque(false);
		left.add(viewEula);
		bar.add(left, BorderLayout.WEST);

		JButton close = new JButton("Close");
		close.addActionListener(e -> dialog.dispose());
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		right.setOpaque(false);
		right.add(close);
		bar.add(right, BorderLayout.EAST);

		// Making Close the default button lets Enter close the dialog.
		dialog.getRootPane().setDefaultButton(close);
		return bar;
	}

	/**
	 * The EULA is loaded again on every click, and the About dialog is passed as the viewer's
	 * owner.
	 */
	private void showEula(JDialog dialog) {
		analytics.recordEvent(AnalyticsService.AnalyticsEvent.EULA_OPENED);
		eulaViewer.show(dialog, eulaService.loadDocument());
	}

	private static FlatSVGIcon svgIcon(String name) {
		// Loads a 16x16 SVG from the classpath under icons/. The filter maps every colour to
		// Button.foreground, read when the filter is applied, so the icon follows the theme's text
		// colour.
		FlatSVGIcon icon = new FlatSVGIcon("icons/" + name + ".svg", 16, 16);
		icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> UIManager.getColor("Button.foreground")));
		return icon;
	}

	/** Close the dialog when Escape is pressed anywhere inside it. */
	static void bindEscapeToClose(JDialog dialog) {
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		dialog.getRootPane().getActionMap().put("close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
	}

	private void openUrl(String url) {
		// Null or blank URLs are ignored. On platforms without desktop BROWSE support nothing
		// happens. A malformed URL makes URI.create throw IllegalArgumentException, which the
		// catch logs as a warning.
		if (url == null || url.isBlank()) {
			return;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(url));
			}
		} catch (Exception e) {
			log.warn("Could not open {}: {}", url, e.toString());
		}
	}

	// ---------------------------------------------------------------------
	// HTML helpers
	// ---------------------------------------------------------------------

	private static Font defaultFont() {
		// Font lookup order is the defaultFont key, then Label.font, then a plain 14-point
		// sans-serif font.
		Font f = UIManager.getFont("defaultFont");
		if (f == null) {
			f = UIManager.getFont("Label.font");
		}
		return f == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 14) : f;
	}

	private static String sectionHeading(String title) {
		// Section headings are two points larger than the base font, for example 15pt for a
		// 13-point base.
		return "<h3 style=\"margin:14px 0 4px 0; font-size:"
				+ (defaultFont().getSize() + 2) + "pt;\">" + escapeHtml(title) + "</h3>";
	}

	/**
	 * Both href and text are escaped so a quote cannot end the attribute early; colorHex goes in
	 * unescaped and is expected to come from toHex.
	 */
	private static String link(String href, String text, String colorHex) {
		return "<a href=\"" + escapeHtml(href)
				+ "\" style=\"color:" + colorHex + "; text-decoration:none;\">"
				+ escapeHtml(text) + "</a>";
	}

	private static String toHex(Color c) {
		// Produces lower-case #rrggbb and drops alpha; for example Color(255, 0, 16) becomes
		// "#ff0010".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped twice; for example "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
