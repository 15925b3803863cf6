package dev.brivezo.commander.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.commander.ui.quickView.BaseQuickViewPlugin;
import dev.brivezo.commander.workspace.WorkspaceFileResource;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoResource;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnail and support requests on the plugin event bus, answered through the registry's quick-view plugins. */
class QuickViewThumbnailHandlerTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		System.setProperty("brivezo.home", home.toString());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty("brivezo.home");
	}

	@Test
	void requestsOnTheBusAreAnsweredByTheQuickViewPluginThatSupportsTheResource() throws Exception {
		var injector = PluginTestSupport.start("");
		injector.getInstance(QuickViewThumbnailHandler.class);
		injector.getInstance(PluginRegistry.class).register(new PluginMetadata("test.ImageView",
				BaseBrivezoPlugin.Type.QuickView, "test.image", "Images", "1.0", null, "Test", "MIT", null, null, null,
				BaseBrivezoPlugin.Developer.ThirdParty, true, 0, null, "1"), new ImageView(), null);
		BrivezoEventBus bus = injector.getInstance(BrivezoEventBus.class);
		BrivezoResource picture = WorkspaceFileResource.fromPath(Files.createFile(home.resolve("picture.png")));

		CompletableFuture<BufferedImage> thumbnail = new CompletableFuture<>();
		bus.publish(this, "quickview.thumbnail.request", Map.of("resource", picture, "maxWidth", 40, "maxHeight", 30,
				"receiver", (Consumer<BufferedImage>) thumbnail::complete), null);
		assertEquals(40, thumbnail.get(5, SECONDS).getWidth());

		CompletableFuture<Boolean> picturePreviewed = new CompletableFuture<>();
		CompletableFuture<Boolean> folderPreviewed = new CompletableFuture<>();
		bus.publish(this, "quickview.supports.request",
				Map.of("resource", picture, "receiver", (Consumer<Boolean>) picturePreviewed::complete), null);
		bus.publish(this, "quickview.supports.request", Map.of("resource", WorkspaceFileResource.fromPath(home),
				"receiver", (Consumer<Boolean>) folderPreviewed::complete), null);
		assertTrue(picturePreviewed.get(5, SECONDS));
		assertFalse(folderPreviewed.get(5, SECONDS));
	}

	/** A quick-view plugin of the test's own that draws thumbnails of PNG files. */
	private static final class ImageView extends BaseQuickViewPlugin {

		@Override
		public boolean supports(BrivezoResource resource) {
			return resource.getName().endsWith(".png");
		}

		@Override
		public BufferedImage thumbnail(BrivezoResource resource, int maxWidth, int maxHeight, AtomicBoolean cancelled) {
			return new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB);
		}

		@Override
		public boolean openResource(BrivezoResource resource, AtomicBoolean cancelled) {
			return true;
		}

		@Override
		public JComponent panel() {
			return new JLabel();
		}

		@Override
		public void init() {
		}

		@Override
		protected String pluginName() {
			return "ImageView";
		}
	}
}
