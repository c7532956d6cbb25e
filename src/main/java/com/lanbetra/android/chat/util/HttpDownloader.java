/*
 * Downloads a URL with a GET on a new HttpClient and streams the reply body into a file, creating
 * the folder first. The client uses Config.HTTP_TIMEOUT for both connecting and reading. It is
 * shut down on every exit, including the early return.
 */
package com.lanbetra.android.chat.util;

import com.lanbetra.android.chat.net.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 文件下载
 */
public class HttpDownloader {
	
	private static final String LOG_TAG = "HttpDownloader";

	/**
	 * 下载图片并保存为 folder/fileName。Errors are only logged; a partly written file is
	 * deleted.
	 */
	public static void downImageFile(String url, String folder, String fileName) {
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, Config.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, Config.HTTP_TIMEOUT);
		// writing is set once the file is opened, and done once both streams are closed. The file
		// is deleted only when writing is set but done is not, so an error before opening keeps
		// any older file of the same name.
		boolean writing = false;
		boolean done = false;
		try {
			SuleLog.v(LOG_TAG, "download " + url + " to " + file.getAbsolutePath());
			HttpResponse resp = httpClient.execute(new HttpGet(url));
			HttpEntity entity = resp.getEntity();
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
				SuleLog.i(LOG_TAG, "download failed, http status " + resp.getStatusLine().getStatusCode());
				return;
			}
			InputStream in = entity.getContent();
			try {
				OutputStream out = new FileOutputStream(file);
				writing = true;
				try {
					// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					// The nested finally blocks close the file and the response stream even when a
					// read or write fails.
					out.close();
				}
			} finally {
				in.close();
			}
			done = true;
		} catch (IOException e) {
			SuleLog.i(LOG_TAG, e.getMessage());
		} catch (IllegalArgumentException e) {
			// a malformed url
			SuleLog.i(LOG_TAG, e.getMessage());
		} catch (IllegalStateException e) {
			// a url without a host
			SuleLog.i(LOG_TAG, e.getMessage());
		} finally {
			// Also runs after the early return for a bad status, releasing the client's
			// connections.
			httpClient.getConnectionManager().shutdown();
			if (writing && !done) {
				file.delete();
			}
		}
	}
}
