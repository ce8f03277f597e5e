package com.bellator.android.libtramaneictag;

/**
 * The card API's hosts and paths, and the FeliCa settings.
 */
public final class ServerConfig {

	/** 接続先ホスト（開発、ステージング、本番） */
	public static final String[] serverUrls = {
		"devtm.service.example",
		"stgtm.service.example",
		"tm.service.example"
	};

	/** 既定の接続先（本番） */
	public static final int serverIndex = 2;

	/** IC紐付けAPIのパス */
	public static final String[] setIcPaths = { "/user/spapi/ic_card/register" };

	/** IC読み取りAPIのパス */
	public static final String[] readIcPaths = { "/user/spapi/ic_card/read" };

	/** trueならFeliCaチップを使わずNFCで読み取る */
	public static final boolean[] felicaDisabled = { false };

	/**
	 * The FeliCa permits handed to activateFelica. They are a licence issued for the app: none is
	 * held here.
	 */
	public static final String[] FELICA_KEYS = {};

	private ServerConfig() {
	}
}
