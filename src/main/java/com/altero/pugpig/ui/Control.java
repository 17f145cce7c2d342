/*
 * Lets a view notify interested objects by method name, in target/action style. EventManager keeps
 * one entry per target and action name, holding a bitmask of events. Sending fires each entry
 * whose mask shares a bit with the event and calls the named method by reflection through
 * Dispatch.invokeMethod.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A view that sends control events (2: value changed) to target/action pairs registered by name.
 */
public interface Control {
	public void addActionForControlEvents(Object target, String action, int controlEvents);
	public void removeActionForControlEvents(Object target, String action, int controlEvents);
	public void sendActionsForControlEvents(int controlEvents);

	/**
	 * Keeps the target/action pairs of a control; sendActionsForControlEvents calls each matching
	 * target's method of the action's name (public or not) with the sender, or with no argument.
	 */
	public static class EventManager {
		/**
		 * Targets are held strongly, so a registered target stays reachable until its events are
		 * removed.
		 */
		private static class Action {
			Object target;
			String name;
			int events;
		}

		private final Control owner;
		private final ArrayList<Action> actions = new ArrayList<Action>();

		public EventManager(Control owner) {
			this.owner = owner;
		}

		public void addActionForControlEvents(Object target, String action, int controlEvents) {
			for( Action a : actions ) {
				// Targets match by identity, not equals, and registering the same pair again
				// merges the bits. Example: adding events 1 and then 2 leaves one entry with bits
				// 3.
				if( a.target == target && a.name.equals(action) ) {
					a.events |= controlEvents;
					return;
				}
			}
			Action a = new Action();
			a.target = target;
			a.name = action;
			a.events = controlEvents;
			actions.add(a);
		}

		public void removeActionForControlEvents(Object target, String action, int controlEvents) {
			// Walks backwards so that removing index i does not skip the next entry.
			for( int i = actions.size() - 1; i >= 0; i-- ) {
				Action a = actions.get(i);
				// A null action affects every entry for that target. Example: removing 2 from bits
				// 3 leaves 1, while removing 3 reaches 0 and drops the entry.
				if( a.target == target && (action == null || a.name.equals(action)) ) {
					a.events &= ~controlEvents;
					if( a.events == 0 )
						actions.remove(i);
				}
			}
		}

		public void sendActionsForControlEvents(int controlEvents, Object sender) {
			// A copy, so an action may add or remove actions while they are sent.
			for( Action a : new ArrayList<Action>(actions) ) {
				// Any shared bit fires the action; with no sender, the owning control is passed.
				if( (a.events & controlEvents) != 0 )
					perform(a, sender != null ? sender : owner);
			}
		}

		private static void perform(Action a, Object sender) {
			Method noArg = null;
			// Searches the target's class and then its superclasses, because getDeclaredMethods
			// returns only one class's own methods, private ones included.
			for( Class<?> c = a.target.getClass(); c != null; c = c.getSuperclass() ) {
				for( Method m : c.getDeclaredMethods() ) {
					if( !m.getName().equals(a.name) )
						continue;
					Class<?>[] params = m.getParameterTypes();
					// A one-argument method whose parameter accepts the sender is called at once;
					// the first one found wins.
					if( params.length == 1 && params[0].isInstance(sender) ) {
						Dispatch.invokeMethod(m, a.target, sender);
						return;
					}
					// The first no-argument method seen is kept as a fallback, used only if no
					// one-argument match turns up anywhere in the hierarchy.
					if( params.length == 0 && noArg == null )
						noArg = m;
				}
			}
			if( noArg == null )
				throw new IllegalArgumentException(a.target.getClass().getName() + " has no action " + a.name);
			Dispatch.invokeMethod(noArg, a.target);
		}
	}
}
