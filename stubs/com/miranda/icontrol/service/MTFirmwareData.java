package com.miranda.icontrol.service;

/**
 * Stand-in for the control system's firmware data class, which can't be had here: a request or
 * answer by action type, with a firmware version where one is known.
 */
public class MTFirmwareData {

	public int major;
	public int minor;
	public int revision;
	public int actionType;

	/**
	 * @param actionType
	 *            the request or answer type
	 */
	public MTFirmwareData(int actionType) {
		this.actionType = actionType;
	}

	/**
	 * A firmware version major.minor.revision.
	 */
	public MTFirmwareData(int major, int minor, int revision, int actionType) {
		this(actionType);
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}
}
