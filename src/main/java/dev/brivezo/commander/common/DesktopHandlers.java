/*
 * Connects the operating system's About, Preferences, Quit and reopen app events to caller
 * Runnables through java.awt.Desktop. Nothing is registered when Desktop is unsupported, and each
 * action is skipped when the platform lacks it or its handler is null. Every handler defers its
 * Runnable to the Swing event thread with invokeLater rather than running it on the thread that
 * delivers the event.
 */
package dev.brivezo.commander.common;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;

import javax.swing.SwingUtilities;

public class DesktopHandlers {

    /**
     * Registers native menu handlers for About, Preferences, and Quit where the
     * desktop supports them. Handlers run on the EDT.
     */
    public static void registerHandlers(
            Runnable aboutHandler,
            Runnable preferencesHandler,
            Runnable quitHandler
    ) {
        // getDesktop throws UnsupportedOperationException when Desktop is unsupported, so the
        // method returns early.
        if (!Desktop.isDesktopSupported()) {
            return;
        }

        Desktop desktop = Desktop.getDesktop();

        if (aboutHandler != null && desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler((AboutEvent e) -> SwingUtilities.invokeLater(aboutHandler));
        }

        if (preferencesHandler != null && desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler((PreferencesEvent e) -> SwingUtilities.invokeLater(preferencesHandler));
        }

        if (quitHandler != null && desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((QuitEvent e, QuitResponse r) -> {
                // Cancelling stops the operating system's quit, so quitHandler must itself end the
                // application or the quit request has no effect.
                r.cancelQuit(); // we manage the close ourselves
                SwingUtilities.invokeLater(quitHandler);
            });
        }
    }

    /**
     * Registers a listener for app reopen events.
     */
    public static void registerReopenHandler(Runnable reopenHandler) {
        if (!Desktop.isDesktopSupported()) {
            return;
        }

        Desktop desktop = Desktop.getDesktop();

        // addAppEventListener adds rather than replaces, so each call registers one more listener
        // and all of them run on reopen.
        if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
            desktop.addAppEventListener((AppReopenedListener) e ->
                    SwingUtilities.invokeLater(reopenHandler));
        }
    }
}
