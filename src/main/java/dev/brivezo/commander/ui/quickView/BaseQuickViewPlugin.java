package dev.brivezo.commander.ui.quickView;

import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;

import java.util.List;
import java.util.Map;

/**
 * Abstract base class for all {@link QuickViewBrivezoPlugin} implementations.
 *
 * <p>Provides safe, no-op default implementations of every optional plugin
 * lifecycle hook so concrete plugins only need to override what they use.
 */
public abstract class BaseQuickViewPlugin implements QuickViewBrivezoPlugin {

    // ── Plugin-lifecycle (optional) — safe no-ops by default ─────────────────
    protected BrivezoResource currentResource;

    /**
     * Null until preinit stores the host context; getContext returns it as is.
     */
    protected BrivezoPluginContext context;

    @Override
    public void unload() {
    }

    @Override
    public void closeResource() {
    }

    @Override
    public BrivezoResource getCurrentResource() {
        // Null until a subclass assigns it; the default closeResource leaves it unchanged.
        return currentResource;
    }

    protected abstract String pluginName();

    @Override
    public void updateTheme(BrivezoThemeScheme scheme) {
    }

    @Override
    public String uuid() {
        // The id is the plugin name, so subclasses returning the same name share one uuid.
        return pluginName();
    }

    // ── Window integration ────────────────────────────────────────────────────

    @Override
    public boolean isFocused() {
        // By default a quick view never reports holding focus.
        return false;
    }

    @Override
    public boolean onFocusGained() {
        return false;
    }

    @Override
    public void onFocusLost() {
    }

    // ── Plugin context ────────────────────────────────────────────────────────
    @Override
    public void preinit(BrivezoPluginContext context) {
        this.context = context;
    }

    @Override
    public BrivezoPluginContext getContext() {
        return this.context;
    }

    // ── Inter-plugin actions ──────────────────────────────────────────────────
    @Override
    public void act(BaseBrivezoPlugin pluginFrom, String action, List<BrivezoResource> resources, BrivezoResource target, Map<String, Object> properties, BrivezoPluginCallback callback) {
    }
}
