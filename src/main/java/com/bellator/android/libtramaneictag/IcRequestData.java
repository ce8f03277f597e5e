package com.bellator.android.libtramaneictag;

/**
 * The request fields that the Start…Process overloads fill; Utility writes those that are set
 * into the request body.
 */
public class IcRequestData {
	public String readKey;
	public String modeFlag;
	public String cardId;
	public String storeCode;
	public String terminalCode;
	public String ticketValue;
	public String entryTime;
	public String exitTime;
	public String gateCode;
	public String deviceName;
	public String lineCode;
	public String memberNumber;
	public String branchNumber;
}
