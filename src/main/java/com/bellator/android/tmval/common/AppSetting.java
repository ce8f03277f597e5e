/*
 * Picks the TM server domain from a fixed table by target constant and holds the app's agent
 * label.
 */
package com.bellator.android.tmval.common;

public class AppSetting {
	public static final int TARGET_DEV = 0;
	public static final int TARGET_STG = 1;
	public static final int TARGET_PRD = 2;

	private static final String[] target_tm_domain = {
		"devtm.service.example",
		"stgtm.service.example",
		"tm.service.example"
	};

	public static final int TARGET_TYPE = TARGET_PRD;

	/**
	 * TARGET_TYPE indexes target_tm_domain, so the constants must match the table order;
	 * TARGET_PRD (2) selects the third entry.
	 */
	public static final String TM_DOMAIN = target_tm_domain[TARGET_TYPE];

	public final static String AGENT_STRING = "トラマネ for 駅すぱあと旅費交通費精算Web";

}
