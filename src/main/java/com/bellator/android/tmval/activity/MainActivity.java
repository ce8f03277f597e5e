package com.bellator.android.tmval.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bellator.android.libtramaneictag.ICReadResultICReadCard;
import com.bellator.android.libtramaneictag.ICReadResultSetICCard;
import com.bellator.android.libtramaneictag.ICardListener;
import com.bellator.android.libtramaneictag.IcTagReader;
import com.bellator.android.libtramaneictag.Utility;
import com.bellator.android.libtramanemstag.IMobileListener;
import com.bellator.android.libtramanemstag.MsReadResultICReadCard;
import com.bellator.android.libtramanemstag.MsReadResultSetICCard;
import com.bellator.android.libtramanemstag.MsTagReader;
import com.bellator.android.tmval.R;
import com.bellator.android.tmval.common.AppSetting;

import java.net.URI;

/**
 * トラマネIC WebAPI メインURL Activity
 */
public class MainActivity extends AppCompatActivity implements ICardListener, IMobileListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag passed to Utility.debugOut, which only the set-card status callbacks use.
     */
    private static final String CLASS_TAG = "MainActivity";

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Timeout in milliseconds (5 seconds), passed unchanged to every Start…Process call in the
     * bridge.
     */
    final int TIMEOUT_MSEC = 5000;

    /*
        呼び出し元
     */
    Activity _activity;
    ICardListener _cardListener;
    IMobileListener _mobileListener;

    /**
     * WebView
     */
    private WebView myWebView;

    /**
     * Mobile reader; it was given this activity as listener, so its progress codes and results
     * arrive in the onCallBackMs* methods.
     */
    private MsTagReader mMsReader;

    /**
     * Pull-to-refresh container; onCreate disables it, and onPageFinished clears its spinner after
     * every load.
     */
    private SwipeRefreshLayout mSwipeRefreshWidget;

    /**
     * IC card reader; its progress codes and results arrive in onCallBackICReadCardStatus,
     * onCallBackSetICCardStatus and the two result callbacks.
     */
    private IcTagReader mReader;

    /**
     * Progress text: bridge methods set it when a job starts, status callbacks set it per phase,
     * and each result callback resets it to the initial prompt.
     */
    private String mCardStatus;
    /**
     * Session value copied from the SESSID cookie in onPageFinished and passed to every
     * Start…Process call; it stays null until a finished page carries a quoted SESSID cookie.
     */
    private String SESSID = null;

    @Override
    public void onRefresh() {
        // Reloads the current page; this fires only while the swipe widget is enabled, and
        // onCreate disables it.
        refresh();
    }

    private void refresh() {
        // Any exception from reload is dropped, so a refresh gesture cannot crash the activity.
        try {
            myWebView.reload();
        } catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener fields and both readers are set before super.onCreate; each reader gets
        // this activity as both its context and its listener.
        _activity = this;
        _cardListener = this;
        _mobileListener = this;
        mReader = new IcTagReader(this, this);
        mMsReader = new MsTagReader(this, this);
        // Initial prompt; the result callbacks restore the same text when a job ends.
        mCardStatus = "読み取り対象を選択してください。";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setOnRefreshListener(this);
        // Disabled, so a swipe-down does not trigger onRefresh while the page scrolls.
        mSwipeRefreshWidget.setEnabled(false);

        myWebView = (WebView)findViewById(R.id.webView1);
        // Kept hidden until onPageFinished makes it visible, so nothing shows before the first
        // page (or the error page) has loaded.
        myWebView.setVisibility(View.GONE);

        // The custom client decides where each navigation goes, captures SESSID, and swaps failed
        // loads for the bundled error page.
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setUseWideViewPort(true);
        // JavaScript is required both for the page to call the bridge and for the javascript: URLs
        // that push reader status into the page.
        myWebView.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach WebAppInterface methods as window.Android, for example
        // Android.ICRead().
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        myWebView.getSettings().setDomStorageEnabled(true);

        PackageManager pm = getApplicationContext().getPackageManager();
        // Stays empty if the package lookup fails, so the user agent still gets built, just
        // without a version.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Replaces the whole user agent rather than appending to it; with versionName "1.2" the
        // string ends in " 1.2".
        myWebView.getSettings().setUserAgentString("トラマネ for 駅すぱあと旅費交通費精算Web " + versionName);
        // Start page on the configured domain; MyWebViewClient compares link hosts against the
        // same AppSetting.TM_DOMAIN.
        myWebView.loadUrl("https://" + AppSetting.TM_DOMAIN + "/user/spro/top");
    }

    /**
     * showLink タグリンク先表示処理
     * @param target
     */
    private void showLink(String target) {
        // Calls the page's showLink function; target is inserted as-is between single quotes.
        myWebView.loadUrl("javascript:showLink('" + target + "');");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    // キー押下処理（戻るキーは無効）
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of BACK is consumed and never reaches super; every other key, and
        // every other action, falls through to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;

                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /*
            ユーザ領域にサブブラウザURLを表示
         */
        @JavascriptInterface
        public void openSubBrowser(String url) {
            // 別viewで行う場合
            Intent i = new Intent(getApplication(), SubActivity.class);
            // SubActivity reads the address from the "target-url" extra; openOutLink and
            // shouldOverrideUrlLoading use the same key.
            i.putExtra("target-url", url);
            startActivity(i);
        }

        /*
            外部リンクURLをサブブラウザで表示
         */
        @JavascriptInterface
        public void openOutLink(String url) {
            // 別viewで行う場合
            Intent i = new Intent(getApplication(), SubActivity.class);
            // Same behaviour as openSubBrowser; both open SubActivity with the URL.
            i.putExtra("target-url", url);
            startActivity(i);
        }

        /*
            他アプリでURLを表示
         */
        @JavascriptInterface
        public void openOtherViewer(String url) {
            // Uri.parse does not validate the string; the ACTION_VIEW intent goes to whichever
            // installed app handles that URI, and startActivity throws ActivityNotFoundException
            // if none does.
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }

        /*
            toastメッセージ表示
         */
        @JavascriptInterface
        public void makeToast(String msg) {
            // Page calls with one argument land here and always get a short toast.
            makeToast(msg, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void makeToast(String msg, int length) {
            // Any length other than Toast.LENGTH_LONG, for example 0 or 5, falls back to a short
            // toast.
            if (length == Toast.LENGTH_LONG) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }

        /*
            webviewのhtml画面上からIC履歴取得へ
         */
        @JavascriptInterface
        public void ICRead() {
            // Start of an IC history read: both readers are cancelled first so no earlier job is
            // still running, then after a 500 ms pause the read starts with the current SESSID.
            mCardStatus = "トラマネ ICカード履歴登録";

            mReader.CancelReadProcess();
            mMsReader.CancelMSReadProcess();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mReader.StartICReadProcess(SESSID, TIMEOUT_MSEC);
        }

        @JavascriptInterface
        public void ICRegister(final int user_card_place) {
            // 0 means no card place was given, so nothing is cancelled or started; any other
            // value, for example 3, is passed to the reader as the string "3".
            if( user_card_place != 0 ){

                String string_user_card_place = String.valueOf(user_card_place);

                mReader.CancelReadProcess();
                mMsReader.CancelMSReadProcess();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mReader.StartSetICReadProcess(SESSID, string_user_card_place, TIMEOUT_MSEC);
            }
            // Set even when user_card_place is 0 and no registration has started.
            mCardStatus = "トラマネ ICカード登録";
        }

        @JavascriptInterface
        public void MSRead() {
            // Mobile counterpart of ICRead: same cancel, pause and start order, but the job runs
            // on mMsReader.
            mCardStatus = "トラマネ モバイルSuica 履歴登録";
            mReader.CancelReadProcess();
            mMsReader.CancelMSReadProcess();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMsReader.StartMsICReadProcess(SESSID, TIMEOUT_MSEC);
        }

        @JavascriptInterface
        public void MSRegister(final int user_card_place) {
            mCardStatus = "トラマネ モバイルSuica ICカード登録";
            // Same 0 guard as ICRegister; here the status text is set before the guard, so it too
            // changes even when nothing starts.
            if( user_card_place != 0 ){

                mReader.CancelReadProcess();
                mMsReader.CancelMSReadProcess();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String string_user_card_place = String.valueOf(user_card_place);
                mMsReader.StartMsSetICReadProcess(SESSID, string_user_card_place, TIMEOUT_MSEC);
            }
        }

    }

    /*
        WebView内のページ遷移とエラーの処理
     */
    class MyWebViewClient extends WebViewClient {
        boolean loadFirst = true;

        /**
         * Address of the bundled error page once one has been shown; it starts empty, so the first
         * offline navigation always loads the error page.
         */
        private String mfailedUrl = "";
        private boolean nwerr = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Returning true tells WebView the navigation was handled here and it must not load
            // the URL itself.
            boolean handled = false;
            Log.v("DEBUG_TEST", "loading " + url);

            // When offline, any URL other than the error page is stopped and replaced by the error
            // page; a navigation to the error page itself returns false and loads normally.
            if (!isOnline(getApplication().getApplicationContext())) {
                if (!TextUtils.equals(url, mfailedUrl)) {
                    myWebView.stopLoading();
                    mfailedUrl = "file:///android_asset/error.html";
                    myWebView.loadUrl(mfailedUrl);
                    handled = true;
                }
            } else if ((url.startsWith("http:") || url.startsWith("https:"))
                    && !AppSetting.TM_DOMAIN.equals(Uri.parse(url).getHost())) {
                // 他サイトはJavaScriptブリッジのないサブブラウザで表示する
                Intent i = new Intent(getApplication(), SubActivity.class);
                i.putExtra("target-url", url);
                startActivity(i);
                handled = true;
            } else {
                // contains() lets the read and register pages match with query strings attached;
                // there running reader jobs continue, while any other in-domain page or non-http
                // URL cancels them.
                if (url.contains("https://" + AppSetting.TM_DOMAIN + "/user/spval/ic_card/read") ||
                        url.contains("https://" + AppSetting.TM_DOMAIN + "/user/spval/ic_card/register") ) {
                } else {
                    // 他のページに遷移したらキャンセルする
                    Log.v("DEBUG_TEST", "キャンセルライブラリの起動");
                    // All four reader jobs are cancelled, whichever of them is running.
                    mReader.CancelICReadProcess();
                    mReader.CancelSetICReadProcess();
                    mMsReader.CancelMsICReadProcess();
                    mMsReader.CancelMsSetICReadProcess();
                }
            }

            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on every finished load, error page included, so the WebView becomes visible and
            // the spinner stops.
            myWebView.setVisibility(View.VISIBLE);
            mSwipeRefreshWidget.setRefreshing(false);

            String domain = URI.create(url).getHost();
            // getCookie returns null when the URL has no cookies, which the next check covers.
            String testcookie = CookieManager.getInstance().getCookie(url);

            if( testcookie != null ) {
                // The cookie header has the form "a=1; b=2"; each pair is split on double quotes,
                // so SESSID="abc" gives ["SESSID=", "abc"] and sets SESSID to abc.
                String[] cookies = CookieManager.getInstance().getCookie(url).split(";");
                for ( String cookie: cookies ) {
                    String[] set = cookie.trim().split("\"");
                    set[0] = set[0].trim();
                    // An unquoted SESSID=abc splits into one element and is skipped, leaving the
                    // previous SESSID; an empty quoted value is skipped too, and if several
                    // cookies match, the last one wins.
                    if (set.length > 1 && set[0].equals("SESSID=") && !set[1].equals("") ) {
                        set[1] = set[1].trim();
                        SESSID = set[1];
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Older error callback: any reported load error replaces the page with the bundled
            // error page.
            mfailedUrl = "file:///android_asset/error.html";
            myWebView.loadUrl( mfailedUrl );
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // 画像やスクリプトなど、ページの一部の読み込み失敗ではエラーページにしない
            if (!request.isForMainFrame()) {
                return;
            }
            // Only main-frame failures reach this point; the whole page is replaced by the bundled
            // error page.
            mfailedUrl = "file:///android_asset/error.html";
            myWebView.loadUrl( mfailedUrl );
        }
    }

    /**
     * Online means an active network exists and reports connected; with no active network
     * getActiveNetworkInfo returns null and this returns false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onCallBackSetICCard() {
        //ライブラリからリザルトの状態文字列を取得
        ICReadResultSetICCard result = mReader.getReadResultSetICCard();
        // The reader's status string is passed to the page's setIcSetResult inside single quotes,
        // after the prompt text is reset.
        String status = result.getResponseStatus();
        mCardStatus = "読み取り対象を選択してください。";
        myWebView.loadUrl("javascript:setIcSetResult('" + status + "');");
    }

    @Override
    public void onCallBackICReadCard() {

        //ライブラリからリザルトの状態文字列を取得
        ICReadResultICReadCard result = mReader.getReadResultICReadCard();
        String status = result.getResponseStatus();
        String cardface = result.getCardFace();
        int balance = result.getBalance();
        mCardStatus = "読み取り対象を選択してください。";
        // A negative balance selects the short call; for example -1 gives
        // setIcReadResult('status'), while 1200 gives setIcReadResultEx('status', 'face', 1200)
        // with the balance as a bare number.
        if( balance < 0 ) {
            myWebView.loadUrl("javascript:setIcReadResult('" + status + "');");
        } else {
            myWebView.loadUrl("javascript:setIcReadResultEx('" + status + "', '" + cardface
                    + "', " + balance + ");");
        }
    }

    @Override
    public void onCallBackSetICCardStatus(int readerStatus) {

        // Each known phase code sets its label and is forwarded to setIcSetStatus as a quoted
        // number string; FINISHH_ANALYZING only sets text and logs, without telling the page, and
        // unknown codes are ignored.
        switch (readerStatus) {
            case ICardListener.FINISH_NFC_INITIALIZATION:
                mCardStatus = "SetIC:カードをかざしてください";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [FINISH_NFC_INITIALIZATION]");
                myWebView.loadUrl("javascript:setIcSetStatus('" + String.valueOf(readerStatus) + "');");
                break;

            case ICardListener.START_READING:
                mCardStatus = "SetIC:カードを読み込み中[1]";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [START_READING]");
                myWebView.loadUrl("javascript:setIcSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.READING:
                mCardStatus = "SetIC:カードを読み込み中[2]";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [READING]");
                myWebView.loadUrl("javascript:setIcSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.FINISH_READING:
                mCardStatus = "SetIC:サーバと通信中[3]";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [FINISH_READING]");
                myWebView.loadUrl("javascript:setIcSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.START_SESSION:
                mCardStatus = "SetIC:サーバと通信中[4]";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [START_SESSION]");
                myWebView.loadUrl("javascript:setIcSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.ANALYZING:
                mCardStatus = "SetIC:サーバと通信中[5]";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [ANALYZING]");
                myWebView.loadUrl("javascript:setIcSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.FINISHH_ANALYZING:
                mCardStatus = "SetIC:[6]";
                Utility.debugOut(CLASS_TAG, "onCallBackSetICCardStatus [FINISHH_ANALYZING]");
                break;

            default:
                break;
        }

    }

    @Override
    public void onCallBackICReadCardStatus(int readerStatus) {

        // Same mapping for the IC read path, forwarded to setIcReadStatus without debug logging;
        // FINISHH_ANALYZING and unknown codes are not sent to the page.
        switch (readerStatus) {
            case ICardListener.FINISH_NFC_INITIALIZATION:
                mCardStatus = "ICRead:カードをかざしてください";
                myWebView.loadUrl("javascript:setIcReadStatus('" + String.valueOf(readerStatus) + "');");
                break;

            case ICardListener.START_READING:
                mCardStatus = "ICRead:カードを読み込み中[1]";
                myWebView.loadUrl("javascript:setIcReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.READING:
                mCardStatus = "ICRead:カードを読み込み中[2]";
                myWebView.loadUrl("javascript:setIcReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.FINISH_READING:
                mCardStatus = "ICRead:サーバと通信中[3]";
                myWebView.loadUrl("javascript:setIcReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.START_SESSION:
                mCardStatus = "ICRead:サーバと通信中[4]";
                myWebView.loadUrl("javascript:setIcReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.ANALYZING:
                mCardStatus = "ICRead:サーバと通信中[5]";
                myWebView.loadUrl("javascript:setIcReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case ICardListener.FINISHH_ANALYZING:
                mCardStatus = "ICRead:[6]";
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallBackMsSetICCard() {
        //ライブラリからリザルトの状態文字列を取得
        MsReadResultSetICCard result = mMsReader.getReadResultSetICCard();
        // Mobile set-card result: status string goes to setMsSetResult in single quotes, and the
        // prompt text is reset.
        String status = result.getResponseStatus();
        mCardStatus = "読み取り対象を選択してください。";
        myWebView.loadUrl("javascript:setMsSetResult('" + status + "');");
    }

    @Override
    public void onCallBackMsICReadCard() {

        //ライブラリからリザルトの状態文字列を取得
        MsReadResultICReadCard result = mMsReader.getReadResultICReadCard();
        String status = result.getResponseStatus();
        String cardface = result.getCardFace();
        int balance = result.getBalance();
        mCardStatus = "読み取り対象を選択してください。";
        // Same balance test as the IC read result: negative balance gives setMsReadResult with
        // status only, otherwise setMsReadResultEx with card face and balance.
        if( balance < 0 ) {
            myWebView.loadUrl("javascript:setMsReadResult('" + status + "');");
        } else {
            myWebView.loadUrl("javascript:setMsReadResultEx('" + status + "', '" + cardface
                    + "', " + balance + ");");
        }

    }

    @Override
    public void onCallBackMsSetICCardStatus(int readerStatus) {

        // Unlike the IC set path, all seven known phase codes, FINISHH_ANALYZING included, are
        // logged and forwarded to setMsSetStatus; unknown codes are ignored.
        switch (readerStatus) {
            case IMobileListener.FINISH_MS_INITIALIZATION:
                mCardStatus = "Ms SetIC:カードをかざしてください";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [FINISH_MS_INITIALIZATION]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;

            case IMobileListener.START_READING:
                mCardStatus = "Ms SetIC:カードを読み込み中[1]";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [START_READING]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.READING:
                mCardStatus = "Ms SetIC:カードを読み込み中[2]";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [READING]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.FINISH_READING:
                mCardStatus = "Ms SetIC:サーバと通信中[3]";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [FINISH_READING]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.START_SESSION:
                mCardStatus = "Ms SetIC:サーバと通信中[4]";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [START_SESSION]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.ANALYZING:
                mCardStatus = "Ms SetIC:サーバと通信中[5]";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [ANALYZING]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.FINISHH_ANALYZING:
                mCardStatus = "Ms SetIC:[6]";
                Utility.debugOut(CLASS_TAG, "onCallBackMsSetICCardStatus [FINISHH_ANALYZING]");
                myWebView.loadUrl("javascript:setMsSetStatus('" + String.valueOf(readerStatus) + "');");
                break;

            default:
                break;
        }


    }

    @Override
    public void onCallBackMsICReadCardStatus(int readerStatus) {

        // All seven known phase codes are forwarded to setMsReadStatus, FINISHH_ANALYZING
        // included, without debug logging; unknown codes are ignored.
        switch (readerStatus) {
            case IMobileListener.FINISH_MS_INITIALIZATION:
                mCardStatus = "Ms ICRead:カードをかざしてください";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;

            case IMobileListener.START_READING:
                mCardStatus = "Ms ICRead:カードを読み込み中[1]";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.READING:
                mCardStatus = "Ms ICRead:カードを読み込み中[2]";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.FINISH_READING:
                mCardStatus = "Ms ICRead:サーバと通信中[3]";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.START_SESSION:
                mCardStatus = "Ms ICRead:サーバと通信中[4]";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.ANALYZING:
                mCardStatus = "Ms ICRead:サーバと通信中[5]";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            case IMobileListener.FINISHH_ANALYZING:
                mCardStatus = "Ms ICRead:[6]";
                myWebView.loadUrl("javascript:setMsReadStatus('" + String.valueOf(readerStatus) + "');");
                break;
            default:
                break;
        }
    }


}
