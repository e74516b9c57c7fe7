package com.gv.card.service.commons.errors;

import java.util.Arrays;
import java.util.List;

/**
 * An exception that holds every throwable a single operation raised.
 */
public class ThrowableContainer extends Exception {

	private static final long serialVersionUID = 1L;

	private final List<Throwable> content;

	/**
	 * @param content
	 *            the throwables held
	 */
	public ThrowableContainer(Throwable... content) {
		super(Arrays.toString(content));
		this.content = Arrays.asList(content);
	}

	/**
	 * @return the first held throwable of that type, or null
	 */
	public Throwable get(Class<? extends Throwable> type) {
		for (Throwable throwable : content) {
			if (type.isInstance(throwable)) {
				return throwable;
			}
		}
		return null;
	}

	public int getContentCount() {
		return content.size();
	}
}
