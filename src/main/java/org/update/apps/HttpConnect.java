/*
 * Posts a JSON request to a fixed URL and parses the reply body as JSON, so every failure, whether
 * network, HTTP or parse, comes back as null.
 */
package org.update.apps;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpConnect {
	private String url;
	
	public HttpConnect(String url, Context context)
	{
		this.url = url;
	}
	
	//把json发给服务器, 返回服务器的json; 连不上或不是json时返回null
	public JSONObject getDataAsString(JSONObject request)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(url).openConnection();
			// Both timeouts are ten seconds, so an unreachable or silent server ends in the catch
			// branch with null instead of blocking the caller without limit.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads in 1024-byte chunks until end of stream, so a reply of any length is collected
			// before it is decoded as UTF-8.
			while ((len = in.read(buffer)) != -1) {
				answer.write(buffer, 0, len);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
