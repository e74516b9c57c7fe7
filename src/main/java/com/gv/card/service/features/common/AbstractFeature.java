package com.gv.card.service.features.common;

import java.util.function.Function;

import com.gv.card.service.tracker.api.state.client.StateHandler;
import com.gv.card.service.tracker.api.state.client.StateObserver;

/**
 * Base of a feature that reads the card's state values.
 */
public abstract class AbstractFeature implements StateObserver {

	private final Function<StateObserver, StateHandler> stateHandlerGetter;

	/**
	 * @param stateHandlerGetter
	 *            state service method for getting the state handler of an observer
	 */
	protected AbstractFeature(Function<StateObserver, StateHandler> stateHandlerGetter) {
		this.stateHandlerGetter = stateHandlerGetter;
	}

	/**
	 * @return the state handler that the state service gives this feature
	 */
	protected StateHandler getStateHandler() {
		return stateHandlerGetter.apply(this);
	}
}
