package com.gv.card.service.features.cardprofiles.common;

import com.gv.card.service.commons.key.Token;

/**
 * Keys that will be used in set and get methods
 * 
 */
public enum CardProfilesTokens implements Token {
	
	/**
	 * Each string is the literal key; changing one changes which requests and state entries match.
	 */
	CARD_FIRMWARE_VERSION("dfirmVer"),
	GET_PROFILES("get_profiles"),
	PROFILE("dProfile");
	
	private String token;
	
	CardProfilesTokens(String token) {
		this.token = token;
	}

	@Override
	public String tokenName() {
		return token;
	}	
}
