/*
 * Builds the card API's request bodies and reads its XML answers, and also provides logging and
 * hex conversion for both card libraries. toIcReadData copies each set request field, the secret
 * key, the IDm, the IC code and the three block arrays into one JSON object, and toSetIcData sends
 * that same body. The two getElementsValue wrappers return the answer's fields as a list in a
 * fixed order, or null when the text is not a response document.
 */
package com.bellator.android.libtramaneictag;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Logging, hex conversion, the card API's request body and the reading of its XML answer.
 */
public class Utility {

	/**
	 * Protected rather than private because libtramanemstag.Utility extends this class and needs a
	 * constructor it can reach.
	 */
	protected Utility() {
	}

	public static void debugOut(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void infoOut(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void errorOut(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * バイト列を区切りなしの大文字16進文字列にする。
	 */
	public static String toHexString(byte[] data) {
		// The mask turns the signed byte into 0–255, so (byte) 0xA5 prints as "A5"; two digits per
		// byte, so { 0x01, 0x20 } gives "0120" and an empty array gives "".
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * IC読み取りAPIの送信データ：設定された要求項目、秘密鍵、IDm、ICコード、3サービスのブロック。
	 */
	public static JSONObject toIcReadData(IcRequestData request, IcTagData tag, String secretKey) {
		JSONObject json = new JSONObject();
		try {
			// putOpt stores nothing for a null value, so request fields that no Start…Process
			// overload set are left out of the body.
			json.putOpt("readKey", request.readKey);
			json.putOpt("modeFlag", request.modeFlag);
			json.putOpt("cardId", request.cardId);
			json.putOpt("storeCode", request.storeCode);
			json.putOpt("terminalCode", request.terminalCode);
			json.putOpt("ticketValue", request.ticketValue);
			json.putOpt("entryTime", request.entryTime);
			json.putOpt("exitTime", request.exitTime);
			json.putOpt("gateCode", request.gateCode);
			json.putOpt("deviceName", request.deviceName);
			json.putOpt("lineCode", request.lineCode);
			json.putOpt("memberNumber", request.memberNumber);
			json.putOpt("branchNumber", request.branchNumber);
			json.putOpt("secretKey", secretKey);
			json.putOpt("idm", tag.idm);
			json.putOpt("icCode", tag.icCode);
			// The block arrays are always present, though they may be empty.
			json.put("blocks090f", toJsonArray(tag.blocks090f));
			json.put("blocks108f", toJsonArray(tag.blocks108f));
			json.put("blocks008b", toJsonArray(tag.blocks008b));
		} catch (JSONException e) {
			errorOut("Utility.toIcReadData", e.getLocalizedMessage());
		}
		return json;
	}

	/**
	 * IC紐付けAPIの送信データ。読み取りと同じ項目を送る。
	 */
	public static JSONObject toSetIcData(IcRequestData request, IcTagData tag, String secretKey) {
		// Both APIs get an identical body, so a field added in toIcReadData is sent to both.
		return toIcReadData(request, tag, secretKey);
	}

	/** The blocks that were read; the NFC path leaves the rest null. */
	private static JSONArray toJsonArray(String[] blocks) {
		JSONArray array = new JSONArray();
		// Null entries are dropped and the rest close up in their original order; with only
		// blocks090f[0] set, the array has one element.
		for (String block : blocks) {
			if (block != null) {
				array.put(block);
			}
		}
		return array;
	}

	/**
	 * IC読み取りAPIの応答：状態、メッセージ、登録件数、重複件数、券面、残高。XMLでなければnull。
	 */
	public static ArrayList<String> getElementsValueICRead(String xml) {
		// Callers index the list by position: 0 status, 1 message, 2 countUpload, 3
		// countDuplicate, 4 cardFace, 5 balance.
		return getElementsValue(xml, "status", "message", "countUpload", "countDuplicate",
				"cardFace", "balance");
	}

	/**
	 * IC紐付けAPIの応答：状態、メッセージ。XMLでなければnull。
	 */
	public static ArrayList<String> getElementsValueSetIC(String xml) {
		return getElementsValue(xml, "status", "message");
	}

	/** The text of each named element under the answer's root, null for one that is absent. */
	private static ArrayList<String> getElementsValue(String xml, String... names) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// Well-formed XML whose root is not <response>, such as an HTML page, is also refused.
			if (!"response".equals(root.getTagName())) {
				return null;
			}
			ArrayList<String> values = new ArrayList<String>();
			for (String name : names) {
				// getElementsByTagName searches the whole tree below the root, so a nested element
				// also matches; the first one found in document order is used.
				NodeList nodes = root.getElementsByTagName(name);
				// An absent name still adds a null, so the list always has one entry per name.
				values.add(nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null);
			}
			return values;
		} catch (Exception e) {
			errorOut("Utility.getElementsValue", "not the card API's answer: " + e.getLocalizedMessage());
			return null;
		}
	}
}
