package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * The loaded plugins, one registered instance per plugin id, by type, plus every live instance
 * made for a panel.
 */
@Slf4j
public class PluginRegistry {

	@Inject
	private DisabledPluginRegistry disabledPlugins;

	/** A loaded plugin: its registered instance and how to make a fresh one. */
	private record Entry(PluginMetadata metadata, BaseBrivezoPlugin plugin, Supplier<BaseBrivezoPlugin> factory) {
	}

	private final Map<String, Entry> entries = new LinkedHashMap<>();
	/**
	 * Weak keys: instances made for panels drop out once nothing else holds them, so getAllPlugins
	 * lists only live ones.
	 */
	private final Map<BaseBrivezoPlugin, PluginMetadata> instances = new WeakHashMap<>();
	private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

	/** Registers a started plugin; {@code factory} makes further started instances of it. */
	void register(PluginMetadata metadata, BaseBrivezoPlugin plugin, Supplier<BaseBrivezoPlugin> factory) {
		// Only the maps are guarded; logging and change listeners run after the lock is released.
		synchronized (this) {
			// Registering an id again replaces its entry without unloading the earlier instance.
			entries.put(metadata.id(), new Entry(metadata, plugin, factory));
			instances.put(plugin, metadata);
		}
		log.info("Registered {} plugin [{}] {}", metadata.type(), metadata.id(), metadata.version());
		fireChanged();
	}

	/** Removes the plugin and unloads its registered instance; {@code false} when it was not loaded. */
	boolean unregister(String id) {
		Entry entry;
		synchronized (this) {
			entry = entries.remove(id);
			if (entry != null) {
				instances.remove(entry.plugin());
			}
		}
		if (entry == null) {
			return false;
		}
		// unload runs outside the lock; a plugin that throws while unloading is still removed.
		try {
			entry.plugin().unload();
		} catch (RuntimeException | LinkageError e) {
			log.warn("Plugin [{}] failed to unload: {}", id, e.toString());
		}
		log.info("Unregistered plugin [{}]", id);
		fireChanged();
		return true;
	}

	synchronized boolean isLoaded(String id) {
		return entries.containsKey(id);
	}

	public synchronized List<FilePanelBrivezoPlugin> getFilePanelPlugins() {
		return byPriority(FilePanelBrivezoPlugin.class);
	}

	public synchronized FilePanelBrivezoPlugin getPluginById(String id) {
		Entry entry = entries.get(id);
		return entry != null && entry.plugin() instanceof FilePanelBrivezoPlugin plugin ? plugin : null;
	}

	public synchronized PluginMetadata getMetadata(BaseBrivezoPlugin plugin) {
		return instances.get(plugin);
	}

	/** The highest-priority file-panel plugin that supports the resource, or {@code null}. */
	public FilePanelBrivezoPlugin findFilePanelPlugin(BrivezoResource resource) {
		// supports() is called outside the lock, on the snapshot list.
		return getFilePanelPlugins().stream().filter(p -> supports(p, resource)).findFirst().orElse(null);
	}

	/**
	 * The instance for one panel: the registered one for a singleton plugin, else a fresh started one;
	 * {@code null} when the plugin is not loaded.
	 */
	public FilePanelBrivezoPlugin createFilePanelPlugin(String id) {
		Entry entry;
		synchronized (this) {
			entry = entries.get(id);
		}
		if (entry == null || !(entry.plugin() instanceof FilePanelBrivezoPlugin registered)) {
			return null;
		}
		if (entry.metadata().singleton()) {
			return registered;
		}
		// The factory loads and starts a plugin, so it runs outside the lock.
		var plugin = (FilePanelBrivezoPlugin) entry.factory().get();
		synchronized (this) {
			instances.put(plugin, entry.metadata());
		}
		return plugin;
	}

	public List<QuickViewBrivezoPlugin> findQuickViewPlugins(BrivezoResource resource) {
		List<QuickViewBrivezoPlugin> plugins;
		synchronized (this) {
			plugins = byPriority(QuickViewBrivezoPlugin.class);
		}
		return plugins.stream().filter(p -> supports(p, resource)).toList();
	}

	public boolean supportsQuickView(BrivezoResource resource) {
		return !findQuickViewPlugins(resource).isEmpty();
	}

	/** Every live plugin instance (registered ones and those made for panels). */
	public synchronized List<BaseBrivezoPlugin> getAllPlugins() {
		return new ArrayList<>(instances.keySet());
	}

	public synchronized List<PluginMetadata> getAllMetadata() {
		return entries.values().stream().map(Entry::metadata).toList();
	}

	/**
	 * Makes {@code ids} the blacklist and unloads the listed plugins that are loaded.
	 *
	 * @return the ids that this call turned off
	 */
	public Set<String> applyBlacklist(Set<String> ids) {
		disabledPlugins.setBlacklist(ids);
		var disabled = new LinkedHashSet<String>();
		for (String id : ids) {
			// Only ids that are blacklisted now and were loaded end up in the result.
			if (disabledPlugins.isBlacklisted(id) && unregister(id)) {
				disabled.add(id);
			}
		}
		return Collections.unmodifiableSet(disabled);
	}

	public void addChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	void fireChanged() {
		// Listeners added while firing take effect on the next change.
		for (Runnable listener : changeListeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				log.warn("Plugin change listener failed: {}", e.toString());
			}
		}
	}

	private <T> List<T> byPriority(Class<T> type) {
		return entries.values().stream()
				.filter(e -> type.isInstance(e.plugin()))
				.sorted(Comparator.comparingInt((Entry e) -> e.metadata().priority()).reversed())
				.map(e -> type.cast(e.plugin()))
				.toList();
	}

	/**
	 * A plugin that throws here counts as not supporting the resource, so one bad plugin cannot
	 * break a lookup.
	 */
	private static boolean supports(BaseBrivezoPlugin plugin, BrivezoResource resource) {
		try {
			return plugin.supports(resource);
		} catch (RuntimeException | LinkageError e) {
			log.warn("Plugin [{}] failed in supports(): {}", plugin.getClass().getName(), e.toString());
			return false;
		}
	}
}
