/*
 * Runs one HTTP GET or POST on a background thread and reports the outcome to a ConnectionListener
 * on the thread that created the instance. process stores the URL, method, parameters, identifier
 * and timeout in fields, can show a blocking progress dialog, and starts ConnectionThread. The
 * thread calls openUrl, which builds the query or form body with getHttpParam, follows up to five
 * redirects and reads the body with read. Results reach _handler as Messages; the handler
 * dismisses the dialog and calls the listener with the stored identifier. Since request settings
 * live in fields, an instance holds one request at a time.
 */
package com.jalverel.app.mobile.android.postbox.Network;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.jalverel.app.mobile.android.postbox.Util.Common.CommonConstants;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;

public class HttpConnectionData
{

	private String _method = "GET";
	public static final String GET = "GET";
	public static final String POST = "POST";

	private String _url = null;
	private Map<String, String> _param = null; // 파라미터
	private ProgressDialog progressDialog = null;
	private String _identifier;
	private ConnectionListener _listener;

	private String tag = "HttpConnectionData";
	/**
	 * Used for both the connect and read timeouts, in milliseconds; each process call replaces it.
	 */
	private int timeout = CommonConstants.TIMER;


	//Web Data 처리
	public HttpConnectionData(ConnectionListener listener)
	{
		this._listener = listener;
	}

	private static final int CONNECTION_FAILED = -1;
	private static final int CONNECTION_SUCCESS = 0;

	/**
	 * Handler() binds to the Looper of the thread that constructs this object, so an instance must
	 * be created on a thread with a Looper, usually the main thread, and listener calls run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			try
			{
				switch (msg.what)
				{
					case CONNECTION_FAILED:
					{
						if (_listener != null)
						{
							// ConnectionThread's own failure message always carries null and is
							// skipped; the text posted by openUrl's catch blocks is what reaches
							// connectionFailed, so the listener hears once.
							if (msg.obj != null)
							{
								_listener.connectionFailed((String) msg.obj, _identifier);
							}
						}
						break;
					}
					case CONNECTION_SUCCESS:
					{
						if (_listener != null)
						{
							try
							{
								_listener.connectionSuccess((String) msg.obj, _identifier);
							}
							catch (JSONException e)
							{
							}
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}
			catch (NullPointerException e)
			{
				Log.e(tag, " NullPointerException : " + e.getMessage());
			}
		}
	};

	private class ConnectionThread extends Thread {
		public void run() {
			super.run();
			// openUrl returns null only after one of its catch blocks has already posted a failure
			// message with text.
			String result = openUrl(_url, _method, _param);
			Message msg = new Message();
			msg.what = CONNECTION_SUCCESS;
			if (result != null) {
				msg.what = CONNECTION_SUCCESS;
				msg.obj = result;
				_handler.sendMessage(msg);
			}
			else
			{
				msg.what = CONNECTION_FAILED;
				msg.obj = null;
				_handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Used when process gets a null map, so such a request still sends os=A.
	 */
	private Map<String, String> getBaseMap() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("os", "A");
		return param;
	}

	public void process(final String url
						, final String method
						, final Map<String, String> param
						, final String identifier) {
		process(url, method, param, identifier, CommonConstants.TIMER, false);
	}

	public void process(final String url
			, final String method
			, final Map<String, String> param
			, final String identifier
			, final boolean showProgress) {
		process(url, method, param, identifier, CommonConstants.TIMER, showProgress);
	}

	public void process(final String url
							, final String method
							, final Map<String, String> param
							, final String identifier
							, int timeout
							, final boolean showProgress) {
		this.timeout = timeout;
		// url is a path appended to the API host (the system property postbox.api.host, by default the service host).
		_url = System.getProperty("postbox.api.host", "https://www.parcel-service.example") + url;
		_method = method;
		Map<String, String> map = param;
		// A null map becomes {os=A}; a non-null map is sent as given without os added, and an
		// empty one adds no query string for GET.
		if (param == null)
		{
			map = getBaseMap();
		}
		_identifier = identifier;
		_param = map;

		if (showProgress)
		{
			// The listener is cast to Context for the dialog, so showProgress true needs a
			// listener that is a Context such as an Activity, or a ClassCastException is thrown.
			progressDialog = new ProgressDialog((Context)_listener);
			progressDialog.setMessage("잠시만 기다려주세요.");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		ConnectionThread connThread = new ConnectionThread();
		connThread.start();
	}


	/** 리스폰스 받는곳 **/
	private String openUrl(String url, String method, Map<String, String> param) {
		String result = null;

		String strUrl = url;

		// For GET the parameters go into the query, e.g. {os=A} gives url?os=A; any other method
		// sends them as the POST body below.
		if (method.equals(GET)) {
			if (param.size() > 0) {
				strUrl = strUrl + "?" + getHttpParam(param);
			}
		}

		HttpURLConnection conn = null;

		try {
			try {
				URL requestUrl = new URL(strUrl);
				conn = (HttpURLConnection) requestUrl.openConnection();
				// This accepts only the service host name, and only when its certificate matches that
				// name. It is set on this connection alone; others, redirect targets included, keep the
				// default check.
				HostnameVerifier hostnameVerifier = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return (hostname.equalsIgnoreCase("www.parcel-service.example"))
								? HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
								: false;
					}
				};
				if (conn instanceof HttpsURLConnection) {
					((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
				}

				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);

				if (!method.equals(GET)) { //POST
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStreamWriter outputStreamWriter = null;
					try
					{
						// The writer uses the default charset, but getHttpParam has already
						// percent-encoded every character, so the body is plain ASCII.
						outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
						outputStreamWriter.write(getHttpParam(param));
					}
					catch (IOException e)
					{
						Log.e(tag, " IOException :  " + e.getMessage());
					}
					finally
					{
						if(outputStreamWriter != null){
							outputStreamWriter.close();
						}
					}
				}

				/** 리스폰스 강제 실행 부분 **/
				boolean redirect = false;
				int redirectCount = 0;
				String response = null;
				/** 리스폰스 강제 실행 부분 END **/

				do {
					/** 리스폰스 강제 실행 부분 **/
					redirect = false;
					conn.setInstanceFollowRedirects(false);

					/** 리스폰스 강제 실행 부분 END **/
					response = read(conn.getInputStream(), "UTF-8");

					/** 리스폰스 강제 실행 부분 **/
					int status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						break;
					}
					// Statuses 300 to 307 except 304 and 306 count as redirects; for a 302 with
					// Location "/next", the target is resolved against the current URL and a new
					// connection is opened to it.
					if (HttpURLConnection.HTTP_MULT_CHOICE <= status && status <= 307 && status != HttpURLConnection.HTTP_NOT_MODIFIED && status != 306) {
						URL base = conn.getURL();
						String location = conn.getHeaderField("Location");
						URL target = null;
						if (location != null) {
							target = new URL(base, location);
						}
						conn.disconnect();
						/** 리다이렉션은 최대 5회까지 허용 **/
						if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https")) || redirectCount >= 5) {
							throw new SecurityException("illegal URL redirect");
						}
						conn = (HttpURLConnection) target.openConnection();
						redirectCount++;
						redirect = true;
					}
					/** 리스폰스 강제 실행 부분 END **/

				} while (redirect);

				// Any other status that getInputStream did not reject, such as 201, ends the loop
				// and its body counts as success.
				result = response;

			} catch (MalformedURLException e) {
				Message msg = new Message();
				msg.what = CONNECTION_FAILED;
				msg.obj = "url protocol 형식이 잘못되어 있습니다.";
				_handler.sendMessage(msg);
			} catch (FileNotFoundException e) {
				Message msg = new Message();
				msg.what = CONNECTION_FAILED;
				msg.obj = "경로를 찾지 못했습니다.";
				_handler.sendMessage(msg);
			} catch (IOException e) {
				Message msg = new Message();
				msg.what = CONNECTION_FAILED;
				msg.obj = "접속 실패 인터넷 연결을 확인하세요.";
				_handler.sendMessage(msg);
			} catch (IllegalStateException | SecurityException e){
				Message msg = new Message();
				msg.what = CONNECTION_FAILED;
				msg.obj = "url protocol 형식이 잘못되어 있습니다.";
				_handler.sendMessage(msg);
			} catch (AndroidRuntimeException e) {
				Message msg = new Message();
				msg.what = CONNECTION_FAILED;
				msg.obj = "다시 시도해주세요";
				_handler.sendMessage(msg);
			}
		} finally {
			// Closes whichever connection is current, including the last redirect target.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * 파라메터 변환
	 */
	private String getHttpParam(Map<String, String> param) {

		if (param == null)
			return "";

		StringBuilder sb = new StringBuilder();

		boolean appendSeparator = false;

		// The first entry gets no "&", and every later entry is prefixed with one. For example
		// {a=1, b=2} gives "a=1&b=2" in HashMap order. Keys and values are percent-encoded as UTF-8.
		for (String key : param.keySet()) {

			if (appendSeparator)
				sb.append("&");

			sb.append(Uri.encode(key));
			sb.append("=");
			sb.append(Uri.encode(param.get(key)));

			// With a single entry the flag stays false, which changes nothing since the loop runs
			// once.
			if (!appendSeparator && param.size() >= 2)
				appendSeparator = true;
		}

		return sb.toString();
	}

	private String read(InputStream is, String encoding) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(is, encoding));
		StringBuffer sb = new StringBuffer();
		String line = null;

		while ((line = in.readLine()) != null) {
			sb.append(line);
			// Every line ends with '\r' in place of its break, so "a\nb" reads back as "a\rb\r".
			sb.append('\r');
		}
		in.close();

		return sb.toString();
	}
}
