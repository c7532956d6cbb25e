/*
 * Holds the SQLite schema of the local chat store as constants: the database name and version,
 * table names, one nested class of column names per table, and CREATE TABLE statements. The
 * message, session, contact and conversation statements are assembled at class load from the
 * column constants. Changing a constant therefore changes the created schema and every query built
 * from that constant. The contactgroup statement is a literal string, so its table and column
 * names do not follow the constants.
 */
package com.lanbetra.android.chat.sqllite;

public class SQL {
	/**
	 * Log tag for database code.
	 */
	public static final String TAG = "SuLeDb";

	/**
	 * Version number paired with DATABASE_NAME below.
	 */
	public static final int DEFAULT_DATABASE_VERSION = 4;
	public static final String DATABASE_NAME = "suledb";
	/*
	 * table
	 */
	public class Table {
		
		/**
		 * contact groups of each user
		 */
		public static final String CONTACTGROUP = "contactgroup";
		
		/**
		 * contact table, all the user and friends saved here
		 */
		public static final String CONTACT = "contact";
		
		/**
		 * recent contact table, for each user it stores the latest message
		 * of the conversation between user and friend
		 */
		public static final String CONVERSATION = "conversation";
		
		public static final String MESSAGE = "message";
		public static final String SESSION = "session";
	}

	/*
	 * message fields
	 */
	public class MessageTableColumns {

		/**
		 * id is the only constrained message column, an INTEGER PRIMARY KEY AUTOINCREMENT NOT
		 * NULL; every other column accepts null.
		 */
		public static final String COLUMN_ID = "id";

		/**
		 * which user the message is send to
		 */
		public static final String COLUMN_RECEIVER = "receiver";

		public static final String COLUMN_RECEIVERNICKNAME = "receivernickname";

		public static final String COLUMN_SENDER = "sender";

		public static final String COLUMN_SENDERNICKNAME = "sendernickname";

		/**
		 * Status is stored as text, not as a number.
		 */
		public static final String COLUMN_STATUS = "status";

		public static final String COLUMN_TYPE = "type";

		/**
		 * This column is named "message", the same as its table.
		 */
		public static final String COLUMN_MESSAGE = "message";

		/**
		 * createtime and receivetime are NUMERIC columns, unlike the text columns around them.
		 */
		public static final String COLUMN_CREATETIME = "createtime";
		public static final String COLUMN_RECEIVETIME = "receivetime";

	}
	/*
	 * table message 
	 */
	public static final String TABLE_MESSAGE_CREATE = new StringBuffer("create table ")
			.append(Table.MESSAGE)
			.append("(")
			.append(MessageTableColumns.COLUMN_ID)
			.append(" integer PRIMARY KEY AUTOINCREMENT NOT NULL,")
			.append(MessageTableColumns.COLUMN_MESSAGE)
			.append(" text,")
			.append(MessageTableColumns.COLUMN_SENDER)
			.append(" text,")
			.append(MessageTableColumns.COLUMN_SENDERNICKNAME)
			.append(" text,")
			.append(MessageTableColumns.COLUMN_STATUS)
			.append(" text,")
			.append(MessageTableColumns.COLUMN_CREATETIME)
			.append(" NUMERIC,")
			.append(MessageTableColumns.COLUMN_RECEIVETIME)
			.append(" NUMERIC,")
			.append(MessageTableColumns.COLUMN_TYPE)
			.append(" text,")
			.append(MessageTableColumns.COLUMN_RECEIVER)
			.append(" text,")
			.append(MessageTableColumns.COLUMN_RECEIVERNICKNAME)
			.append(" text );").toString();

	/*
	 * table session
	 */
	public class SessionTableColumns {

		public static final String COLUMN_USERNAME = "username";
		public static final String COLUMN_PASSWORD = "password";
		public static final String COLUMN_NICKNAME = "nickname";
		/**
		 * Unlike the other column names, this one is in mixed case.
		 */
		public static final String COLUMN_REGISTRATIONID = "registrationId";

		/**
		 * logintime is the only NUMERIC column of the session table.
		 */
		public static final String COLUMN_LOGINTIME = "logintime";

		public static final String COLUMN_EMAIL = "email";
		public static final String COLUMN_PHONE = "phone";
	}

	/**
	 * Session table with seven columns and no key or NOT NULL constraint, so the schema itself
	 * allows several rows and null values.
	 */
	public static final String TABLE_SESSION_CREATE = new StringBuffer()
			.append("create table ").append(Table.SESSION).append("(")
			.append(SessionTableColumns.COLUMN_USERNAME).append(" text,")
			.append(SessionTableColumns.COLUMN_PASSWORD).append(" text,")
			.append(SessionTableColumns.COLUMN_NICKNAME).append(" text,")
			.append(SessionTableColumns.COLUMN_REGISTRATIONID)
			.append(" text,")
			.append(SessionTableColumns.COLUMN_LOGINTIME).append(" NUMERIC,")
			.append(SessionTableColumns.COLUMN_EMAIL).append(" text,")
			.append(SessionTableColumns.COLUMN_PHONE).append(" text").append(");")
		.toString();
	
	/*
	 * table contact
	 */
	public class ContactTableColumns {

		/**
		 * In TABLE_CONTACT_CREATE, user and username are both NOT NULL, and the table has no
		 * primary key.
		 */
		public static final String COLUMN_USER = "user";

		public static final String COLUMN_USERNAME = "username";

		public static final String COLUMN_PASSWORD = "password";

		/**
		 * nickname column can not be null
		 */
		public static final String COLUMN_NICKNAME = "nickname";

		public static final String COLUMN_EMAIL = "email";

		/**
		 * whether the friend is a 'net friend'
		 */
		public static final String COLUMN_NET = "net";

		/**
		 * Text kept for sorting; GetCallLog2 fills it from the first characters of the nickname.
		 */
		public static final String COLUMN_SIGN = "sign";

		/**
		 * Declared with DEFAULT 1, so a contact inserted without a group gets group id 1.
		 */
		public static final String COLUMN_GROUP = "groupid";

		/**
		 * the phone number relates a chatting friend with the friend of the
		 * local phone contacts; normalize it before saving it.
		 */
		public static final String COLUMN_PHONE = "phone";
	}

	/**
	 * Identifiers are double-quoted and lines end in newlines; phone is NOT NULL, so every contact
	 * row needs a phone value.
	 */
	public static final String TABLE_CONTACT_CREATE = new StringBuffer()
			.append("CREATE TABLE \"").append(Table.CONTACT).append("\" (\n")
			.append("\"").append(ContactTableColumns.COLUMN_USER)
			.append("\"  text NOT NULL,\n").append("\"")
			.append(ContactTableColumns.COLUMN_USERNAME)
			.append("\"  text NOT NULL,\n").append("\"")
			.append(ContactTableColumns.COLUMN_PASSWORD)
			.append("\"  text,\n").append("\"")
			.append(ContactTableColumns.COLUMN_NICKNAME)
			.append("\"  text NOT NULL,\n").append("\"")
			.append(ContactTableColumns.COLUMN_EMAIL).append("\"  text,\n")
			.append("\"").append(ContactTableColumns.COLUMN_NET)
			.append("\"  integer,\n").append("\"")
			.append(ContactTableColumns.COLUMN_SIGN).append("\"  text,\n")
			.append("\"").append(ContactTableColumns.COLUMN_GROUP)
			.append("\"  integer DEFAULT 1,\n").append("\"")
			.append(ContactTableColumns.COLUMN_PHONE)
			.append("\"  text NOT NULL\n").append(");").toString();

	/*
	 * table contactgroup
	 */
	public final static String TABLE_CONTACTGROUP_CREATE = "CREATE TABLE \"contactgroup\" (\n"
			+ "\"name\"  TEXT(100) NOT NULL,\n"
			+ "\"sort\"  INTEGER NOT NULL,\n"
			+ "\"id\"  INTEGER PRIMARY KEY AUTOINCREMENT\n"
			+ ");";

	/*
	 * table conversation
	 */
	public class ConversationTableColumns {
		/**
		 * which user this recent contact belong to
		 */
		public static final String COLUMN_USER = "user";

		/**
		 * the contact of this particular recent contact
		 */
		public static final String COLUMN_USERNAME = "username";

		/**
		 * nickname is NOT NULL in TABLE_CONVERSATION_CREATE, like user and username; the table has
		 * no key, so the schema does not keep one row per user and contact.
		 */
		public static final String COLUMN_NICKNAME = "nickname";

		public static final String COLUMN_MESSAGE = "message";

		/**
		 * the sender of the message
		 */
		public static final String COLUMN_SENDER = "sender";

		/**
		 * The constant is named for the message status, but the column itself is called "status".
		 */
		public static final String COLUMN_MESSAGE_STATUS = "status";
		
		/**
		 * time of the message
		 */
		public static final String COLUMN_TIME = "time";
	}

	/**
	 * stores the most recent message of each conversation, so it need not be
	 * queried from the whole message table
	 */
	public static final String TABLE_CONVERSATION_CREATE = new StringBuffer()
			.append("create table ").append(Table.CONVERSATION).append("(")
			.append(ConversationTableColumns.COLUMN_USER)
			.append(" text not null, ")
			.append(ConversationTableColumns.COLUMN_USERNAME)
			.append(" text not null,")
			.append(ConversationTableColumns.COLUMN_NICKNAME)
			.append(" text not null,")
			.append(ConversationTableColumns.COLUMN_MESSAGE).append(" text, ")
			.append(ConversationTableColumns.COLUMN_MESSAGE_STATUS)
			.append(" text, ").append(ConversationTableColumns.COLUMN_SENDER)
			.append(" text, ")
			.append(ConversationTableColumns.COLUMN_TIME).append(" NUMERIC").append(");")
			.toString();
		
}
