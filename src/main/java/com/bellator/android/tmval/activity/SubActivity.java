/*
 * Displays, in a WebView with a close button and a title text, the page whose URL arrives in the
 * intent extra "target-url". onCreate sets the layout, runs the initialize hooks, then configures
 * and loads the WebView. The nested view client keeps http and https links inside the WebView. It
 * hands every other scheme to another app through an intent, and replaces the page with a bundled
 * asset page when loading fails. Both nested clients write the page title into the same title
 * view. The back key walks the WebView history before closing the activity.
 */
package com.bellator.android.tmval.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bellator.android.tmval.R;

public class SubActivity extends ABaseActivity {
	public static final String TAG = SubActivity.class.getSimpleName();

	/**
	 * Null until setViewControl runs, so any use must come after initialize.
	 */
	protected WebView _webView = null;

	protected ImageButton _btnClose = null;

	protected TextView _txtTitle = null;

	@Override
	public Context getCurrentContext() {
		return this;
	}

	@Override
	protected void restoreSavedInstanceState(Bundle savedInstanceState) {
		// do nothing.
	}

	@Override
	protected void initResource() {
		// do nothing.
	}

	@Override
	protected void initDataSource() {
		// do nothing.

	}

	@Override
	protected void setViewControl() {
		// These lookups need setContentView(R.layout.activity_sub) to have run first; otherwise
		// they return null and setOnClickListener throws.
		_webView = (WebView) findViewById(R.id.wbv_sub);
		_btnClose = (ImageButton) findViewById(R.id.btn_close);
		_btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		_txtTitle = (TextView) findViewById(R.id.txt_title);
	}

	@Override
	protected void initialize(Bundle savedInstanceState) {
		// Runs the hooks in a fixed order: restore, resources, data, then views; only
		// setViewControl does any work here.
		restoreSavedInstanceState(savedInstanceState);
		initResource();
		initDataSource();
		setViewControl();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub);
		// Must come before the WebView setup below, because _webView is assigned inside
		// setViewControl.
		initialize(savedInstanceState);

		// インテントからWebView用のURLを取得
		String url = getIntent().getStringExtra("target-url");

		// TMのWebViewコントロールにフォーカスを持たせる（自動フォーカスの有効化）
		_webView.setFocusable(true);
		_webView.setFocusableInTouchMode(true);

		// オーバースクロールを無効化し、スクロールバーをコンテンツ内に重ねて表示
		_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// WebViewClientは下記のTmSubViewClientを設定
		TmSubViewClient wvc = new TmSubViewClient();
		_webView.setWebViewClient(wvc);

		// いくつかの設定を（各種許可系をONにして）
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setDomStorageEnabled(true);
		_webView.getSettings().setBuiltInZoomControls(false);
		_webView.getSettings().setSupportMultipleWindows(false);
		_webView.getSettings().setAllowFileAccess(false);
		// Passing true also drops cached files on disk, so each opening fetches the page again.
		_webView.clearCache(true);

		// Geolocation（位置情報の取得）を有効にする
		_webView.getSettings().setGeolocationEnabled(true);
		// Javascriptによるウィンドウの自動オープンを許可
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// 位置情報などを利用するためWebChromeClientを設定
		_webView.setWebChromeClient(new TmSubChromeClient());

		// 最後にTMの画面を表示
		_webView.loadUrl(url);
		_webView.requestFocus();
	}

	/**
	 * キーイベントのディスパッチ
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key's down event returns true, so it is consumed even when finish() runs; its
		// up event and all other keys go to the superclass.
		boolean handled = true;
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode){
			// バックキーが押されたら、WVを戻すかActivityを終了させる
			case KeyEvent.KEYCODE_BACK:
				// Example: after following two links, two back presses step back through the
				// history and a third closes the activity.
				if (_webView.canGoBack()) {
					_webView.goBack();
				} else {
					finish();
				}
				break;

			default:
				handled = super.dispatchKeyEvent(event);
				break;
			}
		} else {
				handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * TmWebViewClientを継承したWebViewClient
	 *
	 */
	class TmSubViewClient extends TmWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;

			// Returning false lets the WebView load http and https itself; every other scheme
			// returns true, so the WebView never tries to load it, whether or not another app
			// opens it.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				handled = false;

			} else if (url.startsWith("mailto:")) {
				// email client
				Intent intent = newEmailIntent(getApplicationContext(), url);
				// startActivity throws when no installed app can handle the intent, so a short
				// toast is shown instead of crashing.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "現在サポートされていない操作です。",
							Toast.LENGTH_SHORT).show();
				}

			} else if (url.startsWith("tel:")) {
				// call dialog
				Intent intent = newCallIntent(getApplicationContext(), url);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "現在サポートされていない操作です。",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// other scheme
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The intent is marked as browsable, and its component and selector are cleared,
				// so it resolves only by action, data and category.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "現在サポートされていない操作です。",
							Toast.LENGTH_SHORT).show();
				}

			}
			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// A null or whitespace-only title becomes an empty string; otherwise the trimmed title
			// is used, so "  Home " shows as "Home".
			String title = "";
			if (view.getTitle() == null) {
				title = "";
			} else {
				if (view.getTitle().trim().length() < 1) {
					title = "";
				} else {
					title = view.getTitle().trim();
				}
			}
			_txtTitle.setText(title);

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {


			// The bundled error page replaces the failing page in the activity's WebView.
			String url = "file:///android_asset/error_sub.html";

			// WebViewのエラーフックとして、assetsにあるファイルをロードする
			_webView.loadUrl(url);
		}
	}

	/**
	 * TmWebChromeClientを継承したWebChromeClient
	 *
	 */
	class TmSubChromeClient extends TmWebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {

			// Sets the title untrimmed as soon as it arrives; onPageFinished later overwrites it
			// with the trimmed value.
			if (title != null) {
				_txtTitle.setText(title);
			} else {
				_txtTitle.setText("");
			}
			super.onReceivedTitle(view, title);

		}
	}
}
