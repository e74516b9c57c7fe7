package com.gv.card.service.commons.device.information;

/**
 * What the platform knows of the card a feature serves.
 */
public class DeviceInformationContainer {

	private final String cardUniqueId;

	/**
	 * @param cardUniqueId
	 *            the card's unique id
	 */
	public DeviceInformationContainer(String cardUniqueId) {
		this.cardUniqueId = cardUniqueId;
	}

	public String getCardUniqueId() {
		return cardUniqueId;
	}
}
