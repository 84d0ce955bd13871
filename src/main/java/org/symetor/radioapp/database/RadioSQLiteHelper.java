/*
 * Defines the table and column names that RadioDataSource uses and creates the four tables the app
 * stores: versions, favourites, channels and streams. SQLiteOpenHelper calls onCreate when the
 * file is first opened and onUpgrade when the stored schema version is below DATABASE_VERSION. The
 * upgrade drops every table and builds them all again.
 */
package org.symetor.radioapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Every table uses the same _id column as its integer primary key. Each column array is the
 * projection RadioDataSource queries with, and readers look columns up by name, so the order
 * within an array does not matter.
 */
public class RadioSQLiteHelper extends SQLiteOpenHelper {

	// setting tables
	public static final String TABLE_VERSIONS = "versions";

	// setting columns
	public static final String COLUMN_ID = "_id";

	public static final String VERSIONS_COLUMN_VALUE = "value";

	// setting columns array
	public static final String[] VERSIONS_COLUMNS = { COLUMN_ID,
			VERSIONS_COLUMN_VALUE };

	// favorites tables
	public static final String TABLE_FAVORITES = "favorites";

	// favorites columns
	public static final String FAVORITES_COLUMN_SONG_ID = "songId";
	/**
	 * In favourites, image and lastUpdated are the only columns allowed to be null. The UNIQUE
	 * (artist, title) ON CONFLICT REPLACE clause makes a repeated artist and title pair overwrite
	 * the earlier row.
	 */
	public static final String FAVORITES_COLUMN_IMAGE = "image";
	public static final String FAVORITES_COLUMN_ARTIST = "artist";
	public static final String FAVORITES_COLUMN_TITLE = "title";
	public static final String FAVORITES_COLUMN_LAST_UPDATED = "lastUpdated";

	// favorites columns array
	public static final String[] FAVORITES_COLUMNS = { COLUMN_ID,
			FAVORITES_COLUMN_SONG_ID, FAVORITES_COLUMN_IMAGE,
			FAVORITES_COLUMN_ARTIST, FAVORITES_COLUMN_TITLE,
			FAVORITES_COLUMN_LAST_UPDATED };

	// stream tables
	public static final String TABLE_STREAM = "stream";

	// stream columns
	public static final String STREAM_COLUMN_CHANNEL_ID = "channelId";
	/**
	 * A stream row points at its channel through channelId, which holds the channel's _id. No
	 * foreign key is declared, so SQLite does not check that the channel exists. SQLite also
	 * ignores the sizes in text(n), so those lengths are not enforced.
	 */
	public static final String STREAM_COLUMN_FORMAT = "format";
	public static final String STREAM_COLUMN_GET_META_AUTO = "getMetaAuto";
	public static final String STREAM_COLUMN_MAIN = "main";
	public static final String STREAM_COLUMN_TITLE = "title";
	public static final String STREAM_COLUMN_URL = "url";

	// stream columns array
	public static final String[] STREAM_COLUMNS = { COLUMN_ID,
			STREAM_COLUMN_URL, STREAM_COLUMN_FORMAT, STREAM_COLUMN_CHANNEL_ID,
			STREAM_COLUMN_MAIN, STREAM_COLUMN_TITLE, STREAM_COLUMN_GET_META_AUTO };

	// channel tables
	public static final String TABLE_CHANNEL = "channel";

	// channel columns
	public static final String CHANNEL_COLUMN_LOGO_URL = "logoUrl";
	/**
	 * Channel and stream both use the column names main and title, which works because each table
	 * has its own columns.
	 */
	public static final String CHANNEL_COLUMN_MAIN = "main";
	public static final String CHANNEL_COLUMN_META_SONGS_NUMBER = "metaSongsNumber";
	public static final String CHANNEL_COLUMN_META_URL = "metaUrl";
	public static final String CHANNEL_COLUMN_TITLE = "title";

	// channel columns array
	public static final String[] CHANNEL_COLUMNS = { COLUMN_ID,
			CHANNEL_COLUMN_TITLE, CHANNEL_COLUMN_MAIN, CHANNEL_COLUMN_META_URL,
			CHANNEL_COLUMN_META_SONGS_NUMBER, CHANNEL_COLUMN_LOGO_URL };

	// setting table create statement
	private static final String DATABASE_CREATE_VERSIONS = "create table "
			+ TABLE_VERSIONS + "(" + COLUMN_ID + " integer primary key, "
			+ VERSIONS_COLUMN_VALUE + " text(255) not null" + ");";

	// favorites table create statement
	private static final String DATABASE_CREATE_FAVORITES = "create table "
			+ TABLE_FAVORITES
			+ "("
			+ COLUMN_ID
			+ " integer primary key, "
			+ FAVORITES_COLUMN_SONG_ID
			+ " integer not null, "
			+ FAVORITES_COLUMN_IMAGE
			+ " text(255) null, "
			+ FAVORITES_COLUMN_ARTIST
			+ " text(127) not null, "
			+ FAVORITES_COLUMN_TITLE
			+ " text(127) not null, "
			+ FAVORITES_COLUMN_LAST_UPDATED
			+ " integer, UNIQUE ("
			+ FAVORITES_COLUMN_ARTIST
			+ ", " + FAVORITES_COLUMN_TITLE + ") ON CONFLICT REPLACE);";

	// stream table create statement
	private static final String DATABASE_CREATE_STREAM = "create table "
			+ TABLE_STREAM + "(" + COLUMN_ID + " integer primary key, "
			+ STREAM_COLUMN_CHANNEL_ID + " integer not null, "
			+ STREAM_COLUMN_FORMAT + " text(63) not null, "
			+ STREAM_COLUMN_GET_META_AUTO + " integer not null, "
			+ STREAM_COLUMN_MAIN + " integer not null, " + STREAM_COLUMN_TITLE
			+ " text(63) not null, " + STREAM_COLUMN_URL
			+ " text(255) not null);";

	// channel table create statement
	private static final String DATABASE_CREATE_CHANNEL = "create table "
			+ TABLE_CHANNEL + "(" + COLUMN_ID + " integer primary key, "
			+ CHANNEL_COLUMN_LOGO_URL + " text(255) null, " + CHANNEL_COLUMN_MAIN
			+ " integer not null, " + CHANNEL_COLUMN_META_SONGS_NUMBER
			+ " integer not null, " + CHANNEL_COLUMN_META_URL
			+ " text(255) not null, " + CHANNEL_COLUMN_TITLE
			+ " text(127) not null);";

	private static final String DATABASE_NAME = "radio.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which erases all stored data,
	 * favourites included. Lowering it makes SQLiteOpenHelper's default downgrade handling throw.
	 */
	private static final int DATABASE_VERSION = 5;

	public RadioSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLite enforces no links between the four tables, so the order of these statements does
		// not matter.
		database.execSQL(DATABASE_CREATE_VERSIONS);
		database.execSQL(DATABASE_CREATE_FAVORITES);
		database.execSQL(DATABASE_CREATE_CHANNEL);
		database.execSQL(DATABASE_CREATE_STREAM);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(RadioSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS lets each drop succeed even when an older schema lacked that table, before
		// onCreate rebuilds all four.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VERSIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAM);
		onCreate(db);
	}

}
