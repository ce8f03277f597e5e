/*
 * Runs one FeliCa-or-NFC card read and sends the tag data to a server, either to link the card
 * (processType 1) or to read it (processType 2). A Start method stores the request fields and a
 * clamped timeout, then calls Cancel and Request. Request opens a FeliCa reader first; when
 * onRequested finds FeliCa unusable, it cancels that reader and reopens with an NFC reader.
 * onRequested then maps getReqResult either to Read, which starts detection under a Timer, or to
 * an error. The status, connectStage, tagFound and done flags are shared across these calls, and
 * every result and status notice from this class is posted through the Handler.
 */
package com.bellator.android.libtramaneictag;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import org.apache.http.NoHttpResponseException;
import org.json.JSONObject;

/**
 * ICカードの紐付け、ICカードの読み取り
 *
 */
public class IcTagReader implements ITagListener {
	
	// REGIST_IC 処理のエラーコード
	public static final int REGIST_IC_ERROR_CANCEL_FAILED = 11001;
	
	/**
	 * Codes run in blocks of a thousand, one block for each stage named in the constant, and all
	 * codes in this family start with 1.
	 */
	public static final int REGIST_IC_ERROR_FELICA_NFC_INCOMPATIBLE = 12001;
	
	public static final int REGIST_IC_ERROR_FELICA_NFC_INVALID = 12002;
	
	public static final int REGIST_IC_ERROR_FELICA_INVALID_NFC_INCOMPATIBLE = 12003;
	
	public static final int REGIST_IC_ERROR_FELICA_INCOMPATIBLE_NFC_INVALID = 12004;
	
	public static final int REGIST_IC_ERROR_START_READ_FAILED = 13001;
	
	public static final int REGIST_IC_ERROR_NFC_TIMEOUT = 13002;
	
	public static final int REGIST_IC_ERROR_READ_FAILED = 14001;
	
	public static final int REGIST_IC_ERROR_START_SESSION_FAILED = 15001;
	
	public static final int REGIST_IC_ERROR_START_SESSION_TIMEOUT = 15002;
	
	public static final int REGIST_IC_ERROR_UPLOAD_FAILED = 16001;
	
	public static final int REGIST_IC_ERROR_UPLOAD_TIMEOUT = 16002;
	
	public static final int REGIST_IC_ERROR_NOT_READ_FINISH = 17001;
	
	public static final int REGIST_IC_ERROR_OTHER_APP = 19999;
	
	// ADD_REPORT 処理のエラーコード
	public static final int ADD_REPORT_ERROR_CANCEL_FAILED = 21001;
	
	/**
	 * Same layout as the REGIST_IC family, with a leading 2 instead of 1.
	 */
	public static final int ADD_REPORT_ERROR_FELICA_NFC_INCOMPATIBLE = 22001;
	
	public static final int ADD_REPORT_ERROR_FELICA_NFC_INVALID = 22002;
	
	public static final int ADD_REPORT_ERROR_FELICA_INVALID_NFC_INCOMPATIBLE = 22003;
	
	public static final int ADD_REPORT_ERROR_FELICA_INCOMPATIBLE_NFC_INVALID = 22004;
	
	public static final int ADD_REPORT_ERROR_START_READ_FAILED = 23001;
	
	public static final int ADD_REPORT_ERROR_NFC_TIMEOUT = 23002;
	
	public static final int ADD_REPORT_ERROR_READ_FAILED = 24001;
	
	public static final int ADD_REPORT_ERROR_START_SESSION_FAILED = 25001;
	
	public static final int ADD_REPORT_ERROR_START_SESSION_TIMEOUT = 25002;
	
	public static final int ADD_REPORT_ERROR_UPLOAD_FAILED = 26001;
	
	public static final int ADD_REPORT_ERROR_UPLOAD_TIMEOUT = 26002;
	
	public static final int ADD_REPORT_ERROR_NOT_READ_FINISH = 27001;
	
	public static final int ADD_REPORT_ERROR_OTHER_APP = 29999;
	
	/** デバッグログ出力文字列 */
	private String className = IcTagReader.class.getSimpleName();
	
	/** Activity(Context利用) */
  private Activity activity;

  /** 読み取りListener */
  ICardListener listener;
  
  /** 読み取り制御用のHandler */
  Handler handler;

  /** IC紐付アドレス */
  private String setIcUrl = "";
  /** IC読み取りアドレス */
  private String readIcUrl = "";
  /** サーバ接続用秘密鍵 */
  private String serverSecretKey = "";

  /**
   * FeliCa/NFCの接続段階（0:未接続 1:FeliCa 2:NFC）
   */
  private int connectStage;

  /**
   * コンストラクタ。タグを読み取るActivity、読み取りの成否を受け取るリスナを渡す
   * @param activity
   * @param l
   */
  public IcTagReader(Activity activity, ICardListener l) {
	  
    // The byte argument only selects the private overload, and its value is never read.
    this(activity, l, (byte) 0);
  }

  /**
   * Throws IllegalArgumentException when activity is null. The listener is stored as given.
   */
  private IcTagReader(Activity activity, ICardListener l, byte i) {
	  
    Utility.debugOut("IcTagReader", "コンストラクタ [IN]");
    if (activity == null) {
      throw new IllegalArgumentException("Activity is NULL");
    }
    
    status = STATUS_WAIT;
    this.readDone = false;
    this.requestDone = false;
    this.activity = activity;
    this.listener = l;
    // new Handler() binds to the Looper of the constructing thread, so that thread must have one,
    // and every posted runnable runs there.
    this.handler = new Handler();
    this.connectStage = 0;
    this.felicaAvailable = false;
    this.felicaUsable = false;
    this.nfcAvailable = false;
    this.nfcUsable = false;
    this.setIcResponse = null;
    this.readIcResponse = null;
    this.tagData = null;
    // One request object is reused for the life of this instance. Each Start overload overwrites
    // only the fields it sets, so fields set by an earlier call stay in place.
    this.requestData = new IcRequestData();
    this.resultCode = -1;
    this.tagFound = false;
    this.retryRequest = false;
    this.cancelPending = false;
    // Results start as empty objects, so the getReadResult getters never return null, even before
    // any server reply.
    this.setIcResult = new ICReadResultSetICCard();
    this.readIcResult = new ICReadResultICReadCard();
    
    // An empty domain selects ServerConfig.serverUrls[serverIndex] as the default host.
    setServerUri("");
    Utility.debugOut("IcTagReader", "コンストラクタ [OUT]");
  }

  ITagReader mTagReader;
 
  /**
   * These two values are the ones stored in connectStage; 0 means no reader has been opened.
   */
  private static final int FELICA_CONNECT_RUN = 1;
  private static final int NFC_CONNECT_RUN = 2;

  /**
   * Kept so that CancelReadProcess can cancel the running server task.
   */
  AsyncTask readTask = null;

  /**
   * Static, so the flag is shared by every instance. While it is true, ReturnReaderStatus drops
   * notices. StartReadProcess clears it, and CancelReadProcess and SetCancel set it.
   */
  public static boolean cancelFlag = false;

  /**
   * ICキャンセル処理を行う。
   */
  public int Cancel() {
	  
    Utility.debugOut(className + "#Cancel", "[IN]");

    // An outside call in an idle state (WAIT or RESULT) only reports FINISH_NFC_INITIALIZATION and
    // returns 1. When onRequested has set cancelPending, the flag is cleared first, and an idle
    // state reports error 1001 instead.
    if(!cancelPending){
      // 何もしていない場合は、そのまま終了。
      if (status == STATUS_RESULT || status == STATUS_WAIT) {
      	Utility.debugOut("IcTagReader#Cancel(status="+status+")", " [OUT1]");
      	ReturnReaderStatus(ICardListener.FINISH_NFC_INITIALIZATION);
        return 1;
      }

    } else {
    	// キャンセル実行状態を解除
      cancelPending = false;
      // 何もしていない場合は、そのまま終了。
      if (status == STATUS_RESULT || status == STATUS_WAIT) {
      	Utility.debugOut("IcTagReader", "Cancel [OUT2]");
      	ReturnError(1001);
        return 1;
      }
    }
    
    // キャンセル処理実行
    int ret = 0;
    // The value returned by close decides below whether the reader state is reset.
    if (mTagReader != null) {
    	Utility.debugOut(className + "#Cancel", "close");
      ret = mTagReader.close();
    }

    if (this.tagFound) {
    	tagFound = false;
    }
    
    if (timer != null){
    	timer.cancel();
    }
    
    Utility.debugOut(className + "#Cancel", "close ret = " + ret);

    // クローズ成功時は状態を初期化
    if (ret == 0) {
      // Only a close that returns 0 resets the reader. Dropping the reader, returning connectStage
      // to 0 and setting status to RESULT lets the next Request start again from FeliCa.
      mTagReader = null;
      connectStage = 0;
      status = STATUS_RESULT;
    } else {
    	// On any other nonzero result the reader is kept, and only 9999 is also reported as an
    	// error.
    	if (ret == 9999) {
    		ReturnError(9999);
    	}
    }
    Utility.debugOut(className + "#Cancel", "[OUT]");
    
    // Reached whether or not close succeeded, so the caller always gets the finished notice.
    ReturnReaderStatus(ICardListener.FINISH_NFC_INITIALIZATION);
    return ret;
  }

  /**
   * Set true once Read schedules the timeout and cleared by onTagFind.
   */
  boolean timerPending = false;

  private IcTimeoutTask timeoutTask = null;

  Timer timer = null;

  /**
   * Transitions shown here: WAIT when constructed, REQUEST in Request, READ in onRequested,
   * READING in Read, and RESULT after Cancel closes the reader successfully.
   */
  private static final int STATUS_WAIT = 0, STATUS_REQUEST = 1, STATUS_READ = 2, STATUS_READING = 3, STATUS_SVR = 4, STATUS_RESULT = 5;

  /**
   * Values are in milliseconds. StartReadProcess clamps the timeout to the 1000 to 60000 range, so
   * 10000 applies only until the first Start call.
   */
  private int defaultTimeout = 10000;
  private int minTimeout = 1000;	// 最短1秒
  private int maxTimeout = 60000; // 最長60秒
  private int timeout = defaultTimeout;

  private int status;

  /**
   * 0 until a Start method sets PROCESS_SET_ICCARD or PROCESS_IC_READ.
   */
  int processType = 0;

  private static final int PROCESS_SET_ICCARD = 1;

  private static final int PROCESS_IC_READ = 2;

  /**
   * Raw reply strings, reset to null before each server task is started.
   */
  String setIcResponse;
  String readIcResponse;
  
  /** SvrSetIC    結果  */
  ICReadResultSetICCard setIcResult;
  /** SvrICRead   結果  */
  protected ICReadResultICReadCard readIcResult;
  
  private IcRequestData requestData;
  IcTagData tagData;

  /**
   * A new handler is created on every server call.
   */
  private HttpRequestHandler server;

  /**
   * FeliCaへの接続を要求し、FeliCaが使えない場合はNFCへの接続を要求する。
   */
  public void Request() {
	  
    Utility.debugOut(className + "#Request", "[IN]");
    // A normal call is allowed only when idle. A retry from onRequested may also run in REQUEST,
    // because a failed close in Cancel leaves status at REQUEST.
    if (!retryRequest) {
      if (status == STATUS_WAIT || status == STATUS_RESULT) {
        // 解放状態ならば処理継続
      } else {
      	Utility.debugOut(className + "#Request", "対応以外の状態にリクエスト不可1");
        return;
      }
    } else {
      // The retry flag is consumed, so it covers this one call only.
      retryRequest = false;
      if (status == STATUS_WAIT || status == STATUS_RESULT || status == STATUS_REQUEST) {
        // 解放状態、又はリクエスト状態（リクエスト再処理）ならば処理継続
      } else {
      	Utility.debugOut(className + "#Request", "対応以外の状態にリクエスト不可2");
        return;
      }
    }
    status = STATUS_REQUEST;

    // Clearing both flags makes getReadResult and getReqResult return -1 until this round
    // completes.
    this.readDone = false;
    this.requestDone = false;
    int ret = 0;
    // 開く処理
    if (connectStage == 0) {
    	Utility.debugOut("IcTagReader", "Request Felica試行：サポートかは　Felica.activateFelicaによって判断");
    	// An existing reader is reused; only a null reference gets a new FeliCa reader.
    	if (mTagReader == null) {
    		mTagReader = new FelicaTagReader(activity, this);
    	}
    	connectStage = FELICA_CONNECT_RUN;
    	ret = mTagReader.open();
    	// FeliCaサービス接続失敗すると、すぐリクエスト返す
    	if (ret == 1){
    		Utility.debugOut("IcTagReader", "Request Felica試行：FeliCaサービス接続失敗すると、すぐリクエスト返す");
    		onRequested();
    	}
    	Utility.debugOut(className + "#Request", "FeliCaサービス接続済み？");
    	return;
    } else if (connectStage == FELICA_CONNECT_RUN) {
      // This branch is reached during the NFC retry. onRequested cleared mTagReader just before,
      // so a new NFC reader is built and opened. If FeliCa is usable, nothing is opened.
      if (felicaUsable == false) {
      	Utility.debugOut(className, "#Request NFC　開始処理");
        if (mTagReader == null) {
        	mTagReader = new NfcTagReader(activity, this);
        }
        Utility.debugOut(className, "#Request mRequestFlag = FLAG_NFC_REQUEST;");
        connectStage = NFC_CONNECT_RUN;
        ret = mTagReader.open();
        Utility.debugOut(className + "#Request", "NFC接続結果 = " + ret);
      }
    }
    Utility.debugOut(className + "#Request", "[OUT]");
  }

  /**
   * Set by the server task through SetReadDone and cleared by each Request.
   */
  boolean readDone;
  private boolean requestDone;
  /**
   * FeliCaまたはNFCの検知を開始し、タイムアウトのタイマーを設定する。<br>
   * @return int
   * 　常に0
   */
  public int Read() {
	 
  	Utility.debugOut("IcTagReader", "Read [IN]");
    // Preconditions are checked in order: status READ or SVR, a reader stage has been opened,
    // FeliCa or NFC is usable, and no tag is locked. Each failure reports 3001 and returns 0.
    if (status != STATUS_READ && status != STATUS_SVR) {
    	Utility.debugOut("IcTagReader", "Read ステータスエラー");
    	Utility.debugOut("IcTagReader", "Read [OUT1]");
      ReturnError(3001);
      return 0;
    }
    if (connectStage == 0) {
    	Utility.debugOut("IcTagReader", "Read Request前に呼び出されたため失敗");
    	Utility.debugOut("IcTagReader", "Read [OUT2]");
      ReturnError(3001);
      return 0;
    }
    if ((felicaUsable == false) && (nfcUsable == false)) {
    	Utility.debugOut("IcTagReader", "Read FeliCa.NFC両方無効のため失敗");
    	Utility.debugOut("IcTagReader", "Read [OUT3]");
      ReturnError(3001);
      return 0;
    }
    if (tagFound) {
    	Utility.debugOut("IcTagReader", "Read 読み取り中（ロック）のため失敗");
    	Utility.debugOut("IcTagReader", "Read [OUT4]");
      ReturnError(3001);
      return 0;
    }
    // Resetting the result code keeps a code from the previous round from being reported as this
    // round's result.
    resultCode = -1;
    Utility.debugOut("IcTagReader.Read()", "FeliCaあるいはNFCの検知開始");
    if (mTagReader != null) {
      // The Timer is created before startRead so that the failure path can discard it. The timeout
      // is scheduled only after detection starts; for example, StartReadProcess(500) schedules
      // 1000 ms.
      timeoutTask = new IcTimeoutTask(this);
      timer = new Timer();
      try {
      	mTagReader.startRead();
      } catch(Exception ex) {
      	timer.cancel();
      	ReturnError(9999);
      	return 0;
      }
      timerPending = true;
      timer.schedule(timeoutTask, timeout);
    }
    Utility.debugOut("IcTagReader", "Read [OUT5]");
    // Status advances to READING when the checks pass, which makes a second Read fail the status
    // check.
    status = STATUS_READING;
  	return 0;
  }
  
  /**
   * IC読み取り処理を中断する。
   */
  public void CancelICReadProcess() {
	  
    this.CancelReadProcess();
  }

  /**
   * 読み取り処理を中断する。
   */
  public void CancelReadProcess() {
  	
  	// The shared flag is raised first, so no status notices are posted until StartReadProcess
  	// clears it. Unlike Cancel, this method leaves status, connectStage and the reader reference
  	// unchanged.
  	cancelFlag = true;
    if (mTagReader != null) {
    	mTagReader.close();
    }

    if (this.tagFound) {
    	tagFound = false;
    }

    if (timer != null){
    	timer.cancel();
    }

    if (readTask != null) {
    	// cancel(true) asks AsyncTask to interrupt the task's thread if the task is running.
    	readTask.cancel(true);
    }
    TagReadThread.interrupted();
  }

  /**
   * IC紐付け処理を中断する。
   */
  public void CancelSetICReadProcess() {
	  
    this.CancelReadProcess();
  }

	/**
	 * -1 while pending, 0 on an R0000 reply, 2 on a rejected or unparsable reply, and 3 when no
	 * reply string came back.
	 */
	int resultCode;

	/**
	 * Set by onTagFind. It blocks Read until Cancel or CancelReadProcess clears it.
	 */
	boolean tagFound;

	/**
	 * Both flags are set only by onRequested for the FeliCa-to-NFC fallback, and each is consumed
	 * by its next reader.
	 */
	private boolean retryRequest;

	private boolean cancelPending;

  /**
   * タグ読み取り後、IC紐付けのサーバ通信を開始する。
   */
  void onReadedSetIc() {
  	Utility.debugOut("IcTagReader", "onReadedSetIc [IN]");
  	ReturnReaderStatus(ICardListener.READING);
  	this.setIcResponse = null;
  	// The tag data is fetched before the reader is closed, then the linking request goes to
  	// SetIcTask, which is stored so that it can be cancelled.
  	this.tagData = mTagReader.getTagData();
  	mTagReader.close();
  	readTask = new SetIcTask(this).execute();
  	Utility.debugOut("IcTagReader", "onReadedSetIc [OUT]");
  }

  /**
   * タグ読み取り後、IC読み取りのサーバ通信を開始する。
   */
  void onReadedIcRead() {
  	Utility.debugOut("IcTagReader", "onReadedIcRead [IN]");
  	ReturnReaderStatus(ICardListener.READING);
  	this.readIcResponse = null;
  	// Same order as onReadedSetIc, but the read request goes to IcReadTask.
  	this.tagData = mTagReader.getTagData();
  	mTagReader.close();
  	readTask = new IcReadTask(this).execute();
  	Utility.debugOut("IcTagReader", "onReadedIcRead [OUT]");
  }

  /**
   * Callback関数。読み取り状態の通知をHandler経由で行う。<br>
   */
  @Override
  public void onCallBack() {
  	Utility.debugOut("IcTagReader", "onCallBack [IN]");
  	
  	// Posting moves the status work onto the Handler's thread, whichever thread the reader calls
  	// back on.
  	handler.post(new IcReaderStatusRunnable(this));
  	
  	Utility.debugOut("IcTagReader", "onCallBack [OUT]");
  }

	/**
	 * 接続要求完了時の処理
	 */
  @Override
	public void onRequested() {
  	Utility.debugOut("IcTagReader", "onRequested [IN]");
  	
  	// FeliCa state is taken only during the FeliCa stage. ServerConfig.felicaDisabled[0] forces
  	// the NFC path even when FeliCa works.
  	if (mTagReader != null && connectStage == FELICA_CONNECT_RUN) {
  		this.felicaAvailable = mTagReader.isReady();
  		this.felicaUsable = mTagReader.isReading();
  		
  		if (ServerConfig.felicaDisabled[0]) {
  			felicaUsable = false;
  		}
  	}
    
	  // FeliCa失敗の場合にNFC待ち受け処理開始
  	Utility.debugOut("Felica","FeliCa失敗の場合にNFC待ち受け処理開始");
	  if (connectStage == FELICA_CONNECT_RUN && felicaUsable == false) {
	    // Fallback trace: cancelPending makes Cancel close the FeliCa reader. Clearing mTagReader
	    // and setting connectStage back to 1 with retryRequest steers Request into its NFC branch.
	    cancelPending = true;
	    Cancel();
	    mTagReader = null;
	    connectStage = FELICA_CONNECT_RUN;
	    retryRequest = true;
	    Request();
	    // NFC state is read right after Request returns, from the reader that Request just opened.
	    if (mTagReader != null && connectStage == NFC_CONNECT_RUN) { // NFC接続中の場合
		    Utility.debugOut("NFC", "NFC 状態取得");
		    nfcAvailable = mTagReader.isReady();
		    nfcUsable = mTagReader.isReading();
		  }
	  }
	  
    // Setting READ and requestDone first lets getReqResult answer and lets Read pass its status
    // check.
    status = STATUS_READ;
    requestDone = true;
    // 0, 5 and 6 mean a usable reader, so reading starts. Codes 1 to 4 become errors 2001 to 2004,
    // for example getReqResult 3 reports 2003.
    switch (getReqResult()) {
    case 0:
    case 5:
    case 6:
      Read();
      break;
    case 1:
    	ReturnError(2001);
      break;
    case 2:
    	ReturnError(2002);
      break;
    case 3:
    	ReturnError(2003);
      break;
    	case 4:
    		ReturnError(2004);
    		break;
	    default:
	    	ReturnError(9999);
	    	break;
    }
  	Utility.debugOut("IcTagReader", "onRequested [OUT]");
	}

	/**
	 * タグを検知したときに呼ばれる。
	 */
	@Override
	public void onTagFind() {
		// tagFound locks out further Read calls; clearing timerPending marks the timeout as no
		// longer awaited.
		this.tagFound = true;
		this.timerPending = false;
		// タグ検知時に読み取り開始を通知する。
    ReturnReaderStatus(ICardListener.START_READING);
	}

  /**
   * 読み取りを閉じ、呼び出し元にエラーコードを返す<br>
   * <br>
   * @param errorCode 
   * 	呼び出し元に返すエラーコード
   */
  public void ReturnError(int errorCode) {
  	
  	Utility.debugOut("IcTagReader", "ReturnError(ErrorCode="+errorCode+")");
    // Unlike ReturnReaderStatus, errors are posted even while cancelFlag is set.
    if (mTagReader != null) {
    	mTagReader.close();
    }
    
    handler.post(new IcInvalidResultRunnable(this, errorCode));
  }

  /**
   * 呼び出し元に処理状態を返す
   * @param readerStatus 処理状態
   */
  public void ReturnReaderStatus(int readerStatus) {
  	// キャンセルフラグが立っている場合は、呼び出し元へ処理状態を返さない。
  	if (!cancelFlag){
  		handler.post(new IcStatusRunnable(this, readerStatus));
  	}
  }

  /**
   * Only readKey and modeFlag are written; any card, store or terminal fields from earlier calls
   * remain in requestData.
   */
  public void StartICReadProcess(String readKey, int timeout) {
    processType = PROCESS_IC_READ;
    requestData.readKey = readKey;
    requestData.modeFlag = "0";
    this.StartReadProcess(timeout);
  }
  
  public void StartICReadProcess(String suicaNo, String otherNo, int timeout) {
  }
  
  public void StartICReadProcess(String cardId, String storeCode, String terminalCode, int timeout) {
    processType = PROCESS_IC_READ;
    requestData.cardId = cardId;
    requestData.storeCode = storeCode;
    requestData.terminalCode = terminalCode;
    requestData.modeFlag = "0";
    this.StartReadProcess(timeout);
  }

  /**
   * タイムアウトを指定して読み取り処理を開始する
   * @param timeout
   */
  public void StartReadProcess(int timeout) {
  	Utility.debugOut(className + "#StartReadProcess", "[IN]");
  	
  	// タイムアウト値の整理
  	if (timeout > maxTimeout) {
  		// Clamp examples: 120000 becomes 60000 and 0 becomes 1000.
  		timeout = maxTimeout;
  	}
  	if (timeout < minTimeout) {
  		timeout = minTimeout;
  	}
    this.timeout = timeout;

    // 問答無用でキャンセル処理を呼び出す。
    cancelFlag = false;
    try {
    // Cancel always runs first to close any reader from an earlier round. When idle, it only
    // reports FINISH_NFC_INITIALIZATION. Any exception from Cancel or Request closes the reader
    // and reports 9999.
    Cancel();
	Request();
    } catch (Exception e) {
    if (mTagReader != null) {
    	Utility.debugOut(className + "#StartReadProcess", "mTagReader.close()");
      int ret = mTagReader.close();
      Utility.debugOut(className + "#StartReadProcess", "mTagReader.close() ret = " + ret);
    }
    Utility.debugOut(className + "#StartReadProcess", "例外発生");
    ReturnError(9999);
    }
    Utility.debugOut(className + "#StartReadProcess", "[OUT]");
  }

  /**
   * Writes readKey and ticketValue; other request fields keep their earlier values.
   */
  public void StartSetICReadProcess(String readKey, String ticketValue, int timeout) {
    Utility.debugOut(className, "#StartSetICReadProcess [IN]");
    processType = PROCESS_SET_ICCARD;
    requestData.readKey = readKey;
    requestData.ticketValue = ticketValue;
    requestData.modeFlag = "0";
    StartReadProcess(timeout);
    Utility.debugOut(className, "#StartSetICReadProcess [OUT]");
  }

  public void StartSetICReadProcess(String cardId, String storeCode, String terminalCode,
      String entryTime, String exitTime, String gateCode, String memberNumber,
      String branchNumber, int timeout) {
    // Delegates with deviceName and lineCode set to null.
    StartSetICReadProcess(cardId, storeCode, terminalCode, entryTime, exitTime, gateCode,
        null, null, memberNumber, branchNumber, timeout);
  }

  public void StartSetICReadProcess(String cardId, String storeCode, String terminalCode, String entryTime, String exitTime,
      	String gateCode, String deviceName, String lineCode, String memberNumber, String branchNumber,
      	int timeout) {
  	// Every request field is written here, including nulls, so no value from an earlier request
  	// remains.
  	processType = PROCESS_SET_ICCARD;
  	requestData.cardId = cardId;
  	requestData.storeCode = storeCode;
  	requestData.terminalCode = terminalCode;
  	requestData.entryTime = entryTime;
  	requestData.exitTime = exitTime;
  	requestData.gateCode = gateCode;
  	requestData.deviceName = deviceName;
  	requestData.lineCode = lineCode;
  	requestData.memberNumber = memberNumber;
  	requestData.branchNumber = branchNumber;
  	requestData.modeFlag = "0";
  	StartReadProcess(timeout);
  }

  /**
   * IC読み取りデータをサーバへ送信し、結果を保持する。<br>
   */
  public void SvrCommICRead() {
    Utility.debugOut("IcTagReader.SvrCommICRead", "[IN]");
    // Sends FINISH_READING before the network call, unless cancelFlag is set.
    this.ReturnReaderStatus(ICardListener.FINISH_READING);

    try {
    		Utility.debugOut("IcTagReader", "IcReadSvr [IN]");
    		
    		// サーバーとの通信
        this.server = new HttpRequestHandler(activity);
        if (this.server != null) {
      	  // Utility builds the JSON from the stored request fields, the tag data and
      	  // serverSecretKey, and the reply is posted to readIcUrl.
      	  JSONObject jsonData = Utility.toIcReadData(requestData, this.tagData, serverSecretKey);
      	  Utility.debugOut("IcTagReader", "IcReadSvr.IcReadData");
      	  Utility.debugOut("IcTagReader", jsonData.toString());
      	  this.server.setUrl(readIcUrl);	// APIのアドレスをセット
            	Utility.debugOut("IcTagReader", "CP_SERVER_ICREAD_ADDRESS = " + readIcUrl);
            	this.readIcResponse = this.server.sendPost(jsonData, false);
        } else {
      	  this.readIcResponse = null;
        }
      	Utility.debugOut("IcTagReader", "IcReadSvr [OUT]");
    	} catch (NoHttpResponseException e) {
    		// Trace: a NoHttpResponseException sets 2 here, but the null reply then sets 3 below,
    		// so 3 is the final code.
    		this.resultCode = 2;
    		this.readIcResponse = null;
    		Utility.debugOut("IcTagReader.SessionSvr", "NoHttpResponseException:" + e.getLocalizedMessage());
    	}
    	
    	if (readIcResponse == null) {
    		this.resultCode = 3;
      	Utility.debugOut("IcTagReader.SvrCommICRead", "[OUT1]");
    	} else {
    		Utility.debugOut("IcTagReader.SvrCommICRead", readIcResponse);
    		// When the list or its first entry is null, resultCode is 2 and readIcResult keeps
    		// whatever an earlier call left in it.
    		ArrayList<String> array = Utility.getElementsValueICRead(readIcResponse);
      	if (array == null) {
      		this.resultCode = 2;
        	Utility.debugOut("IcTagReader.SvrCommICRead", "[OUT2]");
      	}else {
        		String rspreply = array.get(0);
        		if (rspreply == null) {
          		this.resultCode = 2;
            	Utility.debugOut("IcTagReader.SvrCommICRead", "[OUT3]");
        		} else {
        			// Any status other than R0000 still builds the result, so the caller can read
        			// the server's status and message.
        			if (!rspreply.equals("R0000")) {
    		      	this.resultCode = 2;
    	        	Utility.debugOut("IcTagReader.SvrCommICRead", "[OUT4]");
        			} else {
        				this.resultCode = 0;
        			}
        		
          	// Entries 0 to 5 are status, message, upload count, duplicate count, card face and
          	// balance. A balance of "1500" becomes 1500, "" becomes 0, and non-numeric or null
          	// text becomes -1.
          	this.readIcResult = new ICReadResultICReadCard(array.get(0), array.get(1), array.get(2), array.get(3), array.get(4), array.get(5));
          	Utility.debugOut("IcTagReader.SvrCommICRead", "[OUT]");
        		}
      	}
    	}
  }

  public void SvrCommSetIC() {
  	Utility.debugOut("IcTagReader.SvrCommSetIC", "[IN]");
    // The linking path follows the same steps and result codes as SvrCommICRead, but uses setIcUrl
    // and a two-value reply.
    this.ReturnReaderStatus(ICardListener.FINISH_READING);
    
    try {
	  	Utility.debugOut("IcTagReader.SetIcSvr", "[IN]");
	  	
	  	// サーバーとの通信
	    this.server = new HttpRequestHandler(activity);
	    if (this.server != null) {
	  	  // Built from the same request fields, tag data and key, but by Utility.toSetIcData.
	  	  JSONObject jsonData = Utility.toSetIcData(requestData, this.tagData, serverSecretKey);
	  	  this.server.setUrl(setIcUrl);	// APIのアドレスをセット
	        	this.setIcResponse = this.server.sendPost(jsonData, false);
	    } else {
	  	  this.setIcResponse = null;
	    }
	  	Utility.debugOut("IcTagReader.SetIcSvr", "[OUT]");
  	} catch (NoHttpResponseException e) {
  		this.resultCode = 2;
  		this.setIcResponse = null;
		  Utility.debugOut("IcTagReader.SessionSvr", "NoHttpResponseException:" + e.getLocalizedMessage());
  	}
  	
  	if (setIcResponse == null) {
  		this.resultCode = 3;
  		Utility.debugOut("IcTagReader.SvrCommSetIC", "[OUT]");
  	} else {
    	ArrayList<String> array = Utility.getElementsValueSetIC(setIcResponse);
    	if (array == null) {
    		this.resultCode = 2;
    		Utility.debugOut("IcTagReader.SvrCommSetIC", "[OUT]");
    	}else {
      		String rspreply = array.get(0);
      		if (rspreply == null) {
        		this.resultCode = 2;
        		Utility.debugOut("IcTagReader.SvrCommSetIC", "[OUT]");
      		} else {
      			if (!rspreply.equals("R0000")) {
  		      	this.resultCode = 2;
  		      	Utility.debugOut("IcTagReader.SvrCommSetIC", "[OUT]");
      			} else {
      				this.resultCode = 0;
      			}
      		
        	// Only entries 0 and 1 (status and message) are kept; setIcResult is not replaced when
        	// parsing fails.
        	this.setIcResult = new ICReadResultSetICCard(array.get(0), array.get(1));
      		}
    	}
  	}
  }
  

  /** 
   *	IC登録読み取りServerドメイン用 
   */
  public boolean changeCPServerDomain(String domain) {
    boolean result = false;
    
    // A domain is accepted only if it is 3 to 65 letters, digits, colons, dots, underscores or
    // hyphens, and is also an entry in ServerConfig.serverUrls.
    if ((domain.matches("[a-zA-Z0-9:._-]{3,65}")) && (Arrays.asList(ServerConfig.serverUrls).contains(domain))) {
        setServerUri(domain);
        result = true;
    }
    return result;
  }
  
  /**
   * IC登録読み取りServer秘密鍵
   * 
   * @param secretKey		秘密鍵
   * @return true:成功 false:失敗
   */
  public boolean changeCPServerSecretKey(String secretKey) {
  	boolean result = false;
  	// Accepts 8 to 64 ASCII letters or digits. On false, the previous key stays in place.
  	if ((secretKey.matches("[a-zA-Z0-9]{8,64}"))) {
  		this.serverSecretKey = secretKey;
  		result = true;
  	}
    return result;
  }
  
  /**
   * Set from the FeliCa reader's isReady during the FeliCa stage.
   */
  private boolean felicaAvailable;

  /**
   * サーバ通信タスクの終了時に呼ばれる。trueで読み取り完了とし、getReadResultが結果コードを返す。
   */
  void SetReadDone(boolean done) {
  	// Until this is called with true, getReadResult keeps returning -1.
  	this.readDone = done;
  }

  /**
   * キャンセルフラグ（全インスタンス共通）を設定する。
   */
  void SetCancel(boolean cancel) {
  	cancelFlag = cancel;
  }

  /**
   * 読み取り処理の結果コードを返す。<br>
   * 
   * @return 読み取り未完了の場合は-1、それ以外は結果コード<br>
   * 
   */
  public int getReadResult() {
  	// For example, readDone true with resultCode 3 returns 3, while readDone false returns -1
  	// whatever the code is.
  	if (!readDone) {
    	return -1;
  	} else {
  		return resultCode;
  	}
  }

  /**
   * ICカード登録処理による読み取り結果取得を取得する。
   * 
   * @return ICReadResultSetICCard	戻り値のクラス
   */
  public ICReadResultSetICCard getReadResultSetICCard () {
  	
  	return setIcResult;
  }
  
  /**
   * ICカード読み取り処理による読み取り結果取得を取得する。
   * 
   * @return ICReadResultICReadCard	戻り値のクラス
   */
  public ICReadResultICReadCard getReadResultICReadCard () {
  	
  	return readIcResult;
  }
  
  /**
   * felicaUsable comes from isReading; the NFC pair comes from the NFC reader's isReady and
   * isReading.
   */
  private boolean felicaUsable;
  private boolean nfcAvailable;
  private boolean nfcUsable;

  /**
   * FeliCa/NFCの状態からリクエストの結果を返す。<br>
   * 
   * @return -1:リクエスト未完了 0:FeliCa利用可 5,6:NFC利用可 1〜4:利用不可<br>
   */
  public int getReqResult() {
  	if (!requestDone) {
  		return -1;
  	}

  	// Usable FeliCa wins. Otherwise the FeliCa presence flag picks the 2/3/5 or 1/4/6 group, and
  	// NFC state picks within it. For example, FeliCa present but unusable with usable NFC returns
  	// 5.
  	if (felicaUsable) {
  		return 0;
  	} else if (felicaAvailable) {
  		if (nfcUsable) {
  			return 5;
  		} else if (nfcAvailable) {
  			return 2;
  		} else {
  			return 3;
  		}
  	} else {
  		if (nfcUsable) {
  			return 6;
  		} else if (nfcAvailable) {
  			return 4;
  		} else {
  			return 1;
  		}
  	}
  }
  
  /**
   * サーバアドレスの変更
   * 
   * @param domain 接続先ドメイン名（空文字の場合は既定のドメイン）
   */
  public void setServerUri(String domain) {
  	Utility.debugOut("IcTagReader", "setServerUri [IN]");
  	
  	setIcUrl = "https://";
  	readIcUrl = "https://";
  	if (!domain.isEmpty()) {
  		setIcUrl += domain;
  		readIcUrl += domain;
  	} else {
  		setIcUrl += ServerConfig.serverUrls[ServerConfig.serverIndex];
  		readIcUrl += ServerConfig.serverUrls[ServerConfig.serverIndex];
  	}
  	setIcUrl += ServerConfig.setIcPaths[0];
  	readIcUrl += ServerConfig.readIcPaths[0];
  	
  	Utility.debugOut("IcTagReader", "IC紐付URL： " + setIcUrl);
  	Utility.debugOut("IcTagReader", "IC登録URL： " + readIcUrl);
    
    Utility.debugOut("IcTagReader", "setServerUri [OUT]");
  }
}
