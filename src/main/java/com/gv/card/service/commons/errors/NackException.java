package com.gv.card.service.commons.errors;

/**
 * A negative acknowledgement from the card, with the card's NACK code.
 */
public class NackException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int nackCode;

	/**
	 * @param nackCode
	 *            the card's NACK code (1: busy)
	 */
	public NackException(int nackCode) {
		super("NACK " + nackCode);
		this.nackCode = nackCode;
	}

	public int getNackCode() {
		return nackCode;
	}
}
