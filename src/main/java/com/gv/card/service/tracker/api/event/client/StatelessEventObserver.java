package com.gv.card.service.tracker.api.event.client;

/**
 * Receives the card's events it registered for.
 */
public interface StatelessEventObserver {

	void eventReceived(StatelessEvent event) throws Exception;
}
