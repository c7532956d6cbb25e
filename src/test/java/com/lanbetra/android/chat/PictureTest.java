/*
 * Robolectric tests that drive the chat screen's picture flow from start to finish. A picture is
 * chosen through the picture button's chooser, and the activity result is fed back to the chat.
 * The tests then check the copy in FileUtils.getImageStorePath(), the bytes fetched back from the
 * "remote" address, the bubble thumbnail and the message the friend's Peer receives. Helpers write
 * real PNG or JPEG files, register them in the media store and read thumbnails back from a
 * bubble's ImageSpan. Each test first gets a number from Servers.newPhone and calls
 * Peer.startLoggedIn. Each test sets external storage to mounted before choosing a picture, except
 * the first half of the no-card test.
 */
package com.lanbetra.android.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.util.FileUtils;
import com.lanbetra.android.chat.util.HttpUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Pictures in chat: sent from the camera or the gallery, received, opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {

	/** A picture as the camera or a phone writes it: PNG or JPEG by its name. */
	static File picture(File file, int w, int h) throws IOException {
		// Creates DCIM or Download under external storage when they are missing; the result is
		// ignored, so a folder that already exists is fine.
		file.getParentFile().mkdirs();
		// The bitmap's w and h come back as the full-size bitmap of the bubble's thumbnail, so
		// tests compare them with the widths and heights they asked for here.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The format follows the name: "花.png" gives PNG, and a temp ".jpg" gives JPEG at
			// quality 90, which PNG ignores.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** A file in the phone's gallery (its media store); returns its content URI. */
	static Uri inGallery(File file) {
		ContentValues values = new ContentValues();
		// The DATA column gives the entry a real file path; FilesProvider below covers the case of
		// a URI with no such path.
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		// The returned content URI is what the gallery tests pass back as the picker's result
		// data.
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Taps the picture button and picks 拍照 or 本地图片; returns the intent started for it. */
	static Intent choose(ChatActivity chat, String choice) {
		chat.findViewById(R.id.choose_image).performClick();
		// ChatTest.pick selects the chooser entry by its text, "拍照" or "本地图片".
		ChatTest.pick(choice);
		// getNextStartedActivity consumes the intent and returns null when nothing was started;
		// the no-card test relies on that null.
		return shadowOf(chat).getNextStartedActivity();
	}

	/** The picture a bubble shows as its thumbnail, at most 60 wide and high. */
	static Bitmap thumbnail(Activity chat, int position, int textId) {
		CharSequence text = ((TextView) ChatTest.bubble(chat, position).findViewById(textId)).getText();
		// The bubble's text must be a Spanned carrying at least one ImageSpan; only the first span
		// is read.
		ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
		Rect bounds = spans[0].getDrawable().getBounds();
		// The bounds are the drawable's size on screen, capped at 60; the bitmap returned below
		// keeps the picture's full size, which is why a 120-wide photo still reports 120.
		assertTrue(bounds.width() <= 60 && bounds.height() <= 60);
		return ((BitmapDrawable) spans[0].getDrawable()).getBitmap();
	}

	static byte[] fetch(String url) throws IOException {
		// Reads the whole body at the URL so the uploaded copy can be compared byte for byte.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The friend's app got the picture message; returns its body {"local": ..., "remote": ...}. */
	static JSONObject pictureSent(Peer friend, String me) throws Exception {
		// Waits for the first message of type F at the friend. Its body names the file relative to
		// the image store ("local") and the uploaded address ("remote").
		Message got = friend.await("the picture", m -> m.getType() == Message.Type.F);
		assertEquals(me, got.getSender());
		return new JSONObject(got.getMessage());
	}

	@Test
	public void aPhotoIsStoredShownUploadedAndSentToTheFriend() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		// Without a mounted state the chooser starts nothing and shows a toast, as the no-card
		// test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ChatActivity chat = ChatTest.openChat(friend.user, "张三");
			Intent camera = choose(chat, "拍照");
			// The camera intent carries in EXTRA_OUTPUT the URI where the app wants the photo. The
			// test plays the camera by writing a 120×80 JPEG there.
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// the camera writes its photo where the app asked
			byte[] photo = Files.readAllBytes(picture(Files.createTempFile("photo", ".jpg").toFile(), 120, 80).toPath());
			try (OutputStream out = chat.getContentResolver().openOutputStream(
					(Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				out.write(photo);
			}
			// The result carries no data intent, so the app has to find the photo through the
			// output URI it chose.
			shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

			JSONObject body = pictureSent(friend, me);
			// The local copy must equal the written bytes exactly, so the app may not re-encode
			// the photo.
			assertArrayEquals(photo, Files.readAllBytes(new File(FileUtils.getImageStorePath(), body.getString("local")).toPath()));
			assertArrayEquals(photo, fetch(body.getString("remote")));
			ChatTest.waitForBubbles(chat, 1);
			assertEquals(120, thumbnail(chat, 0, R.id.out_message).getWidth());
			// Waits up to 20000 ms for the sent-receipt icon; after that, the first stored history
			// entry must have status S.
			AppHost.waitFor("sent", () -> ChatTest.statusIcon(chat, 0) == R.drawable.convo_receipt_sent, 20000);
			assertEquals(Message.Status.S, ChatTest.history(me, friend.user).get(0).getStatus());
		}
	}

	@Test
	public void aGalleryPictureIsCopiedToTheImageFolderAndSent() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ChatActivity chat = ChatTest.openChat(friend.user, "张三");
			// A 50×100 PNG is registered in the media store and its content URI becomes the
			// picker's answer.
			Uri flower = inGallery(picture(new File(Environment.getExternalStorageDirectory(), "DCIM/花.png"), 50, 100));
			Intent gallery = choose(chat, "本地图片");
			assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
			// The picker is asked for any image type through ACTION_GET_CONTENT.
			assertEquals("image/*", gallery.getType());
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(flower));

			JSONObject body = pictureSent(friend, me);
			File copy = new File(FileUtils.getImageStorePath(), body.getString("local"));
			// The copy keeps the source's .png extension rather than taking a fixed one.
			assertTrue(copy.getName().endsWith(".png"));
			// The uploaded bytes are compared with the copy, not with the gallery file.
			assertArrayEquals(Files.readAllBytes(copy.toPath()), fetch(body.getString("remote")));
			ChatTest.waitForBubbles(chat, 1);
			// The height of 100 comes from the full-size bitmap behind the thumbnail, which is
			// capped at 60.
			assertEquals(100, thumbnail(chat, 0, R.id.out_message).getHeight());
		}
	}

	/** A picker's provider (authority "files") that streams a picture but names no file path. */
	public static class FilesProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/png; insert, update and delete below change nothing.
			return "image/png";
		}
	}

	@Test
	public void aPictureFromAProviderWithoutAFilePathIsSent() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers FilesProvider under the authority "files" so the URI given below resolves to
		// it.
		Robolectric.buildContentProvider(FilesProvider.class).create("files");
		try (Peer friend = new Peer("张三")) {
			ChatActivity chat = ChatTest.openChat(friend.user, "张三");
			File leaf = picture(new File(Environment.getExternalStorageDirectory(), "Download/leaf.png"), 40, 30);
			Intent gallery = choose(chat, "本地图片");
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://files" + leaf.getAbsolutePath())));
			// Only the extension of the local name is checked here; it must be .png.
			assertTrue(pictureSent(friend, me).getString("local").endsWith(".png"));
		}
	}

	@Test
	public void withoutACardNothingIsTakenAndAFileThatIsNoPictureIsRefused() throws Exception {
		String me = Servers.newPhone();
		String friend = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		Peer.addFriend(friend, "张三", true);
		ChatActivity chat = ChatTest.openChat(friend, "张三");
		// Storage was never set to mounted in this test, so both choices start nothing and each
		// shows the same toast.
		assertNull(choose(chat, "拍照"));
		assertEquals("请先插入SD卡", ShadowToast.getTextOfLatestToast());
		// The reset keeps the second toast check from seeing the first toast.
		ShadowToast.reset();
		assertNull(choose(chat, "本地图片"));
		assertEquals("请先插入SD卡", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File text = new File(Environment.getExternalStorageDirectory(), "Download/说明.jpg");
		text.getParentFile().mkdirs();
		// A text file named as a JPEG, so only decoding it can tell that it is not a picture.
		Files.write(text.toPath(), "不是图片".getBytes("UTF-8"));
		Intent gallery = choose(chat, "本地图片");
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(inGallery(text)));
		// Idles so the app's handling of the result finishes before the checks.
		AppHost.idle();
		assertEquals("图片格式不正确", ShadowToast.getTextOfLatestToast());
		// A refused file leaves nothing behind: no copy in the image store, no history entry and
		// no bubble.
		assertEquals(0, new File(FileUtils.getImageStorePath()).list().length);
		assertEquals(0, ChatTest.history(me, friend).size());
		assertEquals(0, ChatTest.bubbles(chat).getAdapter().getCount());
	}

	@Test
	public void aPictureFromTheFriendIsDownloadedShownAndListedAsAPicture() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			// The conversation list is opened before the message arrives, so its row has to appear
			// while the screen is live.
			ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
			// the friend's app uploads its photo and sends its name and address
			File photo = picture(Files.createTempFile("photo", ".jpg").toFile(), 90, 90);
			// The friend's side uploads the photo itself; the reply's "result" is the address the
			// receiving app downloads from.
			String remote = new JSONObject(HttpUploader.postSingleFiles(
					"http://upload.example/upload.php?action=upl", photo)).getString("result");
			// The time-based name is the one the receiving app must save under in its image store.
			String name = System.currentTimeMillis() + ".jpg";
			Message m = new Message();
			m.setSender(friend.user);
			m.setSenderNickName(friend.nick);
			m.setReceiver(me);
			m.setTelephone(friend.user);
			m.setType(Message.Type.F);
			m.setMessage(new JSONObject().put("local", name).put("remote", remote).toString());
			friend.send(m);

			File got = new File(FileUtils.getImageStorePath(), name);
			ListView rows = (ListView) list.findViewById(android.R.id.list);
			AppHost.waitFor("the row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 20000);
			// The row and the download are awaited separately, each for up to 20000 ms.
			AppHost.waitFor("the download", got::isFile, 20000);
			assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(got.toPath()));
			View row = rows.getAdapter().getView(0, null, rows);
			// The last-message text marks the conversation as a received picture.
			assertEquals("[已收到][图片]", ((TextView) row.findViewById(R.id.conversation_last_msg)).getText().toString());

			ChatActivity chat = ChatTest.openChat(friend.user, "张三");
			ChatTest.waitForBubbles(chat, 1);
			// The incoming bubble uses in_message, and its thumbnail keeps the source's full width
			// of 90.
			assertEquals(90, thumbnail(chat, 0, R.id.in_message).getWidth());
		}
	}

	@Test
	public void tappingAPictureOpensItAndAMissingOneIsReported() throws Exception {
		String me = Servers.newPhone();
		String friend = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		Peer.addFriend(friend, "张三", true);
		// Only 1.jpg exists in the store, while both messages below point at a file; 2.jpg is the
		// missing one.
		File shown = picture(new File(FileUtils.getImageStorePath(), "1.jpg"), 40, 40);
		for (String local : new String[] { "1.jpg", "2.jpg" }) {
			Message m = new Message();
			m.setSender(friend);
			m.setReceiver(me);
			m.setType(Message.Type.F);
			m.setMessage(new JSONObject().put("local", local).put("remote", "").toString());
			// The messages go straight into local history with an empty remote, so no network is
			// involved. Their insertion order is the bubble order clicked below.
			Peer.factory().getLocalDataAccess().storeHistory(m);
		}
		ChatActivity chat = ChatTest.openChat(friend, "张三");
		ListView list = ChatTest.bubbles(chat);
		// The list is laid out before the item clicks.
		ChatTest.layOut(list);

		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(shown), view.getData());
		assertEquals("image/*", view.getType());

		// Tapping a picture whose file is missing shows a toast and starts nothing.
		shadowOf(list).performItemClick(1);
		assertEquals("无法打开文件", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chat).getNextStartedActivity());
	}
}
