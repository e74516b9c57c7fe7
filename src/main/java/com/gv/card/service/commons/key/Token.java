package com.gv.card.service.commons.key;

/**
 * A named key of a request, a state value or an event parameter.
 */
public interface Token {

	/**
	 * @return the literal key
	 */
	String tokenName();
}
