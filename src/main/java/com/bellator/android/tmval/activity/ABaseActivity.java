package com.bellator.android.tmval.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Base of the app's plain screens. A subclass sets its layout and then calls initialize, which
 * runs the init steps below; the base's onCreate does not, since the views exist only after
 * setContentView.
 */
public abstract class ABaseActivity extends Activity {

	public abstract Context getCurrentContext();

	protected abstract void restoreSavedInstanceState(Bundle savedInstanceState);

	protected abstract void initResource();

	protected abstract void initDataSource();

	protected abstract void setViewControl();

	protected abstract void initialize(Bundle savedInstanceState);

	/**
	 * mailto: のURLからメール作成のIntentを作る。
	 */
	protected Intent newEmailIntent(Context context, String url) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
	}

	/**
	 * tel: のURLから電話（ダイヤル画面）のIntentを作る。
	 */
	protected Intent newCallIntent(Context context, String url) {
		return new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	}
}
