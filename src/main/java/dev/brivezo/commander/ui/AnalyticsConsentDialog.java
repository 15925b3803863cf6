/*
 * Asks the user, in a blocking option dialog, whether to allow usage analytics, explaining what is
 * and is not sent, and returns true only for an explicit allow.
 */
package dev.brivezo.commander.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class AnalyticsConsentDialog {

    /**
     * Private constructor: the class only offers the static confirm method.
     */
    private AnalyticsConsentDialog() {
    }

    public static boolean confirm(Component parent) {
        JLabel message = new JLabel("""
                <html><body style='width: 460px'>
                <h2 style='margin-top: 0'>Help improve Brivezo Commander?</h2>
                <p>If you allow it, Commander will periodically send aggregate usage totals to filemanager.example.</p>
                <p><b>Sent:</b> Commander version, operating-system family, CPU architecture,
                and counts of a small fixed set of actions such as opening Settings or checking for updates.</p>
                <p><b>Not sent:</b> file names or paths, file contents, commands, IP addresses in the payload,
                feedback or crash-report content, or device and session identifiers.</p>
                <p>Like any network request, our server and providers receive your IP address. It is used for
                a one-hour abuse limit and may remain in normal server/CDN logs for 90 days; it is not stored
                with the analytics counters.</p>
                <p>You can change this choice at any time in <b>Settings &gt; Privacy</b>.</p>
                <p>Full notice: <b>https://filemanager.example/legal/privacy</b></p>
                </body></html>
                """);
        // Passing options[1] as the initial value puts focus on "Don't allow", so pressing Enter
        // declines.
        Object[] options = {"Allow usage analytics", "Don't allow"};
        int choice = JOptionPane.showOptionDialog(
                parent,
                message,
                "Usage analytics",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);
        // Only the first option maps to YES_OPTION. "Don't allow" and closing the window
        // (CLOSED_OPTION) both return false.
        return choice == JOptionPane.YES_OPTION;
    }
}
