package com.gv.card.service.tracker.api.event.client;

import java.util.Map;

/**
 * An event to or from the card: an id and its parameters by name.
 */
public class StatelessEvent {

	private final String id;
	private final Map<String, Object> content;

	/**
	 * @param id
	 *            the event id
	 * @param content
	 *            the parameters by name
	 */
	public StatelessEvent(String id, Map<String, Object> content) {
		this.id = id;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public Map<String, Object> getContent() {
		return content;
	}
}
