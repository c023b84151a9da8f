package com.netease.pushservice.event;

/***
 * @Class EventHandler
 * @function callback receiving the events of the push service.
 * 
 */
public interface EventHandler {
	/**
	 * Called once for each event, and getType tells which operation or connection change it
	 * reports.
	 */
	void processEvent(Event event);
}
