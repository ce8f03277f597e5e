/*
 * Sends a JSON object by HTTPS POST to a URL held in a static field and returns the response body
 * as one string. setUrl must be called before sendPost, and the URL is shared by every instance.
 * sendPost gets its connection from openPostConnection, which sets the timeouts, the POST method
 * and a TLS socket factory. It then writes the JSON and reads the reply line by line.
 */
package com.bellator.android.libtramaneictag;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NoHttpResponseException;
import org.json.JSONObject;

/**
 * HTTPのリクエスト・受信・ハンドリングを担当するクラス.
 *
 *
 */
public final class HttpRequestHandler {

	/** 送信先URL. */
	private static String url;

	/**
	 *Constructor.
	 *
	 * @param ctx
	 *            コンテキスト
	 */
	public HttpRequestHandler(final Context ctx) {
		new CustomHttpClient(ctx);
	}

	/**
	 * HTTP接続情報の作成.
	 *
	 * @return 作成したHTTP接続情報
	 */
	private static HttpURLConnection openPostConnection(final URL url) {
		Utility.debugOut("HttpRequestHandler.getHttpPostURLConnection",
				"[IN]");

		HttpsURLConnection connection = null;
		try {

			// The cast makes a non-HTTPS URL throw here; the catch then returns null, as it does
			// for any other setup failure.
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// タイムアウト待ち時間：3秒
			connection.setConnectTimeout(3000);
			// データ取得のタイムアウト待ち時間：10秒
			connection.setReadTimeout(10000);

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");

			//
			// 証明書認証
			//
			TrustManagerFactory trustFactory = TrustManagerFactory
					.getInstance("X509");

			// A null KeyStore makes the factory use the platform's default trusted certificates,
			// so servers are checked against the system store.
			trustFactory.init((KeyStore) null);

			SSLContext sslCon = SSLContext.getInstance("TLS");
			sslCon.init(null, trustFactory.getTrustManagers(), null);

			connection.setSSLSocketFactory(sslCon.getSocketFactory());

		} catch (Exception e) {
			Utility.errorOut("IcTagReader",
					"HttpRequestHandler.getHttpPostURLConnection"
							+ "\n"
							+ e.getLocalizedMessage());
			return null;
		}

		Utility.debugOut(
				"HttpRequestHandler.getHttpPostURLConnection",
				"[OUT]");

		return connection;
	}

	/**
	 * HTTP接続先URLの設定.
	 *
	 * @param setUrl
	 *            接続先のURL
	 */
	public static void setUrl(String setUrl) {
		Utility.debugOut("HttpRequestHandler.setUrl", "[IN]");

		url = setUrl;

		Utility.debugOut(
				"HttpRequestHandler.setUrl", "[OUT]");
	}

	/**
	 * HTTP送信.
	 *
	 *
	 * @return 受信した応答文字列（失敗時はnull）
	 */
	public final String sendPost(final JSONObject data, boolean isCheckSSL)
			throws NoHttpResponseException {
		Utility.debugOut("HttpRequestHandler.sendHttpPostForString", "[IN]");
		// Starts with a line break that, like every other one, is stripped before returning.
		StringBuilder resultMsg = new StringBuilder("\n");
		String strResultMsg;
		if(!data.toString().isEmpty()){
			try {
				InputStream is = null;

				Utility.infoOut("HttpRequestHandler.sendHttpPostForString", data.toString());

				// 接続生成
				URL url = new URL(HttpRequestHandler.url);
				URLConnection connection = openPostConnection(url);
				if(connection == null){
					return null;
				}
				// Replaces the form-encoded Content-Type set in openPostConnection, since the body
				// is JSON.
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

				// HTTP通信
				connection.connect();
				// HTTP送信
				PrintWriter writer = new PrintWriter(
						connection.getOutputStream());
				writer.write(data.toString());
				writer.flush();
				writer.close();

				is = connection.getInputStream();
				String line = "";
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				while ((line = reader.readLine()) != null) {
					resultMsg.append(line);
					resultMsg.append("\n");
				}

				// 送信後のHTTP情報クローズ
				strResultMsg = resultMsg.toString().replace("\n", "");

				reader.close();
				is.close();

			} catch (Exception e) {
				// Any failure while connecting, writing or reading yields null rather than an
				// exception.
				strResultMsg = null;
			}

		}
		else {
			strResultMsg = null;
		}
		Utility.debugOut("HttpRequestHandler.sendHttpPostForString", "[OUT]");
		return strResultMsg;
	}

}
