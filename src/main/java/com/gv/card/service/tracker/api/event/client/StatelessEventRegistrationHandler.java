package com.gv.card.service.tracker.api.event.client;

import com.gv.card.service.commons.errors.ThrowableContainer;

/**
 * An observer's link to the card's events: registers it for event ids and sends events to the card.
 */
public interface StatelessEventRegistrationHandler {

	void addEventListenerById(String id);

	/**
	 * @throws ThrowableContainer
	 *             holding what the card answered instead of an acknowledgement
	 */
	void dispatchEvent(StatelessEvent event) throws ThrowableContainer;
}
