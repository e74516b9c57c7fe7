package com.gv.card.service.tracker.api.dispatcher;

import java.util.Map;

/**
 * Takes the control system's requests whose key it matches.
 */
public interface TrackerDispatcherInterceptor {

	/**
	 * @return true when get and set of this key are handled here
	 */
	boolean matches(Object key);

	Object get(Object key);

	void set(Object key, Object value);

	Map<Object, Object> getAll();
}
