package com.bellator.android.libtramanemstag;

import com.bellator.android.libtramaneictag.IcRequestData;
import com.bellator.android.libtramaneictag.IcTagData;

import org.json.JSONObject;

/**
 * libtramaneictag's Utility, with the request body built from this package's RequestParams.
 */
final class Utility extends com.bellator.android.libtramaneictag.Utility {

	private Utility() {
	}

	static JSONObject toIcReadData(RequestParams params, IcTagData tag, String secretKey) {
		return toIcReadData(toRequestData(params), tag, secretKey);
	}

	static JSONObject toSetIcData(RequestParams params, IcTagData tag, String secretKey) {
		return toSetIcData(toRequestData(params), tag, secretKey);
	}

	private static IcRequestData toRequestData(RequestParams params) {
		IcRequestData request = new IcRequestData();
		request.cardId = params.a;
		request.storeCode = params.b;
		request.terminalCode = params.c;
		request.ticketValue = params.d;
		request.entryTime = params.e;
		request.exitTime = params.f;
		request.gateCode = params.g;
		request.deviceName = params.h;
		request.lineCode = params.i;
		request.memberNumber = params.j;
		request.branchNumber = params.k;
		request.readKey = params.l;
		request.modeFlag = params.m;
		return request;
	}
}
