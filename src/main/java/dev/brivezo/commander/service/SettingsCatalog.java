/*
 * Builds the list of user-visible settings by merging descriptors registered in code with the
 * scalar top-level values found in each config/<namespace>/settings.json. Reserved namespaces and
 * MainWindow window-geometry keys are filtered out of both sources. registerDefaults runs after
 * injection and fills the descriptor list. listSettings rescans the disk on every call, so
 * findSettings and hasAdvancedSettings each trigger a fresh scan. Values are read from and written
 * to the injected BrivezoSettings store, and each write publishes a SettingChangedEvent on the
 * event bus.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;

import dev.brivezo.commander.common.SettingDescriptor;
import dev.brivezo.commander.common.SettingType;
import dev.brivezo.commander.config.ObjectEventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.commander.sound.SoundCatalog;
import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Catalog of the settings exposed through {@link BrivezoSettings}: hand-declared descriptors plus the
 * scalar values discovered in the on-disk settings files.
 */
@Slf4j
public class SettingsCatalog {

    /** Namespaces holding internal app data (EULA, layout state, etc.) — excluded from discovery. */
    private static final Set<String> systemNamespaces = Set.of(
            "eula",
            "FilePanel.Columns",
            "MainWindow.SplitPanel.fileSystemLocations",
            "MainWindow.SplitPanel.splitPanel",
            "plugins",
            "themes");

    /** Window geometry keys kept in MainWindow that are internal state, not user-facing settings. */
    private static final Set<String> windowStateKeys = Set.of(
            "extendedState", "windowHeight", "windowWidth", "windowX", "windowY");

    /**
     * Backing store for values; getValue and setValue delegate to it.
     */
    @Inject
    private BrivezoSettings settings;
    /**
     * Carries a SettingChangedEvent after every setValue.
     */
    @Inject
    private ObjectEventBus eventBus;
    /**
     * Iteration works on a snapshot, so a register call while listSettings loops cannot throw
     * ConcurrentModificationException.
     */
    private final List<SettingDescriptor> descriptors = new CopyOnWriteArrayList<>();

    /**
     * A re-registered namespace and key replaces the old descriptor and moves it to the end of the
     * list. That position only decides order between entries whose category and label compare
     * equal.
     */
    public void register(SettingDescriptor descriptor) {
        // Replace any previous declaration with the same namespace+key
        descriptors.removeIf(existing -> existing.namespace().equals(descriptor.namespace())
                && existing.key().equals(descriptor.key()));
        descriptors.add(descriptor);
    }

    /**
     * All exposed settings, sorted by category then label. Combines the hand-coded
     * {@link SettingDescriptor} declarations (authoritative) with discovery over the on-disk
     * {@code config/<namespace>/settings.json} files. Keys excluded from exposure are never returned.
     */
    public List<SettingDescriptor> listSettings() {
        // Insertion order is kept so that the stable sort below leaves ties in registration order,
        // with discovered entries after them.
        Map<String, SettingDescriptor> exposedByQualified = new LinkedHashMap<>();
        // 1. Hand-coded descriptors first — authoritative.
        for (SettingDescriptor descriptor : descriptors) {
            // A registered descriptor is still hidden when its namespace or key is excluded, just
            // as discovered ones are.
            if (isExcluded(descriptor.namespace(), descriptor.key())) {
                continue;
            }
            exposedByQualified.put(descriptor.qualifiedKey(), descriptor);
        }
        // 2. Auto-discover every settings.json under config/<namespace>/ — computeIfAbsent so a
        // discovered entry never overrides a hand-coded descriptor.
        for (DiscoveredEntry discovered : scanSettingsDirectory()) {
            // Discovered values get a descriptor typed from the value found on disk, and that
            // value is also passed as the descriptor's default.
            exposedByQualified.computeIfAbsent(
                    discovered.namespace() + "." + discovered.key(),
                    q -> SettingDescriptor.discovered(
                            discovered.namespace(),
                            discovered.key(),
                            detectValueType(discovered.value()),
                            discovered.value()));
        }
        List<SettingDescriptor> result = new ArrayList<>(exposedByQualified.values());
        // Comparison ignores case, so "appearance" and "Appearance" form one category. List.sort
        // is stable, so ties keep the map's order.
        result.sort(Comparator.comparing(SettingDescriptor::category, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(SettingDescriptor::label, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Advanced entries are dropped before matching, so a query that only an advanced setting
     * matches returns an empty list unless includeAdvanced is true.
     */
    public List<SettingDescriptor> findSettings(String query, boolean includeAdvanced) {
        List<SettingDescriptor> matches = new ArrayList<>();
        for (SettingDescriptor descriptor: listSettings()) {
            if (!includeAdvanced && descriptor.advanced()) {
                continue;
            }
            if (descriptor.matches(query)) {
                matches.add(descriptor);
            }
        }
        return matches;
    }

    /** True if any exposed setting is flagged Advanced. */
    public boolean hasAdvancedSettings() {
        // Triggers a full listSettings, disk scan included.
        return listSettings().stream().anyMatch(SettingDescriptor::advanced);
    }

    /** Lightweight record for one setting value discovered from disk (no user-readable label yet). */
    private record DiscoveredEntry(String namespace, String key, Object value) { }

    /**
     * Walks {@code config/<namespace>/settings.json} files and emits one entry per scalar (boolean /
     * number / string) top-level key. Skips reserved system namespaces and excluded (window-state)
     * keys. Non-scalar values (nested maps/lists) are ignored.
     */
    private List<DiscoveredEntry> scanSettingsDirectory() {
        // The list is filled in place by collectEntries; a missing config folder yields an empty
        // list.
        List<DiscoveredEntry> result = new ArrayList<>();
        Path configRoot = AppDirectories.resolve("config");
        if (!Files.isDirectory(configRoot)) {
            return result;
        }
        // Only direct subfolders are visited, and try-with-resources closes the directory stream.
        // A listing failure is logged and returns whatever was collected so far.
        try (Stream<Path> dirs = Files.list(configRoot)) {
            dirs.filter(Files::isDirectory).forEach(dir -> collectEntries(dir, result));
        } catch (IOException exc) {
            log.warn("Failed to scan settings directory {}: {}", configRoot, exc.toString());
        }
        return result;
    }

    private void collectEntries(Path namespaceDir, List<DiscoveredEntry> result) {
        // The folder name is taken as the namespace.
        String namespace = namespaceDir.getFileName().toString();
        // This only catches exact system names early; workspace-scoped names are caught per key by
        // isExcluded below.
        if (systemNamespaces.contains(namespace)) {
            return;
        }
        Path file = namespaceDir.resolve("settings.json");
        if (!Files.exists(file)) {
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            // Jackson maps JSON numbers to Integer, Long, BigInteger or Double and strings to
            // String. A file holding only the JSON null literal gives null, which the next check
            // handles.
            Map<String, Object> data = mapper.readValue(bytes, MAP_TYPE);
            if (data == null) {
                return;
            }
            data.forEach((key, value) -> {
                if (isExcluded(namespace, key)) {
                    return;
                }
                // Nested objects, arrays and JSON nulls fail this test and are skipped.
                if (!isScalar(value)) {
                    return;
                }
                result.add(new DiscoveredEntry(namespace, key, value));
            });
        } catch (IOException | JacksonException exc) {
            // A missing read or a malformed file skips only this namespace; other folders are
            // still scanned.
            log.warn("Failed to read settings file {}: {}", file, exc.toString());
        }
    }

    private static boolean isScalar(Object value) {
        return value instanceof Boolean || value instanceof Number || value instanceof String;
    }

    /** True if {@code namespace.key} is reserved or excluded and must not be exposed. */
    static boolean isExcluded(String namespace, String key) {
        if (isReservedNamespace(namespace)) {
            return true;
        }
        return isMainWindowNamespace(namespace) && windowStateKeys.contains(key);
    }

    private static boolean isReservedNamespace(String namespace) {
        // The plain "Workspaces" namespace and every "Workspaces."-prefixed one are reserved.
        if ("Workspaces".equals(namespace) || (namespace != null && namespace.startsWith("Workspaces."))) {
            return true;
        }
        // A namespace is reserved when it equals a system name or when WorkspaceScope.matches
        // accepts it for one.
        return systemNamespaces.stream().anyMatch(systemNamespace ->
                systemNamespace.equals(namespace) || WorkspaceScope.matches(systemNamespace, namespace));
    }

    private static boolean isMainWindowNamespace(String namespace) {
        return "MainWindow".equals(namespace) || WorkspaceScope.matches("MainWindow", namespace);
    }

    /**
     * A value of 14 becomes INTEGER. A value of 1.5 (Double) or a BigInteger is not covered by
     * isIntegral and so falls to STRING, as does any string.
     */
    private static SettingType detectValueType(Object value) {
        if (value instanceof Boolean) {
            return SettingType.BOOLEAN;
        }
        if (value instanceof Number number && isIntegral(number)) {
            return SettingType.INTEGER;
        }
        return SettingType.STRING;
    }

    private static boolean isIntegral(Number number) {
        return number instanceof Integer
                || number instanceof Long
                || number instanceof Short
                || number instanceof Byte;
    }

    /** The stored value of the setting, or the descriptor's default when none is stored. */
    public Object getValue(SettingDescriptor descriptor) {
        // The descriptor's default is only a fallback for the read; nothing is written to the
        // store here.
        return settings.getOrDefault(descriptor.namespace(), descriptor.key(), descriptor.defaultValue());
    }

    public void setValue(SettingDescriptor descriptor, Object value) {
        // The store is written before the event is published, so a listener that reads the setting
        // sees the new value.
        settings.set(descriptor.namespace(), descriptor.key(), value);
        log.debug("Setting {} updated to {}", descriptor.qualifiedKey(), value);
        eventBus.publish(new SettingChangedEvent(this, descriptor.namespace(), descriptor.key(), value));
    }

    /**
     * Runs after injection, so the catalog is filled before its first use. The fontSize range of 8
     * to 32 with a default of 14 is repeated in ThemeService's own copy and must stay in step with
     * it.
     */
    @PostConstruct
    void registerDefaults() {
        register(SettingDescriptor.integer(
                "MainWindow",
                "fontSize",
                "Font size",
                "Base UI font size in points. Also adjustable with Ctrl+Plus / Ctrl+Minus.",
                "Appearance",
                14,
                8,
                32,
                "font", "text", "zoom", "scale"));

        register(SettingDescriptor.bool(
                "MainWindow",
                "fixedWindowTitle",
                "Always display \"Brivezo Commander\" in the title bar",
                "Keep the application name in the title bar instead of following the focused view, "
                        + "which otherwise shows the current panel's path or the name of the file being "
                        + "viewed or edited.",
                "Appearance",
                false,
                "title", "titlebar", "caption", "window", "path", "name"));

        register(SettingDescriptor.bool(
                "MainWindow",
                "confirmExit",
                "Confirm before exiting",
                "Ask before quitting Brivezo Commander, whether by F10, closing the window (Alt+F4) "
                        + "or Cmd+Q on macOS. Turning this off quits straight away.",
                "Behaviour",
                true,
                "exit", "quit", "close", "confirm", "prompt", "ask", "f10"));

        register(SettingDescriptor.bool(
                "MainWindow",
                "showMemoryUsage",
                "Show memory usage (heap and system RAM)",
                "Display the application's heap use and the machine's memory use in the menu bar. "
                        + "Hovering charts both; clicking frees memory. Hiding it also stops the sampling.",
                "Indicators",
                true,
                "memory", "heap", "ram", "jvm", "garbage", "status", "menu bar"));

        register(SettingDescriptor.bool(
                "MainWindow",
                "showCpuLoad",
                "Show CPU load indicator",
                "Display a live system-wide CPU utilisation meter in the menu bar. "
                        + "Hiding it also stops the sampling.",
                "Indicators",
                true,
                "cpu", "load", "processor", "utilisation", "utilization", "status", "menu bar"));

        register(SettingDescriptor.bool(
                "connectivity",
                "showIndicator",
                "Show internet connection indicator",
                "Display a status light in the menu bar showing whether the machine has internet "
                        + "access. Hiding it also stops the check, which otherwise probes a well-known "
                        + "reachability endpoint every 20 seconds.",
                "Indicators",
                true,
                "internet", "online", "offline", "network", "connection", "status", "menu bar"));

        register(SettingDescriptor.bool(
                "system", "developerModeOn",
                "Developer mode",
                "Enables developer-only diagnostics and tools, and allows plugins to be installed from "
                        + "local files. Those plugins carry no signature, so nothing verifies who wrote "
                        + "them or what they contain — each one has to be approved individually, and "
                        + "turning this off stops every one of them from loading.",
                "Advanced",
                false,
                "debug", "diagnostics", "plugin", "local", "sideload", "unverified"));

        register(SettingDescriptor.bool(
                "update", "autoCheckEnabled",
                "Check for updates automatically",
                "Check hourly whether a newer Commander release is available and download it in the "
                        + "background. Turning this off does not affect Help ▸ Check for updates.",
                "Updates",
                true,
                "update", "upgrade", "version", "release", "download"));

        register(SettingDescriptor.bool(
                "update", "pluginAutoCheckEnabled",
                "Check for plugin updates automatically",
                "Check hourly whether newer versions of the installed plugins are published, and "
                        + "show what is available in Plugin Management. Plugin updates are never "
                        + "installed without your click.",
                "Updates",
                true,
                "update", "upgrade", "plugin", "version", "release"));

        register(SettingDescriptor.bool(
                "update", "pluginAutoInstallCoreEnabled",
                "Install new official plugins automatically",
                "Automatically download newly published official (core) plugins that are not installed. "
                        + "New plugins become available after restarting Commander. This does not "
                        + "automatically upgrade the plugins you already have.",
                "Updates",
                true,
                "plugin", "install", "core", "official", "download", "new"));

        register(SettingDescriptor.bool(
                "diagnostics", "offerErrorReports",
                "Offer to report errors",
                "When an unexpected error occurs, show the report and ask whether to send it to "
                        + "commander.example. Nothing is ever sent without your review — you can edit the "
                        + "report first, and declining sends nothing.",
                "Diagnostics",
                true,
                "crash", "error", "exception", "report", "diagnostics", "telemetry", "privacy"));

        register(SettingDescriptor.bool(
                "analytics", "enabled",
                "Share usage analytics",
                "Periodically send Commander version, operating-system family, CPU architecture, "
                        + "and aggregate counts of fixed application actions. No file names, paths, "
                        + "file contents, commands, feedback, crash-report content, or device/session "
                        + "identifiers are sent. Network request metadata is handled as described at "
                        + "commander.example/legal/privacy.",
                "Privacy",
                false,
                "analytics", "usage", "telemetry", "privacy", "data collection", "opt out"));

        register(SettingDescriptor.bool(
                "sound",
                "enabled",
                "Sounds enabled",
                "Play sounds requested through Commander's plugin event bus.",
                "Sounds",
                true,
                "sound", "audio", "mute", "plugin"));

        register(SettingDescriptor.bool(
                "sound",
                "popupSoundsEnabled",
                "Popup sounds",
                "Play lightweight sounds for popup events.",
                "Sounds",
                false,
                "sound", "audio", "popup", "dialog"));

        register(SettingDescriptor.integer(
                "sound",
                "volumePercent",
                "Sounds volume",
                "Playback volume for all Commander sounds (0–100%).",
                "Sounds",
                35,
                0,
                100,
                "sound", "audio", "volume"));

        // Adds one file-picker setting per built-in sound; each accepts only the "wav" extension.
        for (SoundCatalog.BuiltInSound sound: SoundCatalog.BuiltInSound.values()) {
            register(SettingDescriptor.file(
                    "sound",
                    sound.settingKey(),
                    sound.displayName() + " sound",
                    sound.description(),
                    "Sounds",
                    sound.defaultFile(),
                    List.of("wav"),
                    "sound", "audio", "wav"));
        }
    }

    /**
     * The anonymous subclass keeps the generic Map type so Jackson can read into it.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /**
     * Used only by collectEntries to parse each settings file.
     */
    @Inject
    private ObjectMapper mapper;
}
