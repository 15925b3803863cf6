/*
 * Listens on the event bus for two request types and answers each through the Consumer found under
 * "receiver" in the payload: a support query gets a Boolean, and a thumbnail query gets a
 * BufferedImage or null. Well-formed requests are answered from the executor, while malformed ones
 * are answered at once on the thread that delivered the message. The instance subscribes itself
 * after injection and unsubscribes before destruction. Rendering tries the looked-up plugins in
 * list order, stops at the first non-null image and hands every plugin the same cancellation flag.
 */
package dev.brivezo.commander.plugin;

import com.google.inject.Inject;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

/**
 * Answers the quick view thumbnail and support requests sent over the event bus.
 * <p>
 * Thumbnails are drawn by the {@link dev.brivezo.platform.plugin.QuickViewBrivezoPlugin}s
 * looked up through the {@link PluginRegistry}, on the executor and at most
 * three at once.
 * <p>
 * Failures of the plugins and of the receiver are logged, not thrown: the
 * receiver gets no picture or {@code false} instead.
 */
@Slf4j
public final class QuickViewThumbnailHandler implements BrivezoEventListener {

	/**
	 * Returns the candidate plugins for a resource, which are tried in list order.
	 */
	private final Function<BrivezoResource, List<QuickViewBrivezoPlugin>> pluginLookup;
	private final Predicate<BrivezoResource> supportsCheck;
	private final BrivezoEventBus eventBus;
	private final Executor executor;

	/** A few thumbnails at a time */
	private final Semaphore thumbnailSlots = new Semaphore(3);

	@Inject
	QuickViewThumbnailHandler(PluginRegistry registry, BrivezoEventBus eventBus) {
		// The default executor starts a new named virtual thread for each task, so it sets no
		// limit; the semaphore is the only cap on concurrent rendering.
		this(registry::findQuickViewPlugins, registry::supportsQuickView, eventBus,
				runnable -> Thread.ofVirtual().name("quickview-thumbnail").start(runnable));
	}

	/** Takes the plugin lookup, the support check and the executor as given */
	QuickViewThumbnailHandler(Function<BrivezoResource, List<QuickViewBrivezoPlugin>> pluginLookup,
			Predicate<BrivezoResource> supportsCheck, BrivezoEventBus eventBus, Executor executor) {
		this.pluginLookup = pluginLookup;
		this.supportsCheck = supportsCheck;
		this.eventBus = eventBus;
		this.executor = executor;
	}

	@PostConstruct
	void register() {
		eventBus.subscribe(this);
	}

	@PreDestroy
	void unregister() {
		eventBus.unsubscribe(this);
	}

	@Override
	public boolean isMessageSupported(String messageType) {
		return "quickview.thumbnail.request".equals(messageType)
				|| "quickview.supports.request".equals(messageType);
	}

	@Override
	public void handleMessage(Object sender, String messageType, Map<String, Object> payload,
			BrivezoPluginCallback callback) {
		// Without a Consumer there is nobody to answer, so the request is dropped after a warning.
		// The Consumer's element type is not checked, so the casts below are unchecked.
		if (payload == null || !(payload.get("receiver") instanceof Consumer<?> consumer)) {
			log.warn("Quick view request [{}] without a receiver ignored", messageType);
			return;
		}

		if ("quickview.supports.request".equals(messageType)) {
			Consumer<Boolean> answer = (Consumer<Boolean>) consumer;
			if (payload.get("resource") instanceof BrivezoResource resource) {
				// The support check runs on the executor. A missing resource gets false straight
				// away.
				executor.execute(() -> deliver(answer, supports(resource)));
			} else {
				deliver(answer, false);
			}
			return;
		}

		Consumer<BufferedImage> answer = (Consumer<BufferedImage>) consumer;

		// Sizes must be boxed Integers above zero. For example, a maxWidth of 0 or a Long of 200
		// gets a null answer instead of a render.
		if (!(payload.get("resource") instanceof BrivezoResource resource)
				|| !(payload.get("maxWidth") instanceof Integer maxWidth)
				|| maxWidth <= 0
				|| !(payload.get("maxHeight") instanceof Integer maxHeight)
				|| maxHeight <= 0) {
			log.warn("Malformed thumbnail request answered with no picture");
			deliver(answer, null);
			return;
		}
		// If the sender gives no flag, a fresh one is used. Nothing else can set it, so that
		// request cannot be cancelled.
		AtomicBoolean cancelled = payload.get("cancelled") instanceof AtomicBoolean requestCancelled
				? requestCancelled
				: new AtomicBoolean();

		executor.execute(() -> deliver(answer, renderThumbnail(resource, maxWidth, maxHeight, cancelled)));
	}

	private BufferedImage renderThumbnail(BrivezoResource resource, int maxWidth, int maxHeight,
			AtomicBoolean cancelled) {
		try {
			// Blocks until one of the three slots is free. Acquiring happens outside the
			// try-finally, so an interrupted wait returns null without releasing a permit it never
			// took, and the count stays at three.
			thumbnailSlots.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		try {
			for (QuickViewBrivezoPlugin plugin : pluginLookup.apply(resource)) {
				// The flag is checked only between plugins; a plugin that is already drawing must
				// watch the flag itself.
				if (cancelled.get()) {
					return null;
				}
				try {
					BufferedImage image = plugin.thumbnail(resource, maxWidth, maxHeight, cancelled);
					if (image != null) {
						return image;
					}
				} catch (Exception | LinkageError e) {
					log.debug("Quick view plugin [{}] failed to draw a thumbnail of [{}]: {}",
							plugin.getClass().getName(), resource.getName(), e.toString());
				}
			}
			return null;
		} catch (RuntimeException e) {
			log.warn("Could not look up thumbnail plugins for [{}]: {}", resource.getName(), e.toString());
			return null;
		} finally {
			// Released on every exit after a successful acquire, including the early returns for
			// cancellation.
			thumbnailSlots.release();
		}
	}

	private boolean supports(BrivezoResource resource) {
		try {
			// A failing check counts as not supported.
			return supportsCheck.test(resource);
		} catch (RuntimeException e) {
			log.warn("Could not ask the quick view plugins about [{}]: {}", resource.getName(), e.toString());
			return false;
		}
	}

	/**
	 * Runtime exceptions from the receiver are logged and kept from reaching the executor thread
	 * or the bus caller. Errors are not caught.
	 */
	private static <T> void deliver(Consumer<T> answer, T value) {
		try {
			answer.accept(value);
		} catch (RuntimeException e) {
			log.warn("Thumbnail receiver failed: {}", e.toString());
		}
	}
}
