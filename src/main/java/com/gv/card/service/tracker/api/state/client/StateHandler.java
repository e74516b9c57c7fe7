package com.gv.card.service.tracker.api.state.client;

/**
 * The card's state values by key.
 */
public interface StateHandler {

	/**
	 * @return the value, or null when the card has none
	 */
	Object get(String key);
}
