package com.bradevik.bittersam.network.network;

import android.content.Context;

import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * One HTTP call to a URL. POST sends the parameters form-encoded in UTF-8 as the body; GET adds
 * them to the query. execute() blocks, so it runs on the request service's threads.
 */
public final class NetworkConnection {

	public enum Method {
		GET, POST
	}

	/**
	 * What the server answered with a 2xx status.
	 */
	public static final class ConnectionResult {
		public final String body;

		ConnectionResult(String body) {
			this.body = body;
		}
	}

	private static final String UTF8 = "UTF-8";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final String mUrl;
	private Method mMethod = Method.GET;
	private ArrayList<BasicNameValuePair> mParameters = null;

	/**
	 * The context is not needed by HttpURLConnection; callers pass the service they run in.
	 */
	public NetworkConnection(Context context, String url) {
		mUrl = url;
	}

	public void setMethod(Method method) {
		mMethod = method;
	}

	public void setParameters(ArrayList<BasicNameValuePair> parameters) {
		mParameters = parameters;
	}

	/**
	 * @return the reply of a 2xx status, its body read as the reply's charset (UTF-8 if none)
	 * @throws ConnectionException on an I/O failure (status {@link ConnectionException#NO_RESPONSE})
	 *             or a status outside 2xx (that status)
	 */
	public ConnectionResult execute() throws ConnectionException {
		HttpURLConnection connection = null;
		try {
			String form = buildForm();
			String url = mUrl;
			if (mMethod == Method.GET && form.length() > 0) {
				url += (url.indexOf('?') < 0 ? "?" : "&") + form;
			}
			L.d(NetworkConnection.class, mMethod + " " + url);

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod(mMethod.name());

			if (mMethod == Method.POST) {
				byte[] body = form.getBytes(UTF8);
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}

			int statusCode = connection.getResponseCode();
			if (statusCode < 200 || statusCode > 299) {
				throw new ConnectionException("HTTP " + statusCode + " from " + mUrl, statusCode);
			}

			InputStream in = connection.getInputStream();
			try {
				return new ConnectionResult(readAll(in, charsetOf(connection.getContentType())));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			L.w(NetworkConnection.class, "no response from " + mUrl, e);
			throw new ConnectionException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String buildForm() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (mParameters != null) {
			for (BasicNameValuePair pair : mParameters) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), UTF8)).append('=');
				// a null value is sent as an empty one
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), UTF8));
				}
			}
		}
		return sb.toString();
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					return part.substring(8).replace("\"", "");
				}
			}
		}
		return UTF8;
	}

	private static String readAll(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toString(charset);
	}
}
