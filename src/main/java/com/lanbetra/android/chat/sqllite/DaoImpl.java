/*
 * Stores and reads the chat app's local SQLite data (session, contacts, contact groups, messages
 * and per-contact conversation summaries) behind the Dao interface. Each instance takes the
 * writable database from the static DatabaseHelper in its constructor, and an atomic counter
 * records how many instances use it. Finalizing an instance decrements the counter, and the last
 * one closes the helper and nulls it, so the next constructor builds a fresh helper. Read methods
 * bind their arguments into SQL, copy each row column by column into a model object and close the
 * cursor before returning. DatabaseHelper creates the tables on first open and runs
 * version-specific SQL on upgrade, while upgradeContactTableForV1 rebuilds the contact table from
 * the server's answer.
 */
package com.lanbetra.android.chat.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.net.suleserver.SuleServerRemoteAccess;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DaoImpl implements Dao {

	/**
	 * Writable database from the shared helper; set by the constructor and set to null when this
	 * instance is finalized, so it is usable only between those two points.
	 */
	protected SQLiteDatabase db;
	/**
	 * Created lazily by the first constructor that finds it null, and set back to null by
	 * closeDataBase when the instance count reaches zero.
	 */
	protected static DatabaseHelper DBHelper = null;
	// instances that share DBHelper
	private static final AtomicInteger instances = new AtomicInteger();

	/**
	 * Counts this instance before anything else so that the decrement in closeDataBase balances
	 * it, creates the helper if none exists, then opens the database; the first open may run
	 * onCreate or onUpgrade.
	 */
	public DaoImpl(Context context) {
		instances.incrementAndGet();
		if (DBHelper == null) {
			DBHelper = new DatabaseHelper(context);
		}
		openDatabase();
	}

	/**
	 * The Domain supplies both the table name and the column values; the result is
	 * SQLiteDatabase.insert's new row id, or -1 when the insert fails.
	 */
	@Override
	public Long save(Domain domain) {
		return db.insert(domain.getTableName(), null, domain.getDBData());
	}

	/**
	 * Builds a WHERE clause from the domain's unique-key map and updates the remaining columns.
	 * Example: keys user and username give "user= ? and username= ?" with the two key values as
	 * arguments; clause and arguments come from the same iteration, so they stay aligned. Each key
	 * value is cast to String. An empty key map yields an empty clause, which
	 * SQLiteDatabase.update applies to every row. Returns the number of rows changed.
	 */
	@Override
	public int update(Domain domain) {
		ContentValues contentValues = domain.getDBData();
		Map<String, Object> uniqueKeyMap = domain.getUniqueKey();
		Set<String> keySet = uniqueKeyMap.keySet();
		StringBuffer whereClause = new StringBuffer();
		String[] whereArgs = new String[keySet.size()];
		int i = 0;
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			// Key columns are dropped from the values, so only non-key columns are written and the
			// key is only matched on.
			contentValues.remove(key);
			whereClause.append(key).append("= ?");
			whereArgs[i] = (String) uniqueKeyMap.get(key);
			// i advances only when another key follows, so each slot of whereArgs is filled once
			// and the last key lands in slot size-1.
			if (iterator.hasNext()) {
				whereClause.append(" and ");
				i++;
			}
		}
		return db.update(domain.getTableName(), contentValues,
				whereClause.toString(), whereArgs);
	}

	/**
	 * Reads only the first session row and returns null when the table is empty, in which case the
	 * Contact built up front is discarded. The contact gets only username, password, nickname,
	 * email and phone.
	 */
	@Override
	public Session findSession() {
		String findSql = "select * from session";
		Cursor cursor = db.rawQuery(findSql, null);
		Session session = null;
		Contact contact = new Contact();
		if (cursor.moveToFirst()) {
			session = new Session();
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			session.setRegistrationId(cursor.getString(cursor.getColumnIndex("registrationId")));
			session.setLoginTime(cursor.getLong(cursor.getColumnIndex("logintime")));
			session.setContact(contact);
		}
		cursor.close();
		return session;
	}

	/**
	 * Returns every contact row owned by user, or an empty list. String.valueOf turns a null user
	 * into the text null, so the query runs instead of rejecting a null bind argument.
	 */
	@Override
	public List<Contact> findFriends(String user) {
		List<Contact> contacts = new ArrayList<Contact>();
		String sql = "select * from contact where user = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(user) });
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			// net is an integer flag; only 1 reads as true, so 0 and NULL both give false.
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contact.setSign(cursor.getString(cursor.getColumnIndex("sign")));
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}

	/**
	 * One page of the user's contacts ordered by sign, with limit bound before offset to match the
	 * SQL. Example: offset 20, limit 10 returns rows 21 to 30. Only five columns are selected, so
	 * user id, password and email stay unset.
	 */
	@Override
	public List<Contact> findFriends(String user, int offset, int limit) {
		List<Contact> contacts = new ArrayList<Contact>();
		String sql = "select username,nickname,net,phone,sign from contact where user = ? order by sign limit ? offset ?";
		Cursor cursor = db.rawQuery(sql,
				new String[] { user, String.valueOf(limit), String.valueOf(offset) });
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contact.setSign(cursor.getString(cursor.getColumnIndex("sign")));
			contacts.add(contact);
		}
		cursor.close();
		SuleLog.v("findFriends", "" + contacts.size());
		return contacts;
	}

	/**
	 * count(user) skips NULL values, but user is declared NOT NULL in the contact table, so this
	 * equals the user's row count; 0 if the cursor yields no row.
	 */
	@Override
	public int getFriendsCount(String user) {
		String sql = "select count(user) from contact where user = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { user });
		int total = 0;
		if (cursor.moveToNext()) {
			total = cursor.getInt(0);
		}
		cursor.close();
		SuleLog.v("getFriendsCount", "total:" + total);
		return total;
	}

	/**
	 * Updates one message by id. The readers parse the stored text back with Status.valueOf, so
	 * status.getName() has to yield text that valueOf accepts.
	 */
	@Override
	public void updateMessageStatus(long id, Status status) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("status", status.getName());
		db.update("message", contentValues, " id = ? ",
				new String[] { String.valueOf(id) });
	}

	/**
	 * The inner query takes the newest limit messages between the two users in either direction by
	 * descending id, and the outer query sorts them ascending. Example: ids 1 to 50 with limit 20
	 * gives ids 31 to 50, oldest first.
	 */
	@Override
	public List<Message> findHistoryList(String sender, String receiver, int limit) {
		List<Message> historyList = new ArrayList<Message>();
		String sql = "select * from (select * from message where (sender = ? and receiver = ?) or (receiver = ? and sender = ?) ORDER BY id desc limit ? ) order by id asc";
		// Starting at 0 means the first message gets showTime whenever its real time exceeds
		// 600000 ms.
		long lastMessageTime = 0;
		Cursor cursor = db.rawQuery(
				sql,
				new String[] { sender, receiver, sender, receiver,
						String.valueOf(limit) });
		while (cursor.moveToNext()) {
			Message message = new Message();
			message.setId(cursor.getInt(cursor.getColumnIndex("id")));
			message.setSender(cursor.getString(cursor.getColumnIndex("sender")));
			message.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
			message.setReceiverNickName(cursor.getString(cursor
					.getColumnIndex("receivernickname")));
			message.setCreateTime(cursor.getLong(cursor.getColumnIndex("createtime")));
			message.setReceiveTime(cursor
					.getLong(cursor.getColumnIndex("receivetime")));
			message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
			message.setSenderNickName(cursor.getString(cursor
					.getColumnIndex("sendernickname")));
			message.setStatus(Message.Status.valueOf(cursor.getString(cursor
					.getColumnIndex("status"))));
			message.setType(Message.Type.valueOf(cursor.getString(cursor
					.getColumnIndex("type"))));

			// show the time only when more than ten minutes passed since the last shown one
			long currentMessageTime = message.getRealTime(sender);
			// The gap is measured from the last message whose time was shown, not from the
			// previous one. Example: messages at 0:00, 0:05 and 0:12 show times on the first and
			// third only, since 0:05 is 5 minutes after 0:00 and 0:12 is 12.
			if (currentMessageTime - lastMessageTime > 10 * 60 * 1000) {
				message.setShowTime(true);
				lastMessageTime = currentMessageTime;
			} else {
				message.setShowTime(false);
			}
			historyList.add(message);
		}
		cursor.close();
		return historyList;
	}

	/**
	 * Returns the summary row for this user/contact pair, or null; only the first match is read,
	 * and the sender column is not copied.
	 */
	@Override
	public ConversationData findRecentContact(String user, String username) {
		ConversationData conversation = null;
		String sql = "select * from conversation where user = ? and username = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { user, username });
		if (cursor.moveToNext()) {
			conversation = new ConversationData();
			conversation.setUser(cursor.getString(cursor.getColumnIndex("user")));
			conversation.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			conversation.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			conversation.setMessage(cursor.getString(cursor.getColumnIndex("message")));
			conversation.setStatus(Status.valueOf(cursor.getString(cursor
					.getColumnIndex("status"))));
			conversation.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		}
		cursor.close();
		SuleLog.v("findRecentContact", conversation == null ? "no record" : conversation
				.toString());
		return conversation;
	}

	/**
	 * Deletes only the summary row; the messages themselves remain and are removed by
	 * removeHistoryMessage.
	 */
	@Override
	public int removeRecentContact(String user, String username) {
		SuleLog.v("removeRecentContact", "username:" + username);
		return db.delete("conversation", "user = ? and username = ?", new String[] {
				user, username });
	}
	
	/**
	 * username is bound twice, so a row is deleted when either its username or its phone equals
	 * it. Returns the number deleted, which can be more than one.
	 */
	@Override
	public int removeFriend(String user, String username) {
		return db.delete("contact", "user = ? and (username = ? or phone = ?)", new String[] {
				user, username, username });
	}

	/**
	 * Matches by username or phone like removeFriend and returns the first match or null; unlike
	 * findFriends, sign is not read.
	 */
	@Override
	public Contact findFriend(String user, String username) {
		Contact contact = null;
		String findSql = "select * from contact where user = ? and (username = ? or phone = ?)";
		Cursor cursor = db
				.rawQuery(findSql, new String[] { user, username, username });
		if (cursor.moveToNext()) {
			contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
		}
		cursor.close();
		return contact;
	}

	/**
	 * Finalization is the only path to closeDataBase in this class, so the shared database stays
	 * open until the last instance is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeDataBase();
		super.finalize();
	}

	/**
	 * SQLiteOpenHelper hands back its cached open database on each call, so every instance holds
	 * the same connection.
	 */
	private void openDatabase() throws SQLException {
		db = DBHelper.getWritableDatabase();
	}

	private void closeDataBase() {
		// The last instance closes the shared helper and clears the static reference, so the next
		// constructor builds a new helper. The database is the helper's, shared by all instances.
		if (instances.decrementAndGet() == 0) {
			DBHelper.close();
			db.close();
			DBHelper = null;
		}
		// Each finalized instance drops its own reference, even when other instances still use the
		// shared database.
		db = null;
	}

	/**
	 * Opens the database file at SQL.DEFAULT_DATABASE_VERSION; on first open SQLiteOpenHelper
	 * compares that with the stored version and calls onCreate for a new file or onUpgrade for an
	 * older one.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "suledb", null, SQL.DEFAULT_DATABASE_VERSION);
			SuleLog.v("SuLeDb", "initial database");
		}

		/**
		 * Fresh install: creates all five tables. New contact rows get groupid 1 unless a group is
		 * given.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			SuleLog.v("SuLeDb", "create tables");
			db.execSQL(SQL.TABLE_MESSAGE_CREATE);
			db.execSQL("CREATE TABLE \"contactgroup\" (\n\"name\"  TEXT(100) NOT NULL,\n\"sort\"  INTEGER NOT NULL,\n\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT\n);");
			db.execSQL("CREATE TABLE \"contact\" (\n\"user\"  text NOT NULL,\n\"username\"  text NOT NULL,\n\"password\"  text,\n\"nickname\"  text NOT NULL,\n\"email\"  text,\n\"net\"  integer,\n\"sign\"  text,\n\"groupid\"  integer DEFAULT 1,\n\"phone\"  text NOT NULL\n);");
			db.execSQL(SQL.TABLE_SESSION_CREATE);
			db.execSQL(SQL.TABLE_CONVERSATION_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			SuleLog.v("SuLeDb", "Upgrading database from version "+ oldVersion + " to " + newVersion
					+ ",which will destroy all old data");
			// Version 1's case brings it to the current schema; later cases fall through, so a
			// database more than one version behind gets each later version's steps.
			ArrayList<String> upgrade_sqls = getUpgradeSqls(oldVersion, newVersion, db);
			// SQLiteOpenHelper runs onUpgrade inside a transaction, so an exception from any
			// statement rolls them all back and the stored version stays unchanged. Statements run
			// in list order, so later ones can rely on tables that earlier ones created.
			if (!upgrade_sqls.isEmpty()) {
				for (Iterator<String> it = upgrade_sqls.iterator(); it.hasNext();) {
					String current_sql = it.next();
					db.execSQL(current_sql);
				}
			}
		}

		/**
		 * new_version is never read; the statements depend only on old_version and, for version 1,
		 * on the session row.
		 */
		private ArrayList<String> getUpgradeSqls(int old_version, int new_version,
				SQLiteDatabase db) {
			ArrayList<String> upgrade_sqls = new ArrayList<String>();
			// Case 2 falls through to case 3; case 1 ends in break. A version not listed yields an
			// empty list, and nothing runs.
			switch (old_version) {
			// Version 1 needs the signed-in user's name and nickname, so it reads the first
			// session row now and embeds both as escaped literals in the statements below. With an
			// empty session table, both stay empty.
			case 1:
				//get current user name
				String sql = "select * from session";
				Cursor cursor = db.rawQuery(sql, null);
				String current_user_name = "";
				String current_user_nickname = "";
				if (cursor.moveToFirst()) {
					current_user_name = cursor.getString(cursor.getColumnIndex("username"));
					current_user_nickname = cursor.getString(cursor.getColumnIndex("nickname"));
				}
				cursor.close();
				//trim nickname
				current_user_nickname=current_user_nickname.trim();
				// sqlEscapeString wraps a value in single quotes and doubles any embedded quote,
				// so a nickname it's becomes 'it''s' and cannot end the literal early.
				String quoted_user_name = DatabaseUtils.sqlEscapeString(current_user_name);
				// The insert below takes coalesce(nullif(sender, me), nullif(receiver, me)) as the
				// conversation partner, whichever side is not the current user, and picks the
				// partner's nickname the same way. Example: sender me and receiver bob give bob.
				// Each message's createtime becomes the conversation time.
				String quoted_user_nickname = DatabaseUtils.sqlEscapeString(current_user_nickname);
				
				//create conversation table
				upgrade_sqls.add(SQL.TABLE_CONVERSATION_CREATE);
				//create conversation data from message and friend
				upgrade_sqls
						.add("INSERT INTO conversation (user,username,nickname,message,status,time) SELECT "
								+ quoted_user_name
								+ ",coalesce(nullif(sender,"
								+ quoted_user_name
								+ "), nullif(receiver,"
								+ quoted_user_name
								+ ")),coalesce(nullif(sendernickname,"
								+ quoted_user_nickname
								+ "), nullif(receivernickname,"
								+ quoted_user_nickname
								+ ")),message,status,createtime FROM message, friend WHERE sender = friend.username or receiver = friend.username and friend.user="
								+ quoted_user_name + " ORDER BY id DESC");
				// keep only the latest conversation of each contact
				upgrade_sqls
						.add("DELETE FROM conversation WHERE time not in (select max(time) from conversation group by username)");
				//create contact group table
				upgrade_sqls.add("CREATE TABLE \"contactgroup\" (\n\"name\"  TEXT(100) NOT NULL,\n\"sort\"  INTEGER NOT NULL,\n\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT\n);");
				break;
			// Existing contact rows take groupid 1 from the column default, and the group table is
			// created before falling into case 3.
			case 2:
				//create new column
				upgrade_sqls.add("ALTER TABLE contact ADD groupid integer DEFAULT 1");
				upgrade_sqls.add("CREATE TABLE \"contactgroup\" (\n\"name\"  TEXT(100) NOT NULL,\n\"sort\"  INTEGER NOT NULL,\n\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT\n);");
			case 3:
				// Version 4 adds the conversation sender column, which
				// updateConversationStatus and getRecentContactData read.
				upgrade_sqls.add("ALTER TABLE conversation ADD sender text");
				break;
			}
			return upgrade_sqls;
		}

	}

	/**
	 * Messages sent from userid to username with the given status and created before createTime,
	 * ordered by id; only that one direction is searched, unlike findHistoryList.
	 */
	@Override
	public List<Message> findMessageByStatus(String userid, String username,
			Status status, long createTime) {
		List<Message> messages = new ArrayList<Message>();
		String sql = "select * from message where sender = ? and receiver = ? and status = ? and createtime < ? order by id";
		Cursor cursor = db.rawQuery(
				sql,
				new String[] { userid, username, status.getName(),
						String.valueOf(createTime) });
		while (cursor.moveToNext()) {
			Message message = new Message();
			message.setId(cursor.getInt(cursor.getColumnIndex("id")));
			message.setSender(cursor.getString(cursor.getColumnIndex("sender")));
			message.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
			message.setReceiverNickName(cursor.getString(cursor
					.getColumnIndex("receivernickname")));
			message.setCreateTime(cursor.getLong(cursor.getColumnIndex("createtime")));
			message.setReceiveTime(cursor
					.getLong(cursor.getColumnIndex("receivetime")));
			message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
			message.setSenderNickName(cursor.getString(cursor
					.getColumnIndex("sendernickname")));
			message.setStatus(Message.Status.valueOf(cursor.getString(cursor
					.getColumnIndex("status"))));
			message.setType(Message.Type.valueOf(cursor.getString(cursor
					.getColumnIndex("type"))));
			messages.add(message);
		}
		cursor.close();
		return messages;
	}

	/**
	 * The keyword is wrapped in % and bound four times, so a contact matches when nickname, phone,
	 * username or sign contains it; SQLite's LIKE ignores ASCII case. A % or _ inside keyword acts
	 * as a wildcard. Results sort by sign, though sign is not in the returned columns.
	 */
	@Override
	public List<Contact> searchFriendsByName(String user, String keyword) {
		List<Contact> contacts = new ArrayList<Contact>();
		
		Cursor cursor = db
				.query("contact",
						new String[] { "user", "username", "phone", "password",
								"nickname", "net", "email" },
						" user=? and (nickname like ? or phone like ? or username like ? or sign like ?)",
						new String[] { user, "%" + keyword + "%",
								"%" + keyword + "%", "%" + keyword + "%",
								"%" + keyword + "%" }, null, null, " sign");
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contacts.add(contact);
		}
		cursor.close();
		
		return contacts;
	}

	/**
	 * Sets the status of every message from userid to username, whatever its current status; the
	 * reverse direction is not touched.
	 */
	@Override
	public void updateAllMessageStatus(String userid, String username,
			Status status) {
		ContentValues values = new ContentValues();
		values.put("status", status.getName());
		db.update("message", values, "sender = ? and receiver = ?", new String[] {
				userid, username });
	}

	/**
	 * Identifies a message by sender, receiver and createtime, the same triple findMessage uses;
	 * every row sharing that triple is updated.
	 */
	@Override
	public void updateMessageStatus(String sender, String receiver,
			long createtime, Status status) {
		ContentValues values = new ContentValues();
		values.put("status", status.getName());
		db.update("message", values, "sender = ? and receiver = ? and createtime = ?",
				new String[] { sender, receiver, String.valueOf(createtime) });
	}

	/**
	 * receiver is bound before sender because the SQL names them in that order. limit 1 keeps a
	 * single row when several share the triple, and the result is null when none do.
	 */
	@Override
	public Message findMessage(String sender, String receiver, long createTime) {
		Message message = null;
		String sql = "select * from message where receiver = ? and sender = ? and createtime = ? limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { receiver, sender,
				String.valueOf(createTime) });
		if (cursor.moveToNext()) {
			message = new Message();
			message.setId(cursor.getInt(cursor.getColumnIndex("id")));
			message.setSender(cursor.getString(cursor.getColumnIndex("sender")));
			message.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
			message.setReceiverNickName(cursor.getString(cursor
					.getColumnIndex("receivernickname")));
			message.setCreateTime(cursor.getLong(cursor.getColumnIndex("createtime")));
			message.setReceiveTime(cursor
					.getLong(cursor.getColumnIndex("receivetime")));
			message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
			message.setSenderNickName(cursor.getString(cursor
					.getColumnIndex("sendernickname")));
			message.setStatus(Message.Status.valueOf(cursor.getString(cursor
					.getColumnIndex("status"))));
			message.setType(Message.Type.valueOf(cursor.getString(cursor
					.getColumnIndex("type"))));
		}
		cursor.close();
		return message;
	}

	@Override
	public Set<String> findUnsuccessfullySentMessageReceivers(String sender, Status status) {
		// messages created between five minutes and twenty seconds ago
		long creattime = System.currentTimeMillis()-20000;
		long mincreattime = System.currentTimeMillis()-1000 * 60 * 5;
		// Grouping gives one row per receiver, and the loop drops null or blank names. Example: at
		// time T, a message created at T-60000 qualifies, one at T-10000 is too recent and one at
		// T-400000 too old, since the window is T-300000 to T-20000.
		String sql = "select receiver from message where sender = ? and status = ? and createtime > ? and createtime < ?  group by receiver order by id";
		Cursor cursor = db.rawQuery(sql,
				new String[] { sender, status.getName(), String.valueOf(mincreattime), String.valueOf(creattime) });
		Set<String> receivers = new HashSet<String>();
		while (cursor.moveToNext()) {
			String receiver = cursor.getString(cursor.getColumnIndex("receiver"));
			if (receiver != null && !receiver.trim().equals("")) {
				receivers.add(receiver);
			}
		}
		cursor.close();
		return receivers;
	}

	/**
	 * Sets net to 1, the value the readers treat as true, on the user's contact matched by
	 * username or phone.
	 */
	@Override
	public void updateFriendToSystemUser(String user, String username) {
		ContentValues friendCv = new ContentValues();
		friendCv.put("net", 1);
		db.update("contact", friendCv, " user = ? and (username = ? or phone = ?)",
				new String[] { user, username, username });
	}

	/**
	 * Re-keys local data from the contact's phone number to its username. The contact row gets
	 * username, email and net 1; messages the phone sent to user and messages user sent to the
	 * phone get the username as sender or receiver; and the conversation row keyed by the phone is
	 * renamed. Each update matches its own rows, so their order does not change the outcome.
	 */
	@Override
	public void mergeFriendData(String user, Contact contact) {
		ContentValues friendValues = new ContentValues();
		friendValues.put("username", contact.getUsername());
		friendValues.put("email", contact.getEmail());
		friendValues.put("net", 1);
		db.update("contact", friendValues, " user = ? and phone = ?", new String[] {
				user, contact.getPhone() });

		ContentValues sendValues = new ContentValues();
		sendValues.put("sender", contact.getUsername());
		db.update("message", sendValues, " sender = ? and receiver = ?", new String[] {
				contact.getPhone(), user });
		ContentValues receiverValues = new ContentValues();
		receiverValues.put("receiver", contact.getUsername());
		db.update("message", receiverValues, " sender = ? and receiver = ?",
				new String[] { user, contact.getPhone() });

		ContentValues converData = new ContentValues();
		converData.put("username", contact.getUsername());
		db.update("conversation", converData, " user = ? and username = ?",
				new String[] { user, contact.getPhone() });

	}

	/**
	 * True when no message from userid to username exists; messages received from username do not
	 * count.
	 */
	@Override
	public boolean checkIfFirstSMSMessage(String userid, String username) {
		String sql = "select * from message where sender = ? and receiver = ? limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { userid, username });
		boolean isfirst = true;
		if (cursor.moveToNext()) {
			isfirst = false;
		}
		cursor.close();
		return isfirst;
	}

	/**
	 * Empties all five tables but keeps their schema; each statement is its own execSQL call.
	 */
	@Override
	public void clear() {
		db.execSQL("delete from message");
		db.execSQL("delete from session");
		db.execSQL("delete from contact");
		db.execSQL("delete from conversation");
		db.execSQL("delete from contactgroup");
	}

	@Override
	public List<ConversationData> getRecentContactData(String user, int offset,
			int limit) {
		// The left join keeps conversations with no matching contact of this user. Their net is
		// null, which getInt reads as 0, so they are reported as non-members.
		String sql = "select cv.*,ct.net from conversation cv left join "
				+ " contact ct on ct.username = cv.username and ct.user = cv.user where cv.user=? order by time desc limit ? offset ?";
		// limit is bound before offset, and rows come newest first. Example: offset 0, limit 15
		// gives the 15 most recent conversations.
		Cursor cursor = db.rawQuery(sql,
				new String[] { user, String.valueOf(limit), String.valueOf(offset) });
		List<ConversationData> cds = new ArrayList<ConversationData>();
		while (cursor.moveToNext()) {
			ConversationData conversation = new ConversationData();
			conversation.setUser(cursor.getString(cursor.getColumnIndex("user")));
			conversation.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			conversation.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			conversation.setMessage(cursor.getString(cursor.getColumnIndex("message")));
			// The sender column exists from schema version 4 on; the upgrade adds it to older
			// tables.
			conversation.setSender(cursor.getString(cursor.getColumnIndex("sender")));
			conversation.setStatus(Status.valueOf(cursor.getString(cursor
					.getColumnIndex("status"))));
			conversation.setTime(cursor.getLong(cursor.getColumnIndex("time")));
			conversation.setIsSuleMember(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			cds.add(conversation);
		}
		cursor.close();
		SuleLog.v("getRecentContactData", "total:" + cds.size());
		return cds;
	}

	/**
	 * Uses the same cv.user filter as getRecentContactData, counting the conversation table alone
	 * without the join.
	 */
	@Override
	public int getRecentContactDataCount(String user) {
		String sql = "select count(*) from conversation where user = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { user });
		int total = 0;
		if (cursor.moveToNext()) {
			total = cursor.getInt(0);
		}
		cursor.close();
		return total;
	}

	/**
	 * Deletes by id and returns the number of rows removed.
	 */
	@Override
	public int deleteMessageById(int id) {
		return db.delete("message", "id=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Removes the full history between the pair in both directions; the conversation summary row
	 * stays until removeRecentContact.
	 */
	@Override
	public int removeHistoryMessage(String user, String username) {
		return db.delete(
				"message",
				"(sender=? and receiver=?) or (receiver=? and sender=?)",
				new String[] { user, username, user, username });
	}

	/**
	 * The left join pairs each contact with every message exchanged with user, and grouping by
	 * username collapses that to one row per contact. Contacts with no messages survive with a
	 * NULL b.id, which SQLite sorts last in descending order.
	 */
	@Override
	public List<Contact> getFriendListOrderByRencentContact(String user) {
		List<Contact> contacts = new ArrayList<Contact>();
		String sql = "select a.* from contact a left join message b on ((a.user = b.sender and a.username=b.receiver) or (a.user = b.receiver and a.username=b.sender)) where a.user=? group by username order by b.id desc ";
		Cursor cursor = db.rawQuery(sql, new String[] { user });
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}

	/**
	 * Changes only the status column of the summary row; message, time and sender stay as they
	 * were.
	 */
	@Override
	public void updateConversationStatus(String user, String username, Status status) {
		ContentValues values = new ContentValues();
		values.put("status", status.getName());
		db.update("conversation", values, " user = ? and username = ?", new String[] {
				user, username });
	}

	/**
	 * Refreshes the summary row with the message text, its time as seen from user through
	 * getRealTime, and its sender. It only updates, so nothing is written when no summary row
	 * exists yet.
	 */
	@Override
	public void updateConversationStatus(String user, String username, Message messageData) {
		ContentValues values = new ContentValues();
		values.put("message", messageData.getMessage());
		values.put("time", messageData.getRealTime(user));
		values.put("sender", messageData.getSender());
		db.update("conversation", values, " user = ? and username = ?", new String[] {
				user, username });
	}

	/**
	 * Rebuilds the contact table. It reads each local contact's username, nickname and sign, sends
	 * the usernames to the server, drops and recreates contact with the current columns, and
	 * inserts one row per server result with net 1, the server's email and phone, and the local
	 * nickname and sign. Only usernames the server returns are reinserted. The friend table is
	 * dropped last.
	 */
	@Override
	public void upgradeContactTableForV1(String current_user_name) {
		//query all the contact(my friends)
		String sql = "select username,nickname ,sign FROM contact";
		Cursor cursor = db.rawQuery(sql, null);
		HashMap<String, Contact> my_contacts = new HashMap<String, Contact>();
		
		if (cursor.getCount() > 0) {
			// create all the collection of the contacts stored in local database
			while (cursor.moveToNext()) {
				String nick_name = cursor.getString(cursor.getColumnIndex("nickname"));
				String user_name = cursor.getString(cursor.getColumnIndex("username"));
				String sign = cursor.getString(cursor.getColumnIndex("sign"));
				Contact contact = new Contact();
				contact.setNet(true);
				contact.setUsername(user_name);
				contact.setSign(sign);
				contact.setNickName(nick_name);
				// Keyed by username, so duplicate usernames keep the last row's nickname and sign.
				my_contacts.put(user_name, contact);
			}
			
		}
		cursor.close();
		//query detail information of contacts from remote server
		
		SuleServerRemoteAccess http_access = new SuleServerRemoteAccess();
		// Each returned contact is later looked up in my_contacts by username to restore its local
		// nickname and sign, so every returned username must be one of these keys.
		List<Contact> contacts = http_access.searchContactsByNames(my_contacts.keySet(),current_user_name);
		
		//drop contact table 
		db.execSQL("DROP TABLE contact");
		// recreate contact table
		db.execSQL("CREATE TABLE \"contact\" ("
			+"\n\"user\"  text NOT NULL,"  //which user he/she belongs to
			+"\n\"username\"  text NOT NULL,"
			+"\n\"password\"  text,"
			+"\n\"nickname\"  text NOT NULL,"
			+"\n\"email\"  text,"
			+"\n\"net\"  integer,"
			+"\n\"sign\"  text,"
			+"\n\"groupid\"  integer DEFAULT 1,"
			+"\n\"phone\"  text NOT NULL"+"\n"
		+");"); 
		
		//insert all my friend information
		if (!contacts.isEmpty()) {
			int contacts_length = contacts.size();
			for (int i = 0; i < contacts_length; i++) {
				Contact current_contact = contacts.get(i);
				String current_contact_username = current_contact.getUsername();
				// String.valueOf turns any null field into the text null before binding, so NOT
				// NULL columns such as phone get text rather than SQL NULL.
				db.execSQL("INSERT INTO contact (user, username, nickname, email, net, phone, sign) VALUES (?, ?, ?, ?, 1, ?, ?)",
						new Object[] {
								String.valueOf(current_user_name),
								String.valueOf(current_contact_username),
								String.valueOf(my_contacts.get(current_contact_username).getNickName()),
								String.valueOf(current_contact.getEmail()),
								String.valueOf(current_contact.getPhone()),
								String.valueOf(my_contacts.get(current_contact_username).getSign()) });
			}
		}
		//drop friend table
		db.execSQL("DROP TABLE friend");
	}

	/**
	 * Returns the distinct usernames of every contact row, for all users, because no user filter
	 * is applied.
	 */
	@Override
	public Set<String> getContactsNames() {
		//query all the contact(my friends)
		String sql = "select username,nickname,sign FROM contact";
		Cursor cursor = db.rawQuery(sql, null);
		HashMap<String, Contact> my_contacts = new HashMap<String, Contact>();
		
		if (cursor.getCount() > 0) {
			// create all the collection of the contacts stored in local database
			while (cursor.moveToNext()) {
				String nick_name = cursor.getString(cursor.getColumnIndex("nickname"));
				String user_name = cursor.getString(cursor.getColumnIndex("username"));
				String sign = cursor.getString(cursor.getColumnIndex("sign"));
				Contact contact = new Contact();
				contact.setNet(true);
				contact.setUsername(user_name);
				contact.setSign(sign);
				contact.setNickName(nick_name);
				my_contacts.put(user_name, contact);
			}
			
		}
		cursor.close();
		
		return my_contacts.keySet();
	}

	/**
	 * Runs a throwaway select and closes its cursor. SQLite raises SQLiteException for an unknown
	 * table, and any SQLiteException here gives false. tbname is concatenated because a table name
	 * cannot be a bind parameter.
	 */
	@Override
	public boolean isTableExists(String tbname) {
		try {
			db.rawQuery("SELECT 1 FROM " + tbname, null).close();
		} catch (SQLiteException e) {
			return false;
		}
		return true;
	}

	/**
	 * Contacts of user whose net equals 0. The text "0" compares as 0 under the column's integer
	 * affinity, and rows with NULL net are excluded.
	 */
	@Override
	public List<Contact> getNotInvitedFriendFromLocalDB(String user) {
		List<Contact> contacts = new ArrayList<Contact>();
		String sql = "select * from contact where net=? and user=?";
		Cursor cursor = db.rawQuery(sql, new String[] { "0", user });
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}

	/**
	 * @return if the contact is a Sule member
	 */
	@Override
	public boolean isSuleMember(String contact_username) {
		// Searches all users' contact rows for username with net 1 and returns true if at least
		// one exists.
		Cursor c = db.rawQuery("select 1 from contact where username = ? and net=1",
									new String[]{contact_username});
		int count = c.getCount();
		c.close();
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reassigns every contact row whose user is the literal text my to the given user; rows owned
	 * by other users are untouched.
	 */
	@Override
	public void updateContactsToMyFriend(String user) {
		ContentValues values = new ContentValues();
		values.put("user", user);
		db.update("contact", values, " user = ?", new String[] {
				"my" });
	}

	/**
	 * contacts of the user whose sign equals the given value
	 */
	@Override
	public List<Contact> getUnSignedContacts(String my,String sign) {
		// sign is bound before my to follow the placeholder order.
		List<Contact> contacts = new ArrayList<Contact>();
		String sql = "select * from contact where sign =? and user =?";
		Cursor cursor = db.rawQuery(sql, new String[] { sign, my });
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}

	/**
	 * Writes sign and nickname together on each matching row, since the username-or-phone match
	 * can hit more than one.
	 */
	@Override
	public void updateContctSignAndNickname(String user, String contact_username, String sign,
											String nick_name) {
		ContentValues values = new ContentValues();
		values.put("sign", sign);
		values.put("nickname", nick_name);
		// This matches the user's contact by username or phone.
		db.update("contact", values, " user = ? and (username=? or phone =?)", new String[] {
				user, contact_username, contact_username});
	}

	@Override
	public List<Contact> searchContactByGroupName(String user, String query, String nowGroupName) {
		List<Contact> contacts = new ArrayList<Contact>();
		// The keyword is wrapped in % below, and the user's contacts are limited to the named group
		// through groupid.
		String sql = "select a.* from contact a inner join contactgroup b on a.groupid=b.id and b.name=? and a.user=? and(a.sign like ? or a.username like ? or a.phone like ? or a.nickname like ?);";
		query="%"+query+"%";
		// Bind order follows the placeholders: group name, user, then the wrapped keyword four
		// times. Example: query an matches a contact in that group whose sign, username, phone or
		// nickname contains an. For an inner join, conditions in ON filter the same as in WHERE.
		Cursor cursor = db.rawQuery(sql, new String[] { nowGroupName,user,query,query,query,query });
		while (cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.setUserId(cursor.getString(cursor.getColumnIndex("user")));
			contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			contact.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			contact.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
			contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setNet(cursor.getInt(cursor.getColumnIndex("net")) == 1);
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}
}
