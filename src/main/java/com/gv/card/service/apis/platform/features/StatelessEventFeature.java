package com.gv.card.service.apis.platform.features;

import com.gv.card.service.tracker.api.event.client.StatelessEventObserver;

/**
 * A feature that the platform loads and that takes stateless events from the card.
 */
public interface StatelessEventFeature extends StatelessEventObserver {

	/**
	 * Called by the platform once the feature is built.
	 */
	void init();

	/**
	 * @return a description of the feature
	 */
	String getInfo();
}
