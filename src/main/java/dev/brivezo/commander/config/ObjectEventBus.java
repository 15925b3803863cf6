/*
 * Keeps a subscriber list per event class. publish hands an event to every list whose class the
 * event is an instance of, so subscribing to a supertype also receives its subtypes. cancel
 * removes that one consumer.
 */
package dev.brivezo.commander.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Small event bus for typed infrastructure events.
 */
public final class ObjectEventBus {

	private final Map<Class<?>, CopyOnWriteArrayList<Consumer<Object>>> subscribers = new ConcurrentHashMap<>();

	public <T> Subscription subscribe(Class<T> eventType, Consumer<? super T> subscriber) {
		@SuppressWarnings("unchecked")
		Consumer<Object> registered = (Consumer<Object>) subscriber;
		CopyOnWriteArrayList<Consumer<Object>> bucket = subscribers.computeIfAbsent(
				eventType,
				type -> new CopyOnWriteArrayList<>());
		bucket.add(registered);
		return () -> bucket.remove(registered);
	}

	public void publish(Object event) {
		if (event == null) {
			return;
		}
		// An event matching several registered types reaches each matching list, in the map's
		// unspecified order.
		subscribers.forEach((type, callbacks) -> {
			if (type.isInstance(event)) {
				callbacks.forEach(callback -> callback.accept(event));
			}
		});
	}

	@FunctionalInterface
	public interface Subscription {
		void cancel();
	}
}
