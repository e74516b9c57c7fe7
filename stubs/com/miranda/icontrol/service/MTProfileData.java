package com.miranda.icontrol.service;

/**
 * Stand-in for the control system's profile data class, which can't be had here: a preset index
 * and the profile's chunks.
 */
public class MTProfileData {

	public Integer presetID;
	public Object data;

	/**
	 * @param presetID
	 *            the preset index
	 * @param data
	 *            the profile's chunks, or null
	 */
	public MTProfileData(Integer presetID, Object data) {
		this.presetID = presetID;
		this.data = data;
	}
}
