package com.gv.card.service.tracker.api.state.client;

/**
 * Whatever reads the card's state values.
 */
public interface StateObserver {
}
