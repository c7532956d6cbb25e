/*
 * Builds a multipart/form-data body in memory, with one part named file that holds the file's
 * bytes under a guessed content type. It posts that body with a new HttpClient and returns the
 * reply body as a string. The whole file is buffered in memory before sending. The client uses
 * Config.HTTP_TIMEOUT and is shut down whether the post succeeds or throws.
 */
package com.lanbetra.android.chat.util;

import com.lanbetra.android.chat.net.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 文件上传：以 multipart/form-data 方式 POST 一个文件
 */
public class HttpUploader {
	
	private static final String LOG_TAG = "HttpUploader";
	private static final String FORM_FIELD_NAME = "file";
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	/**
	 * 上传单个文件，返回服务器的应答内容，例如 {"result":"http://..."} 或 {"result":"fail"}。
	 * A reply status other than 200 throws IOException.
	 */
	public static String postSingleFiles(String url, File file) throws IOException {
		// The boundary must not occur inside the file; the current time makes it differ per call,
		// e.g. ----SuleFormBoundary followed by the millisecond count.
		String boundary = "----SuleFormBoundary" + System.currentTimeMillis();
		
		// Guessed from the file name's extension, e.g. a.png gives image/png; an unknown extension
		// gives null, hence the fallback.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder();
		head.append(TWO_HYPHENS).append(boundary).append(LINE_END);
		head.append("Content-Disposition: form-data; name=\"").append(FORM_FIELD_NAME)
				.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
		head.append("Content-Type: ").append(contentType).append(LINE_END);
		// The blank line ends the part headers, and the file bytes follow directly after it.
		head.append(LINE_END);
		body.write(head.toString().getBytes("UTF-8"));
		
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		
		// CRLF ends the file data, and the boundary with two trailing hyphens closes the body.
		String tail = LINE_END + TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END;
		body.write(tail.getBytes("UTF-8"));
		
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, Config.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, Config.HTTP_TIMEOUT);
		try {
			SuleLog.v(LOG_TAG, "upload " + file.getName() + " to " + url);
			HttpResponse resp = httpClient.execute(post);
			// The body is read before the status check, so it is logged even when the upload
			// fails.
			String result = EntityUtils.toString(resp.getEntity(), "UTF-8");
			int status = resp.getStatusLine().getStatusCode();
			SuleLog.v(LOG_TAG, "status " + status + ", result " + result);
			if (status != HttpStatus.SC_OK) {
				throw new IOException("upload failed, http status " + status);
			}
			return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
