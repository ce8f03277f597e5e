package com.bellator.android.libtramanemstag;

/**
 * The request fields as MsTagReader's Start…Process overloads fill them; Utility writes them under
 * the same keys as libtramaneictag.
 */
final class RequestParams {
	/** カードID */
	String a;
	/** 店舗コード */
	String b;
	/** 端末コード */
	String c;
	/** 券種値（2値の登録では登録位置） */
	String d;
	/** 入場時刻 */
	String e;
	/** 出場時刻 */
	String f;
	/** 改札コード */
	String g;
	/** 機器名 */
	String h;
	/** 路線コード */
	String i;
	/** 会員番号 */
	String j;
	/** 枝番 */
	String k;
	/** 読み取りキー */
	String l;
	/** モードフラグ */
	String m;
}
