package com.lanbetra.android.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests ask of the server stand-ins that stubs/start-servers.sh runs on this machine:
 * accounts made beforehand, and the SMS the account server "sent".
 */
final class Servers {

	/**
	 * The counter separates numbers made within the same 10 ms.
	 */
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	private Servers() {
	}

	/** A mobile number no earlier test has used. */
	static String newPhone() {
		// Keeps 8 digits. For example, 1700000000000 ms / 10 + 1 gives 170000000001, and modulo
		// 10^8 that is 1, so the number is "13900000001". Values repeat every 10^9 ms.
		long n = (System.currentTimeMillis() / 10 + SEQUENCE.incrementAndGet()) % 100000000L;
		return String.format("139%08d", n);
	}

	/** POSTs a form to the account server and returns its reply. */
	static JSONObject post(String path, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Names and values alternate, so an odd count throws at i + 1. Only the values are
		// URL-encoded.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://chat-api.example:8082" + path)
				.openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = http.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// HttpURLConnection throws here on an error status, instead of returning the error body.
		return new JSONObject(read(http.getInputStream()));
	}

	/** An account made as the app's registration makes it: on the server and on both XMPP hosts. */
	static void register(String phone, String password, String nickName) throws Exception {
		JSONObject reply = post("/account/?action=register", "user_name", phone, "password", password,
				"email", phone + "@mail.example", "display_name", nickName, "phone", phone, "pf", "1");
		// Code 0 means success. Any other code fails the test with the server's reply.
		if (reply.getInt("code") != 0) {
			throw new IllegalStateException(reply.toString());
		}
	}

	/** Whether the server knows exactly this one member among the user's uploaded friends. */
	static boolean onlyFriendOnServer(String user, String friend) {
		try {
			JSONArray synch = post("/synchronous/?action=synch", "uid", user, "phone", user)
					.getJSONObject("data").getJSONArray("contacts");
			// Any error reads as false, so callers can poll until the server agrees.
			return synch.length() == 1 && friend.equals(synch.getJSONObject(0).getString("phone"));
		} catch (Exception e) {
			return false;
		}
	}

	/** The SMS the account server has sent, oldest first. */
	static JSONArray outbox() throws Exception {
		File file = new File(dataDir(), "account-server/outbox.json");
		// A missing file means no SMS has been sent yet, which gives an empty list.
		return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.UTF_8)) : new JSONArray();
	}

	/** The phone book the user uploaded, by number. */
	static JSONObject addressBook(String user) throws Exception {
		File file = new File(dataDir(), "account-server/addressbooks.json");
		JSONObject books = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.UTF_8)) : new JSONObject();
		// A user who uploaded no phone book gets an empty object.
		return books.has(user) ? books.getJSONObject(user) : new JSONObject();
	}

	static File dataDir() {
		String dir = System.getenv("CHAT_SERVERS_DIR");
		if (dir == null) {
			String tmp = System.getenv("TMPDIR");
			dir = (tmp == null ? "/tmp" : tmp) + "/chat-servers";
		}
		return new File(dir);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// The reply is decoded as UTF-8 whatever its header says.
		return bytes.toString("UTF-8");
	}
}
