/*
 * Quick-view plugin that shows a directory's contents in a FolderQuickViewPanel, which is created
 * once and reused. It accepts only resources whose path is an existing directory. Opening goes
 * through the overload that takes a FilePanelController: it hands the folder to the panel and
 * records it as the current resource, while the inherited two-argument open throws. The panel must
 * exist, through init or panel(), before a folder is opened or a scan stopped.
 */
package dev.brivezo.commander.ui.quickView;

import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.platform.plugin.BrivezoResource;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

public class FolderQuickViewPlugin extends BaseQuickViewPlugin {

    private FolderQuickViewPanel panel;

    @Override
    @PostConstruct
    public void init() {
        // Builds the panel eagerly after construction, so openResource and stopScan find it
        // non-null.
        panel();
    }

    // -------------------------------------------------------------------------
    // Panel
    // -------------------------------------------------------------------------

    @Override
    public JComponent panel() {
        if (this.panel == null) {
            this.panel = new FolderQuickViewPanel();
        }
        return this.panel;
    }

    // -------------------------------------------------------------------------
    // QuickViewBrivezoPlugin — resource lifecycle
    // -------------------------------------------------------------------------

    @Override
    public boolean supports(BrivezoResource resource) {
        Path path = resource.getPath();
        // A missing path or a regular file gives false, so this plugin is not offered for it.
        return path != null && Files.isDirectory(path);
    }

    @Override
    public boolean openResource(BrivezoResource resource, AtomicBoolean cancelled) {
        // Callers must use the controller overload, because the panel needs the
        // FilePanelController to show a folder.
        throw new UnsupportedOperationException("This method should not be called. Use openResource(Controller controller, BrivezoResource resource, AtomicBoolean cancelled) instead.");
    }

    public boolean openResource(FilePanelController controller, BrivezoResource resource, AtomicBoolean cancelled) {
        panel.showFolder(controller, resource);
        currentResource = resource;
        // Always false, whatever the panel did with the folder.
        return false;
    }

    public void stopScan() {
        panel.stopScan();
    }

    @Override
    protected String pluginName() {
        return "FolderQuickViewPlugin";
    }
}
