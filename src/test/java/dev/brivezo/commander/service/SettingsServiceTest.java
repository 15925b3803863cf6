package dev.brivezo.commander.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;

import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.common.SettingType;
import dev.brivezo.commander.common.ThemeSchemesConfig;
import dev.brivezo.commander.config.LifecycleManager;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.BrivezoThemeScheme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

class SettingsServiceTest {

    static final ObjectMapper MAPPER = JsonMapper.builder().build();

    @TempDir
    Path home;

    @BeforeEach
    void useTempHome() {
        System.setProperty("brivezo.home", home.toString());
    }

    /** The settings part of the application's wiring, with its lifecycle callbacks. */
    static Injector injector() {
        LifecycleManager lifecycle = new LifecycleManager();
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bindListener(Matchers.any(), lifecycle.createProvisionListener());
                bind(ObjectMapper.class).toInstance(MAPPER);
                bind(ObjectEventBus.class).in(Singleton.class);
                bind(SettingsService.class).in(Singleton.class);
                bind(BrivezoSettings.class).to(SettingsService.class);
            }
        });
    }

    @Test
    void catalogChangeIsSavedPublishedAndReadBack() throws Exception {
        Injector injector = injector();
        SettingsCatalog catalog = injector.getInstance(SettingsCatalog.class);
        List<SettingChangedEvent> events = new ArrayList<>();
        injector.getInstance(ObjectEventBus.class).subscribe(SettingChangedEvent.class, events::add);
        SettingDescriptor confirmExit = catalog.findSettings("confirm before exiting", false).getFirst();

        catalog.setValue(confirmExit, false);

        Path file = home.resolve("config/MainWindow/settings.json");
        assertEquals(Map.of("confirmExit", false), MAPPER.readValue(Files.readAllBytes(file), Map.class));
        assertTrue(events.getFirst().matches("MainWindow", "confirmExit"));
        assertEquals(false, new SettingsService(MAPPER).getOrDefault("MainWindow", "confirmExit", true));
    }

    @Test
    void valueIsConvertedToTheDefaultsTypeAndBadValuesGiveTheDefault() {
        SettingsService settings = new SettingsService(MAPPER);
        var scheme = new BrivezoThemeScheme("Mine", Map.of("Panel.background", "#123456"));
        settings.set("themes", "config", new ThemeSchemesConfig("mine", Map.of("mine", scheme)));
        settings.set("sound", "volumePercent", "loud");

        ThemeSchemesConfig read = new SettingsService(MAPPER)
                .getOrDefault("themes", "config", ThemeSchemesConfig.defaults());

        assertEquals("mine", read.activeScheme());
        assertEquals("#123456", read.userScheme("mine").orElseThrow().getUiDefaults().get("Panel.background"));
        assertEquals(35, settings.getOrDefault("sound", "volumePercent", 35));
    }

    @Test
    void undeclaredScalarInASettingsFileIsDiscoveredAsAdvanced() {
        new SettingsService(MAPPER).set("myPlugin", "level", 3);

        SettingDescriptor level = injector().getInstance(SettingsCatalog.class).findSettings("myPlugin.level", true)
                .getFirst();

        assertEquals(SettingType.INTEGER, level.type());
        assertTrue(level.advanced());
    }
}
