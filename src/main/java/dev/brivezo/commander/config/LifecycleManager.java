/*
 * Runs @PostConstruct and @PreDestroy methods for objects that Guice provisions. The listener from
 * createProvisionListener passes each new instance to initialize. initialize calls the
 * post-construct methods superclass first and pushes any object with a pre-destroy method onto a
 * stack. close pops that stack, so objects are torn down in reverse order of creation. Both
 * methods are synchronized because they share the identity set and the deque.
 */
package dev.brivezo.commander.config;

import com.google.inject.ProvisionException;
import com.google.inject.spi.ProvisionListener;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Coordinates Guice provision listener with container-managed lifecycle callbacks.
 */
@Slf4j
public final class LifecycleManager implements AutoCloseable {

	/**
	 * Identity-based, so objects that override equals are still tracked per reference.
	 */
	private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * addFirst here and removeFirst in close make the last initialised object the first destroyed.
	 */
	private final Deque<Object> pendingDestroy = new ArrayDeque<>();

	public ProvisionListener createProvisionListener() {
		return new ProvisionListener() {
			@Override
			public <T> void onProvision(ProvisionInvocation<T> provisionInvocation) {
				T instance = provisionInvocation.provision();
				initialize(instance);
			}
		};
	}

	private synchronized void initialize(Object instance) {
		// A null or already-initialised instance is skipped, so callbacks run at most once per
		// object.
		if (instance == null || !seen.add(instance)) {
			return;
		}
		try {
			invokeLifecycle(instance, PostConstruct.class, false);
			if (hasLifecycleMethod(instance.getClass(), PreDestroy.class)) {
				pendingDestroy.addFirst(instance);
			}
		} catch (ReflectiveOperationException | RuntimeException ex) {
			// Forgetting the instance lets a later provision retry it, and ProvisionException
			// makes Guice report the failure against the binding.
			seen.remove(instance);
			throw new ProvisionException(
					"Lifecycle initialization failed for " + instance.getClass().getName(),
					ex);
		}
	}

	@Override
	public synchronized void close() {
		// A failing callback is logged and the loop continues, so one broken object does not block
		// the others' shutdown.
		while (!pendingDestroy.isEmpty()) {
			Object instance = pendingDestroy.removeFirst();
			try {
				invokeLifecycle(instance, PreDestroy.class, true);
			} catch (ReflectiveOperationException | RuntimeException ex) {
				log.error("Lifecycle shutdown failed for {}", instance.getClass().getName(), ex);
			}
		}
		seen.clear();
	}

	private static boolean hasLifecycleMethod(Class<?> type, Class<? extends Annotation> annotation) {
		return hierarchyOf(type).stream()
				.flatMap(current -> Arrays.stream(current.getDeclaredMethods()))
				.anyMatch(method -> method.isAnnotationPresent(annotation));
	}

	private static void invokeLifecycle(
			Object instance,
			Class<? extends Annotation> annotation,
			boolean reverse) throws ReflectiveOperationException {
		var hierarchy = hierarchyOf(instance.getClass());
		// hierarchyOf is root-first; reversing it for destroy runs subclass callbacks before
		// superclass ones.
		if (reverse) {
			Collections.reverse(hierarchy);
		}
		for (Class<?> type : hierarchy) {
			for (Method method : type.getDeclaredMethods()) {
				if (!method.isAnnotationPresent(annotation)) {
					continue;
				}
				if (method.getParameterCount() != 0) {
					throw new IllegalStateException(
							"Lifecycle method must have no arguments: " + method);
				}
				try {
					method.setAccessible(true);
					method.invoke(instance);
				} catch (InvocationTargetException ite) {
					Throwable cause = ite.getCause();
					if (cause instanceof ReflectiveOperationException rex) {
						throw rex;
					}
					throw new InvocationTargetException(
							cause,
							"Lifecycle callback failed: " + method);
				}
			}
		}
	}

	private static List<Class<?>> hierarchyOf(Class<?> type) {
		List<Class<?>> hierarchy = new ArrayList<>();
		// Walks superclasses only and stops before Object; interfaces are not searched for
		// callbacks.
		for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
			hierarchy.add(current);
		}
		Collections.reverse(hierarchy);
		return hierarchy;
	}
}
