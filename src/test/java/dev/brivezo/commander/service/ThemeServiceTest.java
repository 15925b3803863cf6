/*
 * Exercises ThemeService against a temporary home: themes are copied, saved, activated and
 * deleted, and the font size is adjusted, with the effects checked on Swing's UIManager, on open
 * components and on a later service instance. Setting "brivezo.home" before each test points every
 * service and SettingsService built in that test at the same folder. Because the visible restyling
 * is only checked after flushEdt, assertions on the look and feel and on fonts always follow a
 * drain of the event dispatch thread.
 */
package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.brivezo.commander.common.LookAndFeelSettings;
import dev.brivezo.commander.common.ThemeSchemes;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemeServiceTest {

    private static final String LIGHT = "com.formdev.flatlaf.FlatLightLaf";

    @TempDir
    Path home;

    @BeforeEach
    void useTempHome() {
        // Set before any service is obtained, so settings are read and written under the temporary
        // folder and not under the user's real home.
        System.setProperty("brivezo.home", home.toString());
    }

    /**
     * A second call within one test stands in for a restart: the new instance must find what the
     * earlier one stored under the same home.
     */
    private static ThemeService start() {
        return SettingsServiceTest.injector().getInstance(ThemeService.class);
    }

    private static void flushEdt() throws Exception {
        // An empty task passed to invokeAndWait returns only after everything queued on the event
        // dispatch thread before it has run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void themesAreKeptAcrossRestartsAndTheActiveOneRestylesTheUi() throws Exception {
        ThemeService themes = start();
        // The returned id, not the display name "Mine", is what saveTheme, activateTheme and
        // deleteTheme take.
        String id = themes.duplicateTheme(ThemeSchemes.defaultSchemeName(), "Mine");
        themes.saveTheme(id, new BrivezoThemeScheme("Mine",
                LookAndFeelSettings.withBaseLaf(Map.of("Panel.background", "#123456"), LIGHT)));

        themes.activateTheme(id);
        flushEdt();

        assertEquals(LIGHT, UIManager.getLookAndFeel().getClass().getName());
        assertEquals(new Color(0x123456), UIManager.getColor("Panel.background"));
        ThemeService restarted = start();
        assertEquals(id, restarted.activeThemeId());
        // Deleting the theme that is active must fall back to the default scheme, as a further
        // fresh instance shows.
        restarted.deleteTheme(id);
        assertEquals(ThemeSchemes.defaultSchemeName(), start().activeThemeId());
    }

    @Test
    void previewIsAppliedWithoutBeingSaved() throws Exception {
        var injector = SettingsServiceTest.injector();
        ThemeService themes = injector.getInstance(ThemeService.class);
        var preview = new BrivezoThemeScheme("Preview", LookAndFeelSettings.withBaseLaf(Map.of(), LIGHT));

        // The final true marks the event as a preview: the look and feel switches, but the active
        // theme id stays the default.
        injector.getInstance(ObjectEventBus.class).publish(new ThemeChangedEvent(this, preview, true));
        flushEdt();

        assertEquals(LIGHT, UIManager.getLookAndFeel().getClass().getName());
        assertEquals(ThemeSchemes.defaultSchemeName(), themes.activeThemeId());
    }

    @Test
    void fontSizeKeysChangeTheSettingAndTheFontOfOpenWindowsWithinBounds() throws Exception {
        ThemeService themes = start();
        JLabel label = new JLabel("x");
        JFrame frame = new JFrame();
        frame.add(label);
        try {
            themes.adjustFontSize(2);
            flushEdt();

            // A separate SettingsService reads the stored value, so the step of 2 is persisted and
            // not only applied to the label.
            assertEquals(16, new SettingsService(SettingsServiceTest.MAPPER).getOrDefault("MainWindow", "fontSize", 0));
            assertEquals(16, label.getFont().getSize());
            // A step of 100 would go far past the upper bound, so the stored size stops at 32.
            themes.adjustFontSize(100);
            assertEquals(32, new SettingsService(SettingsServiceTest.MAPPER).getOrDefault("MainWindow", "fontSize", 0));
        } finally {
            frame.dispose();
        }
    }
}
