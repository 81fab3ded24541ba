/*
 * Base for tasks that post encrypted JSON to a web service and return the decrypted reply. A
 * subclass supplies the URL and input names, builds one JSON payload per name in getJSON, and
 * calls perform or directPerform from its run. Both methods catch every exception, call the
 * subclass's handleError and return instead of throwing. A fresh HttpClient is made for each call
 * and its connection manager is shut down afterwards, so a task holds no connection between calls.
 */
package com.caldetro.krungsiam.webservice;

import android.util.Log;

import com.caldetro.krungsiam.util.MainUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceTask implements Runnable {
	protected String wsUrl;
	protected String[] wsInputNames;
	/**
	 * When true, perform parses the decrypted reply as a JSONObject; when false, it returns the
	 * reply as a String.
	 */
	protected boolean isResultJSON;

	public WebServiceTask(String wsUrl, String[] wsInputNames,
			boolean isResultJSON) {
		this.wsUrl = wsUrl;
		this.wsInputNames = wsInputNames;
		this.isResultJSON = isResultJSON;
	}

	/**
	 * Defaults to JSON replies, which the subclasses rely on when they cast perform's result to
	 * JSONObject.
	 */
	public WebServiceTask(String wsUrl, String[] wsInputNames) {
		this(wsUrl, wsInputNames, true);
	}

	/**
	 * Perform web service consumption, HttpPost
	 */
	protected Object perform() {
		HttpURLConnection con = null;
		boolean isConnected = false;
		Object result = null;
		HttpClient httpclient = null;

		try {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(wsUrl);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			// The index lets a subclass return a different payload for each input name; with one
			// name, getJSON is called once, with 0. Each payload goes through MainUtils.encrypt
			// and is sent as one form field named after its input.
			for (int i = 0; i < wsInputNames.length; i++) {
				String json = getJSON(i);
				String msg = MainUtils.encrypt(json);
				nameValuePairs.add(new BasicNameValuePair(wsInputNames[i], msg));
			}

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			String ret = EntityUtils.toString(response.getEntity());
			String dec = MainUtils.decrypt(ret);

			// An empty or null decrypted reply yields null without calling handleError. Callers
			// therefore get null both here and after an exception, but only the exception path has
			// called handleError.
			if (dec == null || dec.length() == 0) {
				result = null;
			} else {
				if (isResultJSON) {
					result = new JSONObject(dec);
				} else {
					result = dec;
				}
			}
		} catch (Exception exception) {
			handleError();
			Log.d("DineApp", "Exception", exception);
		} finally {
			if (isConnected) {
				con.disconnect();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * Execute HttpResponse directly
	 */
	protected Object directPerform() {
		HttpURLConnection con = null;
		boolean isConnected = false;
		StringBuilder stringBuilder = new StringBuilder();
		HttpClient httpclient = null;
		boolean isRead = false;

		try {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			// Spaces in the URL are escaped before use, for example "a b" becomes "a%20b". No form
			// body is sent, so the URL alone carries the request.
			String address = wsUrl.replaceAll(" ", "%20");
			httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(address);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity result = response.getEntity();
			// The body is UTF-8 text, so characters are read whole rather than one byte each.
			Reader reader = new InputStreamReader(result.getContent(), "UTF-8");
			int b = 0;

			while ((b = reader.read()) != -1) {
				stringBuilder.append((char) b);
			}
			reader.close();
			// Set only after the whole body has been read, so the parse step below can tell a
			// failed read from a body that does not parse.
			isRead = true;
		} catch (Exception exception) {
			handleError();
			Log.d("DineApp", "Exception", exception);
		} finally {
			if (isConnected) {
				con.disconnect();
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		// Starts as an empty object, so callers get a non-null JSONObject even when the body does
		// not parse.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
			// A request that failed has been reported above already.
			if (isRead) {
				handleError();
			}
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	/**
	 * perform calls this with each index from 0 up to wsInputNames.length minus one.
	 */
	public abstract String getJSON(int i) throws JSONException,
			UnsupportedEncodingException;

	/**
	 * Called from perform and directPerform on failure, on whatever thread runs the task.
	 */
	public abstract void handleError();
}
