package com.altero.pugpig.ui;


public interface Control {
	public void addActionForControlEvents(Object target, String action, int controlEvents);
	public void removeActionForControlEvents(Object target, String action, int controlEvents);
	public void sendActionsForControlEvents(int controlEvents);
	public static class EventManager {
		public EventManager(Control owner) {
		}
		public void addActionForControlEvents(Object target, String action, int controlEvents) {
		}
		public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		}
		public void sendActionsForControlEvents(int controlEvents, Object sender) {
		}
	}
}
