/*
 * Posts work to the main looper and calls methods by name through reflection.
 * performSelectorAfterDelay records each delayed call in the shared pending list so that
 * cancelPreviousPerformRequestsWithSelector can find it and unpost it; a posted runnable runs its
 * call only if it can still remove its own entry, so a call that has been cancelled never runs.
 * performSelector finds the method by walking up the class hierarchy, and invokeMethod turns
 * reflection exceptions back into the original ones.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs work on the main thread, and calls methods by name (the target/selector pattern): a named
 * method is called with the argument, or with none when the argument is null.
 */
public class Dispatch {
	/**
	 * Created lazily and guarded by the synchronized mainQueue() method.
	 */
	private static Handler mainQueue;
	/** A perform request waiting for its delay: what it calls, and the runnable that calls it. */
	private static class Request {
		final Object target;
		final String selector;
		final Object arg;
		/**
		 * Set after construction, because the runnable has to refer to its own request.
		 */
		Runnable runnable;

		Request(Object target, String selector, Object arg) {
			this.target = target;
			this.selector = selector;
			this.arg = arg;
		}
	}

	private static final List<Request> pending = new ArrayList<Request>();

	public static synchronized Handler mainQueue() {
		// The handler is rebuilt whenever its looper is not the main looper.
		if (mainQueue == null || mainQueue.getLooper() != Looper.getMainLooper())
			mainQueue = new Handler(Looper.getMainLooper());
		return mainQueue;
	}

	public static void performSelectorOnMainThread(final Object target, final String selector, final Object arg) {
		mainQueue().post(new Runnable() {
			public void run() {
				// The call always runs later from the queue, never inline, even when the caller is
				// already on the main thread.
				performSelector(target, selector, arg);
			}
		});
	}

	public static void performSelectorAfterDelay(final Object target, final String selector, final Object arg, double delay) {
		final Request request = new Request(target, selector, arg);
		request.runnable = new Runnable() {
			public void run() {
				synchronized (pending) {
					// Removing its own entry under the lock settles the race with a cancel: if the
					// cancel removed it first, the call is dropped.
					if (!pending.remove(request))
						return;
				}
				performSelector(target, selector, arg);
			}
		};
		synchronized (pending) {
			// The request is added before it is posted, so a cancel made right after this method
			// returns still finds it.
			pending.add(request);
		}
		// The delay is in seconds: 0.25 becomes 250 ms, and the cast truncates, so 0.0015 becomes
		// 1 ms.
		mainQueue().postDelayed(request.runnable, (long)(delay * 1000));
	}

	public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object arg) {
		synchronized (pending) {
			for (Iterator<Request> it = pending.iterator(); it.hasNext();) {
				Request request = it.next();
				// The target is matched by identity and the selector and arg by equals; a null arg
				// matches only requests that also have a null arg.
				if (request.target == target && selector.equals(request.selector)
						&& (arg == null ? request.arg == null : arg.equals(request.arg))) {
					mainQueue().removeCallbacks(request.runnable);
					it.remove();
				}
			}
		}
	}

	/** Calls target's method of that name (public or not), with arg when it isn't null. */
	public static Object performSelector(Object target, String selector, Object arg) {
		// The method has to take no parameter when arg is null, or exactly one parameter that arg
		// is an instance of.
		Method method = findMethod(target.getClass(), selector, arg);
		if (method == null)
			throw new NoSuchMethodError(describeMethod(target.getClass(), selector));
		return arg == null ? invokeMethod(method, target) : invokeMethod(method, target, arg);
	}

	private static Method findMethod(Class<?> cls, String name, Object arg) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			// Subclass methods are found before superclass ones; within one class,
			// getDeclaredMethods has no defined order, so among several matching overloads any one
			// may win.
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name))
					continue;
				Class<?>[] types = m.getParameterTypes();
				// isInstance is false for primitive classes, so a boxed Integer arg never matches
				// an int parameter.
				if (arg == null ? types.length == 0 : types.length == 1 && types[0].isInstance(arg)) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	/** Names the class and its methods whose name starts with the given prefix. */
	public static String describeMethod(Class<?> cls, String name) {
		// Only the class's own declared methods are listed, for example "Foo: no matching load
		// method; has load(), loadData(String)".
		StringBuilder sb = new StringBuilder(cls.getName()).append(": no matching ").append(name).append(" method; has");
		boolean any = false;
		for (Method m : cls.getDeclaredMethods()) {
			if (!m.getName().startsWith(name))
				continue;
			sb.append(any ? ", " : " ").append(m.getName()).append('(');
			Class<?>[] types = m.getParameterTypes();
			for (int i = 0; i < types.length; i++)
				sb.append(i > 0 ? ", " : "").append(types[i].getSimpleName());
			sb.append(')');
			any = true;
		}
		return any ? sb.toString() : sb.append(" none").toString();
	}

	/** Invokes a reflected method, rethrowing what it throws unchecked. */
	public static Object invokeMethod(Method m, Object target, Object... args) {
		try {
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unchecked causes are rethrown unchanged, and checked ones are wrapped in a
			// RuntimeException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;
			if (cause instanceof Error)
				throw (Error)cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
