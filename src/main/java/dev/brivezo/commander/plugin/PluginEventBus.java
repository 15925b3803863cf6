/*
 * Delivers each published message on the caller's thread to the listeners that report support for
 * it, in subscription order; the copy-on-write list lets listeners subscribe or unsubscribe during
 * a delivery without disturbing the loop in progress.
 */
package dev.brivezo.commander.plugin;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * The message bus shared by the application and its plugins: a message goes, on the
 * publisher's thread, to every subscribed listener that supports it.
 */
@Slf4j
public class PluginEventBus implements BrivezoEventBus {

	private final CopyOnWriteArrayList<BrivezoEventListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void subscribe(BrivezoEventListener listener) {
		if (listener != null) {
			// addIfAbsent keeps a listener from being added twice, so it gets each message once; a
			// null listener is ignored.
			listeners.addIfAbsent(listener);
		}
	}

	@Override
	public void unsubscribe(BrivezoEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void publish(Object sender, String message, Map<String, Object> params, BrivezoPluginCallback callback) {
		for (BrivezoEventListener listener : listeners) {
			// A listener that throws a RuntimeException is logged and skipped so the rest still
			// get the message; Errors propagate to the publisher.
			try {
				if (listener.isMessageSupported(message)) {
					listener.handleMessage(sender, message, params, callback);
				}
			} catch (RuntimeException e) {
				log.warn("Listener [{}] failed on message [{}]: {}", listener.getClass().getName(), message, e.toString());
			}
		}
	}
}
