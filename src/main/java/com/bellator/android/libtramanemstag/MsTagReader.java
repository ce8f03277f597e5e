/*
 * Runs one card read and sends its data to a server, as either a set-IC registration or an IC read
 * lookup. A Start method fills requestParams and the timeout. StartReadProcess then cancels any
 * open session and calls Request, which opens an MsFelicaTagReader; onRequested checks the card
 * flags and calls Read, which starts reading and arms a Timer. onReadedSetIc or onReadedIcRead
 * take the tag data, close the device and start SetIcCardTask or IcReadCardTask, while
 * SvrCommSetIC and SvrCommICRead post JSON and set readResult and the result objects. The int
 * field status gates Cancel, Pause, Read and Request, and all status and error reports are
 * Runnables posted on one Handler.
 */
package com.bellator.android.libtramanemstag;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;

import com.bellator.android.libtramaneictag.HttpRequestHandler;
import com.bellator.android.libtramaneictag.IcRequestData;
import com.bellator.android.libtramaneictag.IcTagData;
import com.bellator.android.libtramaneictag.ServerConfig;

import org.apache.http.NoHttpResponseException;
import org.json.JSONObject;

/**
 * The MsFelicaTagReader built in Request is handed this instance as its IMsTagListener, so
 * onRequested, onCallBack and onTagFind are the entry points the device side can reach.
 */
public class MsTagReader implements IMsTagListener {

	private String logTag = MsTagReader.class.getSimpleName();

	/**
	 * Registration codes sit in the 1xxxx range; most ADD_REPORT_ codes below repeat the same
	 * trailing digits with a leading 2.
	 */
	public static final int REGIST_IC_ERROR_START_READ_FAILED = 13001;

	public static final int REGIST_IC_ERROR_FELICA_NFC_INCOMPATIBLE = 12001;

	public static final int REGIST_IC_ERROR_FELICA_NFC_INVALID = 12002;

	public static final int REGIST_IC_ERROR_READ_FAILED = 14001;

	public static final int REGIST_IC_ERROR_START_SESSION_FAILED = 15001;

	public static final int REGIST_IC_ERROR_START_SESSION_TIMEOUT = 15002;

	public static final int REGIST_IC_ERROR_UPLOAD_FAILED = 16001;

	public static final int REGIST_IC_ERROR_UPLOAD_TIMEOUT = 16002;

	public static final int REGIST_IC_ERROR_NOT_READ_FINISH = 17001;

	public static final int REGIST_IC_ERROR_CANCEL_FAILED = 11001;

	public static final int REGIST_IC_ERROR_NFC_TIMEOUT = 13002;

	public static final int REGIST_IC_ERROR_OTHER_APP = 19999;

	public static final int ADD_REPORT_ERROR_START_READ_FAILED = 13001;

	public static final int ADD_REPORT_ERROR_FELICA_NFC_INCOMPATIBLE = 22001;

	public static final int ADD_REPORT_ERROR_FELICA_NFC_INVALID = 22002;

	public static final int ADD_REPORT_ERROR_READ_FAILED = 24001;

	public static final int ADD_REPORT_ERROR_START_SESSION_FAILED = 25001;

	public static final int ADD_REPORT_ERROR_START_SESSION_TIMEOUT = 25002;

	public static final int ADD_REPORT_ERROR_UPLOAD_FAILED = 26001;

	public static final int ADD_REPORT_ERROR_UPLOAD_TIMEOUT = 26002;

	public static final int ADD_REPORT_ERROR_NOT_READ_FINISH = 27001;

	public static final int ADD_REPORT_ERROR_CANCEL_FAILED = 21001;

	public static final int ADD_REPORT_ERROR_NFC_TIMEOUT = 23002;

	public static final int ADD_REPORT_ERROR_OTHER_APP = 29999;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private HttpRequestHandler serverConnector;
    /**
     * Static, so it is shared by every MsTagReader: once CancelMSReadProcess sets it,
     * ReturnReaderStatus drops status posts on all instances until StartReadProcess or
     * setCancelFlag(false) clears it. ReturnError does not check it.
     */
    public static boolean cancelFlag = false;

    
	/**
	 * Full HTTPS endpoints built by setServerUri; the constructor fills them with the ServerConfig
	 * default, and changeCPServerDomain swaps in another host.
	 */
	private String setIcUrl = "";
	private String icReadUrl = "";
	/**
	 * Passed into every request body built by Utility.toSetIcData and toIcReadData; it stays empty
	 * until changeCPServerSecretKey accepts a key.
	 */
	private String secretKey = "";
	/**
	 * Reported through ReturnError when StartReadProcess catches an exception or onRequested meets
	 * a request result it has no case for.
	 */
	private int defaultErrorCode = 9999;

	MsReaderDevice readerDevice = null;
	Timer timer = null;
	/**
	 * Timeouts are in milliseconds. StartReadProcess caps timeout at maxTimeout but sets no lower
	 * bound: 90000 becomes 60000, while 5000 stays 5000.
	 */
	private int defaultTimeout = 10000;
	private int maxTimeout = 60000;
	private int timeout = defaultTimeout;
	boolean waitingForTag = false;
	private TimeoutTask timeoutTask = null;
	/**
	 * Holds the running SetIcCardTask or IcReadCardTask so that CancelMSReadProcess can cancel it
	 * with interruption.
	 */
	AsyncTask asyncTask = null;
	int readMode = 0; // 1: SetIC, 2: ICRead

	private int status; // 0: 待機中, 1: リクエスト中, 2: ReqOK(カード検出), 3:
						// カード読み込み中, 4: カード読み込み中断, 5: デバイス切断
	boolean readDone;    // 読み取り完了したか否か
	private boolean requested;   // リクエストが来たか否か
	private Activity activity;
	Handler handler;
	private boolean cardUnusable;   // Suica未対応
	private boolean cardUsable;   // Suica対応
	String setIcResponse;
	String icReadResponse;
	IcTagData readData;
	/**
	 * One IcRequestData is reused by every Start method, and each overload writes only its own
	 * fields, so values such as cardId from an earlier call stay set for later requests on this
	 * instance.
	 */
	private IcRequestData requestParams;
	int readResult;
	/**
	 * Set by onTagFind; while true, Read and Pause refuse to act, and CancelMSReadProcess is the
	 * only method here that clears it.
	 */
	boolean locked;
	IMobileListener listener;

	MsReadResultSetICCard setIcResult;
	MsReadResultICReadCard icReadResult;

	/**
	 * listener is stored without a null check; only activity is checked.
	 */
	public MsTagReader(Activity activity, IMobileListener listener) {
		this(activity, listener, (byte) 0);
	}
	
	private MsTagReader(Activity activity, IMobileListener listener, byte reserved) {
		Utility.debugOut("MsTagReader", "コンストラクタ [IN]");
		if (activity == null) {
			throw new IllegalArgumentException("Activity is NULL");
		}

		status = 0;
		readDone = false;
		requested = false;
		this.activity = activity;
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one; every Runnable from ReturnError, ReturnReaderStatus and onCallBack
		// then runs on that thread.
		handler = new Handler();
		cardUnusable = false;
		cardUsable = false;
		setIcResponse = null;
		icReadResponse = null;
		readData = null;
		requestParams = new IcRequestData();
		readResult = -1;
		locked = false;
		this.listener = listener;
		
		setIcResult = new MsReadResultSetICCard();
		icReadResult = new MsReadResultICReadCard();
		
		// An empty domain makes setServerUri fall back to
		// ServerConfig.serverUrls[ServerConfig.serverIndex].
		setServerUri("");

		Utility.debugOut("MsTagReader", "コンストラクタ [OUT]");
	}

	/**
	 * Moves a finished tag read into the set-IC server step, reporting READING first and keeping
	 * the new task in asyncTask so it can be cancelled.
	 */
	void onReadedSetIc() {
		Utility.debugOut("MsTagReader", "onReadedSetIc [IN]");
		ReturnReaderStatus(IMobileListener.READING);
		setIcResponse = null;
		// readData is taken before readerDevice.close() is called. The old response is cleared first
		// so a stale one is never picked up.
		readData = readerDevice.getTagData();
		readerDevice.close();
		asyncTask = new SetIcCardTask(this).execute();
		Utility.debugOut("MsTagReader", "onReadedSetIc [OUT]");
	}

	void onReadedIcRead() {
		Utility.debugOut("MsTagReader", "onReadedIcRead [IN]");
		ReturnReaderStatus(IMobileListener.READING);
		icReadResponse = null;
		// Same order as onReadedSetIc: data first, then close(), then the server task.
		readData = readerDevice.getTagData();
		readerDevice.close();
		asyncTask = new IcReadCardTask(this).execute();
		Utility.debugOut("MsTagReader", "onReadedIcRead [OUT]");
	}
	
	/**
	 * Returns 1 without touching the device when no session is open (status 0 or 5), otherwise
	 * close()'s return code. FINISH_MS_INITIALIZATION is posted on both paths unless cancelFlag is
	 * set.
	 */
	public int Cancel() {
		Utility.debugOut("MsTagReader#Cancel", "[IN]");
		int rc = 0;
		if (status == 5 || status == 0) {
			Utility.debugOut("MsTagReader#Cancel : ステータスエラー(status=" + status + ")", "[OUT]");
			ReturnReaderStatus(IMobileListener.FINISH_MS_INITIALIZATION);
			return 1;
		}
		if (readerDevice != null) {
			rc = readerDevice.close();
		}
		// With no device, rc stays 0, so this branch also runs and status becomes 5. When close()
		// returns non-zero, the device and status are kept.
		if (rc == 0) {
			readerDevice = null;
			status = 5;
		}
		Utility.debugOut("MsTagReader#Cancel", "[OUT]");
		ReturnReaderStatus(IMobileListener.FINISH_MS_INITIALIZATION);
		return rc;
	}

	/**
	 * Stops the device, the pending timeout Timer and the server AsyncTask. cancelFlag is set
	 * first so that any ReturnReaderStatus call made from here on is dropped. status is left as it
	 * was, so the next StartReadProcess still closes the session through Cancel.
	 */
	public void CancelMSReadProcess() {
		cancelFlag = true;
		if (readerDevice != null)
			readerDevice.close();
		if (locked)        // カード読み取り中だった場合
			locked = false;
		if (timer != null)
			timer.cancel();
		if (asyncTask != null)
			asyncTask.cancel(true);

		TagReadThread.interrupted();
	}

	/**
	 * Both mode-specific cancel methods do the same work as CancelMSReadProcess.
	 */
	public void CancelMsICReadProcess() {
		CancelMSReadProcess();
	}

	public void CancelMsSetICReadProcess() {
		CancelMSReadProcess();
	}

	/**
	 * Only a session in state 2 or 3 that has not found a tag can pause. It then moves to state 4,
	 * from which Read can resume it. Returns 0 on success, 1 otherwise.
	 */
	public int Pause() {
		Utility.debugOut("MsTagReader.Pause", "[IN]");
		int rc = 0;
		if (status != 2 && status != 3) {
			rc = 1;
			Utility.debugOut("MsTagReader.Pause : ステータスエラー", "[OUT]");
		} else {
			if (locked) {
				Utility.debugOut("MsTagReader.Pause : lock == ture", "[OUT]");
				rc = 1;
			} else {
				if (readerDevice != null) {
					readerDevice.pause();
				}
				Utility.debugOut("MsTagReader.Pause", "[OUT]");
				status = 4;
			}
		}
		return rc;
	}

	/**
	 * Checks run in order: state 2 or 4, then cardUsable, then not locked. Each failure reports
	 * 3001 through ReturnError, which also closes the device. A missing device returns 1 with no
	 * error report.
	 */
	public int Read() {
		Utility.debugOut("MsTagReader", "Read [IN]");
		int rc = 0;

		if (status != 2 && status != 4) {
			rc = 1;
			Utility.debugOut("MsTagReader", "Read ステータスエラー");
			Utility.debugOut("MsTagReader", "Read [OUT1]");
			ReturnError(3001);

		} else if (!cardUsable) {
			rc = 1;
			Utility.debugOut("MsTagReader", "Read Suica無効のため失敗");
			Utility.debugOut("MsTagReader", "Read [OUT2]");
			ReturnError(3001);

		} else if (locked) {
			rc = 1;
			Utility.debugOut("MsTagReader", "Read 読み取り中（ロック）のため失敗");
			Utility.debugOut("MsTagReader", "Read [OUT3]");
			ReturnError(3001);
		} else {
			// -1 marks the new read as not yet finished until a server method sets a final code.
			readResult = -1;
			if (readerDevice != null) {
				timeoutTask = new TimeoutTask(this);
				if (timer != null)
					timer.cancel();
				timer = new Timer();
				readerDevice.startReading();
				waitingForTag = true;
				// A new Timer and TimeoutTask are made on every Read, after the previous Timer is
				// cancelled. The delay is the clamped timeout, in milliseconds.
				timer.schedule(timeoutTask, timeout);
				status = 3;
				Utility.debugOut("MsTagReader", "Read [OUT5]");
			} else {
				rc = 1;
				Utility.debugOut("MsTagReader", "MSuicaが検知できなかったため失敗");
				Utility.debugOut("MsTagReader", "Read [OUT4]");

			}
		}
		return rc;
	}

	/**
	 * When a session is still open, it is cancelled and Request runs again. If Cancel's close()
	 * returns 0, status becomes 5 and the second call takes the else branch.
	 */
	public void Request() {
		Utility.debugOut("MsTagReader", "Request [IN]");

		if (status != 0 && status != 5) {
			Utility.debugOut("MsTagReader#Request : ステータスエラー(status="  + status + ")", "[OUT]");
			Cancel();
			Request();
		} else {
			status = 1;
			readDone = false;
			requested = false;
			if (readerDevice == null) {
				// The device is created once and reused across sessions until Cancel drops it.
				readerDevice = new MsFelicaTagReader(activity, this);
			}

			// Only a return of 1 calls onRequested from here; for any other value this method
			// leaves status at 1.
			int rc = readerDevice.open();
			if (rc == 1) {
				onRequested();
			}
			Utility.debugOut("MsTagReader", "Request [OUT]");
		}

	}

	/**
	 * Posted even while cancelFlag is set, unlike ReturnReaderStatus.
	 */
	public void ReturnError(int errorCode) {
        if (readerDevice != null) {
            readerDevice.close();
        }
        // The device's close() is called first, then the error code is delivered on the handler
        // thread.
        handler.post(new SetIcCardResultRunnable(this, errorCode));
    }

    public void ReturnReaderStatus(int readerStatus) {
        if (cancelFlag) {
            return;
        }
        handler.post(new SetIcCardStatusRunnable(this, readerStatus));
    }

    /**
     * Uses the 10000 ms default. readMode and requestParams keep whatever the last mode-specific
     * Start call left in them.
     */
    public void StartMSReadProcess() {
        timeout = defaultTimeout;
        StartMSReadProcess(timeout);
    }

    public void StartMSReadProcess(int timeOut) {
        StartReadProcess(timeOut);
    }

    /**
     * IC read keyed by readKey; cardId and storeCode from an earlier call are not cleared.
     */
    public void StartMsICReadProcess(String readKey, int timeOut) {
        readMode = 2;
        requestParams.readKey = readKey;
        requestParams.modeFlag = "1";
        StartReadProcess(timeOut);
    }

    public void StartMsICReadProcess(String cardId, String storeCode, int timeOut) {
        readMode = 2;
        requestParams.cardId = cardId;
        requestParams.storeCode = storeCode;
        requestParams.modeFlag = "1";
        StartReadProcess(timeOut);
    }

    public void StartMsSetICReadProcess(String cardId, String storeCode, String terminalCode, String ticketValue, String exitTime,
                                        String entryTime, String gateCode, String memberNumber, String branchNumber, int timeOut) {
        // The nine-value form passes null for deviceName and lineCode.
        StartMsSetICReadProcess(cardId, storeCode, terminalCode, ticketValue, exitTime, entryTime, gateCode, null, null, memberNumber, branchNumber, timeOut);
    }

    public void StartMsSetICReadProcess(String cardId, String storeCode, String terminalCode, String ticketValue, String exitTime,
                                        String entryTime, String gateCode, String deviceName, String lineCode, String memberNumber,
                                        String branchNumber, int timeOut) {
        readMode = 1;
        requestParams.cardId = cardId;
        requestParams.storeCode = storeCode;
        requestParams.terminalCode = terminalCode;
        requestParams.ticketValue = ticketValue;
        // The exit time comes fifth and the entry time sixth, the reverse of the IC library's order.
        requestParams.entryTime = entryTime;
        requestParams.exitTime = exitTime;
        requestParams.gateCode = gateCode;
        requestParams.deviceName = deviceName;
        requestParams.lineCode = lineCode;
        requestParams.memberNumber = memberNumber;
        requestParams.branchNumber = branchNumber;
        requestParams.modeFlag = "1";
        StartReadProcess(timeOut);
    }

    /**
     * Sets only readKey and ticketValue; the other set-IC fields keep their earlier values.
     */
    public void StartMsSetICReadProcess(String readKey, String ticketValue,int timeOut) {
        readMode = 1;
        requestParams.readKey = readKey;
        requestParams.ticketValue = ticketValue;
        requestParams.modeFlag = "1";
        StartReadProcess(timeOut);
    }

    /**
     * Cancel closes any open session, or only reports when none is open, and Request then opens a
     * fresh one. An exception from either closes the device and reports 9999.
     */
    public void StartReadProcess(int timeOut) {
        Utility.debugOut(logTag + "StartReadProcess", "[IN]");
        timeout = (timeOut > maxTimeout)?maxTimeout:timeOut;
        // Cleared before Cancel so that its FINISH_MS_INITIALIZATION report and later status posts
        // are delivered again.
        cancelFlag = false;
        try {
            Cancel();
            Request();
        } catch (Exception e) {
            if (readerDevice != null) {
                Utility.debugOut(logTag + "StartReadProcess", "mTagReader.close()");
                readerDevice.close();
            }
            Utility.debugOut(logTag + "StartReadProcess", "[OUT1]");
            ReturnError(defaultErrorCode);
        }
        Utility.debugOut(logTag + "StartReadProcess", "[OUT]");
    }

    /**
     * The outcome lands in readResult and, on success, in icReadResult; nothing is returned.
     * FINISH_READING is posted before the request is sent.
     */
    public void SvrCommICRead() {
        Utility.debugOut("MsTagReader.SvrCommICRead", "[IN]");
        ReturnReaderStatus(IMobileListener.FINISH_READING);

        // サーバにリクエスト
        try {
            Utility.debugOut("MsTagReader.IcReadSvr", "[IN]");
            serverConnector = new HttpRequestHandler(this.activity);
            String response = null;
            if (serverConnector != null) {
                // The body combines requestParams, readData and secretKey. HttpRequestHandler.setUrl(url)
                // is static, so the URL is set on the class before the instance call.
                JSONObject jsonData = Utility.toIcReadData(this.requestParams, this.readData, this.secretKey);

                HttpRequestHandler.setUrl(this.icReadUrl);

                response = this.serverConnector.sendPost(jsonData, false);
            }
            Utility.debugOut("MsTagReader.IcReadSvr", "[OUT]");
            this.icReadResponse = response;
        } catch (NoHttpResponseException e) {
            // With no HTTP response, icReadResponse stays null, so the null check below overwrites
            // this 2 with 3, and the method ends with readResult 3.
            readResult = 2;
            this.icReadResponse = null;

            Utility.debugOut("MsTagReader.SessionSvr", "NoHttpResponseException:" + e.getLocalizedMessage());
        }

        // なにがしかのエラー
        if (icReadResponse == null) {
            this.readResult = 3;
            Utility.debugOut("MsTagReader.SvrCommICRead", "[OUT]");
            return;
        }

        // XMLを解析
        ArrayList<String> arrayList = Utility.getElementsValueICRead(icReadResponse);

        // 解析出来なかった場合は異常終了
        if (arrayList == null) {
            this.readResult = 2;
            Utility.debugOut("MsTagReader.SvrCommICRead", "[OUT]");
            return;
        }

        // This local String shadows the int field status, so the reader's session state is not
        // touched here.
        String status = arrayList.get(0);
        if (status == null) {
            this.readResult = 2;
            Utility.debugOut("MsTagReader.SvrCommICRead", "[OUT]");
            return;
        }
        // Only the code R0000 counts as success; any other code gives readResult 2.
        if (!status.equals("R0000")) {
            this.readResult = 2;
            Utility.debugOut("MsTagReader.SvrCommICRead", "[OUT]");
            return;
        }
        // A success reply must parse to at least six values, with the status at index 0; a shorter
        // list makes get() throw IndexOutOfBoundsException.
        this.icReadResult = new MsReadResultICReadCard(arrayList.get(0), arrayList.get(1),
                arrayList.get(2), arrayList.get(3), arrayList.get(4), arrayList.get(5));
        this.readResult = 0;
        Utility.debugOut("MsTagReader.SvrCommICRead", "[OUT]");
    }

    /**
     * Follows the same steps as SvrCommICRead, but against setIcUrl with the set-IC JSON body; on
     * success setIcResult takes the first two parsed values.
     */
    public void SvrCommSetIC() {
        Utility.debugOut("MsTagReader", "SvrCommSetIC [IN]");

        ReturnReaderStatus(IMobileListener.FINISH_READING);
        Utility.debugOut("MsTagReader", "SvrCommSetIC ICカード登録APIへの接続と結果の取得");
        /* カード登録APIへの接続と結果の取得 */
        try {
            Utility.debugOut("MsTagReader", "SetIcSvr [IN]");

            serverConnector = new HttpRequestHandler(this.activity);

            String response = null;
            if (serverConnector != null) {

                JSONObject jsonData = Utility.toSetIcData(this.requestParams, this.readData, this.secretKey);
                Utility.debugOut("MsTagReader", "SetIcSvr JSON\n" + jsonData.toString());
                HttpRequestHandler.setUrl(this.setIcUrl);
                response = serverConnector.sendPost(jsonData, false);
            }

            Utility.debugOut("MsTagReader", "SetIcSvr [OUT]");
            setIcResponse = response;

        } catch (NoHttpResponseException e) {

            // As in SvrCommICRead, the null check below then replaces this 2 with 3.
            readResult = 2;
            this.setIcResponse = null;

            Utility.debugOut("MsTagReader", "SvrCommSetICで例外\n NoHttpResponseException:" + e.getLocalizedMessage());
        }

        if (setIcResponse == null) {
            readResult = 3; // 通信系エラー
            Utility.debugOut("MsTagReader", "SvrCommSetIC API接続タイムアウト");
            Utility.debugOut("MsTagReader", "SvrCommSetIC [OUT1]");
            return;
        }
        Utility.debugOut("MsTagReader", "SvrCommSetIC APIレスポンス文字列\n" + setIcResponse);
        ArrayList<String> result = Utility.getElementsValueSetIC(setIcResponse);
        if (result == null) {
            readResult = 2;
            Utility.debugOut("MsTagReader", "SvrCommSetIC XML解析失敗");
            Utility.debugOut("MsTagReader", "SvrCommSetIC [OUT2]");
            return;
        }
        // A local String that shadows the int field status, as in SvrCommICRead.
        String status = result.get(0);
        if (status == null) {
            readResult = 2;
            Utility.debugOut("MsTagReader", "SvrCommSetIC XML解析失敗2");
            Utility.debugOut("MsTagReader", "SvrCommSetIC [OUT3]");
            return;
        }
        /* ステータス正常判定 */
        if (!status.equals("R0000")) {

            readResult = 2;
            Utility.debugOut("MsTagReader", "SvrCommSetIC ステータス正常ではない");
            Utility.debugOut("MsTagReader", "SvrCommSetIC [OUT4]");
            return;
        }
        /* 成功 */
        setIcResult = new MsReadResultSetICCard(result.get(0), result.get(1));
        readResult = 0;

        Utility.debugOut("MsTagReader", "SvrCommSetIC 正常終了（カードデータ読み取り成功、セッション成功、アップロード成功）");
        Utility.debugOut("MsTagReader", "SvrCommSetIC [OUT5]");
    }

    public boolean changeCPServerDomain(String domain) {
        if (!domain.matches("[a-zA-Z0-9:._-]{3,65}")) {
            return false;
        }
        setServerUri(domain);
        return true;
    }

    /**
     * Uses the same character set as the domain, with a length of 8 to 64. A 7-character key
     * returns false and leaves the old key in place.
     */
    public boolean changeCPServerSecretKey(String secretKey) {
        if (!secretKey.matches("[a-zA-Z0-9:._-]{8,64}")) {
            return false;
        }
        this.secretKey = secretKey;
        return true;
    }

    /**
     * カード読み取り結果を返却 非同期メソッドで使用
     *
     * @return int : 0…正常終了（カードデータ読み取り成功、セッション成功、アップロード成功）
     *         <br>2…SVR正常終了（通信成功後、取得XMLに失敗）
     *         <br>3…通信エラー
     *         <br>-1…読み取り未完了
     */
    public int getReadResult() {
        if (!this.readDone) {
            return -1;
        }
        return this.readResult;
    }

    /**
     * サーバ通信タスクの終了時に呼ばれる。trueで読み取り完了とし、getReadResultが結果コードを返す。
     */
    void setReadDone(boolean done) {
        this.readDone = done;
    }

    /**
     * キャンセルフラグ（全インスタンス共通）を設定する。
     */
    void setCancelFlag(boolean flag) {
        // Writes the static flag, so it affects every instance.
        cancelFlag = flag;
    }

    public MsReadResultICReadCard getReadResultICReadCard() {
        return this.icReadResult;
    }

    public MsReadResultSetICCard getReadResultSetICCard() {
        return this.setIcResult;
    }

    /**
     * リクエスト結果を返却 非同期メソッドで使用
     *
     * @return int :  0…Suica対応
     * <br>1…上記以外
     * <br>2…Suica非対応
     * <br>-1…リクエスト未実行
     */
    public int getReqResult() {
        // cardUsable is tested before cardUnusable, so it wins when both are true; neither flag
        // set gives 1.
        int rc = 1;
        if (!requested) {
            rc = -1;
        } else if (cardUsable) {
            rc = 0;
        } else if (cardUnusable) {
            rc = 2;
        }
        return (rc);
    }

    /**
     * 読み取り可能なカードが検出されたときに呼ばれます。
     */
    @Override
    public void onCallBack() {
        Utility.debugOut("MsTagReader", "onCallBack [IN]");


        // The two posts go to the same Handler, so the READING report runs before
        // ReadStateRunnable does its work, unless cancelFlag drops the report.
        ReturnReaderStatus(IMobileListener.READING);  // タグが検出された旨を上位アプリに伝達

        handler.post(new ReadStateRunnable(this));
        Utility.debugOut("MsTagReader", "onCallBack [OUT]");
    }

    /**
     * リクエストが完了したときに呼ばれます。
     */
    @Override
    public void onRequested() {
        Utility.debugOut("MsTagReader", "onRequested [IN]");
        if (readerDevice != null) {
            // Because getReqResult tests cardUsable first, a device with isOpened() true starts
            // Read. isOpened() false with isReady() true gives error 2001, and both false gives
            // error 2002.
            cardUnusable = readerDevice.isReady();
            cardUsable = readerDevice.isOpened();
        }
        status = 2;
        // requested is set before the switch, so getReqResult cannot return -1 here.
        requested = true;
        switch (getReqResult()) {
            case 0:
            case 5:
            case 6:
                Read();
                break;
            case 1:
                ReturnError(2002);
                break;
            case 2:
                ReturnError(2001);
                break;
            default:
                ReturnError(defaultErrorCode);
                break;
        }
        Utility.debugOut("MsTagReader", "onRequested [OUT]");
    }


    /**
     * タグが見つかったときに呼ばれます。
     */
    public void onTagFind() {

        locked = true;
        waitingForTag = false;
        ReturnReaderStatus(IMobileListener.START_READING);

    }

	/**
     * 実行環境のサーバのドメイン名を指定します。
     *
     * @param domain ドメイン名（空の場合は既定のドメイン）
     */
	public void setServerUri(String domain) {
		Utility.debugOut("MsTagReader", "setServerUri [IN]");
		setIcUrl = "https://";
		icReadUrl = "https://";
		if (!domain.isEmpty()) {
			setIcUrl = setIcUrl + domain;
			icReadUrl = icReadUrl + domain;
		} else {
			setIcUrl = setIcUrl + ServerConfig.serverUrls[ServerConfig.serverIndex];
			icReadUrl = icReadUrl + ServerConfig.serverUrls[ServerConfig.serverIndex];
		}
		setIcUrl = setIcUrl + ServerConfig.setIcPaths[0];
		icReadUrl = icReadUrl + ServerConfig.readIcPaths[0];
		Utility.debugOut("MsTagReader", "IC紐付URL： " + setIcUrl);
		Utility.debugOut("MsTagReader", "IC登録URL： " + icReadUrl);
		Utility.debugOut("MsTagReader", "setServerUri [OUT]");
	}


}
