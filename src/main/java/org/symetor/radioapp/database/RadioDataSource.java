/*
 * Wraps one SQLite connection for the radio app and stores three kinds of data: version strings
 * keyed by an enum type, favourite songs, and a catalogue of channels and their streams. Callers
 * must call open before any other method, because every query uses the database handle that open
 * assigns, and they call close when done. The catalogue is written by wiping the channel and
 * stream tables and reinserting each channel and its streams. It is read back by querying the
 * channels and then, for each channel, the streams whose channel id equals that channel's order.
 * The cursorTo helpers turn rows into model objects, and the ContentValues helpers build rows from
 * them, both keyed by the column names in RadioSQLiteHelper.
 */
package org.symetor.radioapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.util.ArrayList;

import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.Stream;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.model.StreamsResponse;

public class RadioDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Owns the SQLite file; closing the helper also closes the handle obtained in open.
	 */
	private RadioSQLiteHelper dbHelper;

	public RadioDataSource(Context context) {
		dbHelper = new RadioSQLiteHelper(context);
	}

	/**
	 * Must run before any read or write, since database stays null until then; getWritableDatabase
	 * may create or upgrade the schema on first use.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Looks up the row whose id is the enum constant's ordinal, so reordering the VersionType
	 * constants would point each type at a different row. Returns null when no row exists. Because
	 * _id is the primary key, at most one row matches, and the loop keeps the last one read.
	 */
	public Version getVersion(VersionType versionType) {
		Version version = null;

		Cursor cursor = database
				.query(RadioSQLiteHelper.TABLE_VERSIONS,
						RadioSQLiteHelper.VERSIONS_COLUMNS,
						RadioSQLiteHelper.COLUMN_ID + " = "
								+ Integer.toString(versionType.ordinal()),
						null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			version = cursorToVersion(cursor);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return version;
	}

	/**
	 * Adds a row whose id is the ordinal. If that id already exists, the primary key conflicts and
	 * SQLiteDatabase.insert returns -1 instead of throwing, leaving the old value in place; use
	 * updateVersion for types that already have a row.
	 */
	public void insertVersion(VersionType versionType, String value) {
		ContentValues values = versionContentValues(versionType, value);

		database.insert(RadioSQLiteHelper.TABLE_VERSIONS, null, values);
	}

	/**
	 * Rewrites the value of this type's row. The id column is set to the same ordinal, so it does
	 * not move. When no row exists, nothing changes.
	 */
	public void updateVersion(VersionType versionType, String value) {
		ContentValues values = versionContentValues(versionType, value);

		database.update(RadioSQLiteHelper.TABLE_VERSIONS, values,
				RadioSQLiteHelper.COLUMN_ID + " = "
						+ Integer.toString(versionType.ordinal()), null);
	}

	/**
	 * Removes this type's row; deleting a row that does not exist changes nothing.
	 */
	public void deleteVersion(VersionType versionType) {
		database.delete(
				RadioSQLiteHelper.TABLE_VERSIONS,
				RadioSQLiteHelper.COLUMN_ID + " = ?",
				new String[] {Integer.toString(versionType.ordinal())});
	}

	private ContentValues versionContentValues(VersionType versionType, String value){
		ContentValues values = new ContentValues();
		values.put(RadioSQLiteHelper.COLUMN_ID, versionType.ordinal());
		values.put(RadioSQLiteHelper.VERSIONS_COLUMN_VALUE, value);
		return values;
	}
	private Version cursorToVersion(Cursor cursor) {
		Version version = new Version();
		version.setId(cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.COLUMN_ID)));
		version.setValue((cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.VERSIONS_COLUMN_VALUE))));

		return version;
	}

	/**
	 * Reads every favourite in storage order as Song objects; an empty table gives an empty list.
	 */
	public ArrayList<Song> getAllFavorites() {
		Cursor cursor = database.query(RadioSQLiteHelper.TABLE_FAVORITES,
				RadioSQLiteHelper.FAVORITES_COLUMNS, null, null, null, null,
				null);
		cursor.moveToFirst();
		ArrayList<Song> favorites = new ArrayList<Song>();
		while (!cursor.isAfterLast()) {
			Song favorite = cursorToFavorite(cursor);
			favorites.add(favorite);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return favorites;
	}

	/**
	 * Builds the catalogue from the channel table. mainStreamOrder takes the order of the last
	 * channel flagged main, or stays 0 when none is. Each channel's streams come from a separate
	 * query, so advancing this cursor before that call does not affect it.
	 */
	public StreamsResponse getStreamsResponse(Context context) {

		Cursor cursor = database.query(RadioSQLiteHelper.TABLE_CHANNEL,
				RadioSQLiteHelper.CHANNEL_COLUMNS, null, null, null, null, null);
		cursor.moveToFirst();
		int mainStreamOrder = 0;
		ArrayList<StreamChannel> allChannels = new ArrayList<StreamChannel>();
		while (!cursor.isAfterLast()) {
			StreamChannel streamChannel = cursorToChannel(cursor);
			allChannels.add(streamChannel);
			if (streamChannel.isMain()) {
				mainStreamOrder = streamChannel.getOrder();
			}
			cursor.moveToNext();
			getAllStreams(streamChannel);
		}
		// make sure to close the cursor
		cursor.close();

		StreamsResponse streamsResponse = new StreamsResponse(allChannels,
				mainStreamOrder);
		streamsResponse.setName("databaseValue");
		streamsResponse.setMainStream(context);

		return streamsResponse;
	}

	/**
	 * Fills the channel with the streams whose channelId equals the channel's order, matching how
	 * insertStreamResponse stored them. The main stream title is that of the last stream flagged
	 * main, or null when none is; no matching rows gives an empty list.
	 */
	private void getAllStreams(StreamChannel streamChannel) {
		String whereClause = RadioSQLiteHelper.STREAM_COLUMN_CHANNEL_ID
				+ " = ?";
		String[] whereArgs = new String[] { Integer.toString(streamChannel
				.getOrder()) };
		ArrayList<Stream> streams = new ArrayList<Stream>();

		Cursor cursor = database.query(RadioSQLiteHelper.TABLE_STREAM,
				RadioSQLiteHelper.STREAM_COLUMNS, whereClause, whereArgs,
				null, null, null);
		cursor.moveToFirst();
		String mainStreamTitle = null;
		while (!cursor.isAfterLast()) {
			Stream stream = cursorToStream(cursor);
			streams.add(stream);
			cursor.moveToNext();
			if (stream.isMain()) {
				mainStreamTitle = stream.getTitle();
			}
		}
		streamChannel.setAllStreams(streams);
		streamChannel.setMainStream(mainStreamTitle);
		// make sure to close the cursor
		cursor.close();
	}

	/**
	 * Replaces the whole catalogue. Stream ids keep counting across channels instead of
	 * restarting: channels holding 2 and 3 streams get ids 1, 2 and then 3, 4, 5. Each channel's
	 * id is its order, so two channels with the same order would clash on the primary key, and the
	 * second insert would not be stored.
	 */
	public void insertStreamResponse(StreamsResponse streamsResponse) {
		// always delete all
		this.deleteAllChannels();
		this.deleteAllStreams();
		int streamOrder = 1;
		for (StreamChannel channel : streamsResponse.getAllChannels()) {
			this.insertChannel(channel);
			for (Stream stream : channel.getAllStreams()) {
				this.insertStream(stream, streamOrder, channel.getOrder());
				streamOrder++;
			}
		}
	}

	private void insertStream(Stream stream, int streamOrder, int channelOrder) {
		ContentValues values = this.streamContentValues(stream, streamOrder,
				channelOrder);

		database.insert(RadioSQLiteHelper.TABLE_STREAM, null, values);
	}

	private void insertChannel(StreamChannel channel) {
		ContentValues values = this.channelContentValues(channel);

		database.insert(RadioSQLiteHelper.TABLE_CHANNEL, null, values);
	}

	/**
	 * Because of the UNIQUE (artist, title) ON CONFLICT REPLACE constraint, saving a song whose
	 * artist and title already exist replaces that row instead of adding a second one.
	 */
	public void insertFavorite(Song song) {
		ContentValues values = this.favoriteContentValues(song);

		database.insert(RadioSQLiteHelper.TABLE_FAVORITES, null, values);
	}

	private void deleteAllChannels() {
		database.delete(RadioSQLiteHelper.TABLE_CHANNEL, null, null);
	}

	private void deleteAllStreams() {
		database.delete(RadioSQLiteHelper.TABLE_STREAM, null, null);
	}

	/**
	 * Deletes by favourite id, the same value that favoriteContentValues stores as _id.
	 */
	public void deleteFavorite(Song song) {
		database.delete(RadioSQLiteHelper.TABLE_FAVORITES,
				RadioSQLiteHelper.COLUMN_ID + " = ?",
				new String[] {song.getFavoriteId()});
	}

	/**
	 * Clears every favourite; a null where clause deletes all rows.
	 */
	public void deleteAllFavorites() {
		database.delete(RadioSQLiteHelper.TABLE_FAVORITES, null, null);
	}

	/**
	 * Favourite and song ids arrive as strings and are parsed to integers here, so a non-numeric
	 * id throws NumberFormatException before anything is written.
	 */
	private ContentValues favoriteContentValues(Song song) {
		ContentValues values = new ContentValues();
		values.put(RadioSQLiteHelper.COLUMN_ID,
				Integer.parseInt(song.getFavoriteId()));
		values.put(RadioSQLiteHelper.FAVORITES_COLUMN_SONG_ID,
				Integer.parseInt(song.getSongId()));
		values.put(RadioSQLiteHelper.FAVORITES_COLUMN_IMAGE, song.getImageUrl());
		values.put(RadioSQLiteHelper.FAVORITES_COLUMN_ARTIST, song.getArtist());
		values.put(RadioSQLiteHelper.FAVORITES_COLUMN_TITLE, song.getTitle());
		values.put(RadioSQLiteHelper.FAVORITES_COLUMN_LAST_UPDATED,
				song.getLastUpdatedTime());

		return values;
	}

	private ContentValues channelContentValues(StreamChannel channel) {
		ContentValues values = new ContentValues();
		values.put(RadioSQLiteHelper.COLUMN_ID, channel.getOrder());
		values.put(RadioSQLiteHelper.CHANNEL_COLUMN_LOGO_URL, channel.getLogo());
		// A Boolean put into ContentValues is stored by SQLite as 1 or 0, which is why
		// cursorToChannel tests this column against 1.
		values.put(RadioSQLiteHelper.CHANNEL_COLUMN_MAIN, channel.isMain());
		// The song count is held as a string on the model and parsed here, so non-numeric text
		// throws.
		values.put(RadioSQLiteHelper.CHANNEL_COLUMN_META_SONGS_NUMBER,
				Integer.parseInt(channel.getMetaSongsNumber()));
		values.put(RadioSQLiteHelper.CHANNEL_COLUMN_META_URL,
				channel.getMetaUrl());
		values.put(RadioSQLiteHelper.CHANNEL_COLUMN_TITLE, channel.getTitle());

		return values;
	}

	private ContentValues streamContentValues(Stream stream, int streamOrder,
		int channelOrder) {
			ContentValues values = new ContentValues();
			// The stream id is the running position passed in by insertStreamResponse, not a value
			// from the Stream, and channelId links the row to its channel's order.
			values.put(RadioSQLiteHelper.COLUMN_ID, streamOrder);
			values.put(RadioSQLiteHelper.STREAM_COLUMN_CHANNEL_ID, channelOrder);
			values.put(RadioSQLiteHelper.STREAM_COLUMN_MAIN, stream.isMain());
			values.put(RadioSQLiteHelper.STREAM_COLUMN_GET_META_AUTO,
			stream.getMetaAuto());
			values.put(RadioSQLiteHelper.STREAM_COLUMN_TITLE,
			stream.getTitle());
			values.put(RadioSQLiteHelper.STREAM_COLUMN_FORMAT,
			stream.getFormat());
			values.put(RadioSQLiteHelper.STREAM_COLUMN_URL, stream.getUrl());

		return values;
	}

	private Song cursorToFavorite(Cursor cursor) {
		int favoriteId = cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.COLUMN_ID));
		int songId = cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_SONG_ID));
		String imageUrl = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_IMAGE));
		String artist = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_ARTIST));
		String title = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_TITLE));
		// The stored timestamp is read as a long and wrapped in java.sql.Date, which takes
		// milliseconds since the epoch.
		Date lastUpdated = new Date(
				cursor.getLong(cursor
						.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_LAST_UPDATED)));

		Song favorite = new Song(artist, title, favoriteId, lastUpdated,
				songId, imageUrl);

		return favorite;
	}

	private Stream cursorToStream(Cursor cursor) {
		String title = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_TITLE));
		String format = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_FORMAT));
		// A flag reads as true only when the stored value is exactly 1; any other number becomes
		// false.
		boolean getMetaAuto = (cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_GET_META_AUTO)) == 1);
		boolean main = (cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_MAIN)) == 1);
		String url = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_URL));

		Stream stream = new Stream(title, url, format, getMetaAuto, main);
		return stream;
	}

	private StreamChannel cursorToChannel(Cursor cursor) {
		// The channel's order comes back from _id, where channelContentValues put it.
		int order = cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.COLUMN_ID));
		String logoUrl = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_LOGO_URL));
		boolean main = (cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_MAIN)) == 1);
		int metaSongsNumber = cursor.getInt(cursor
				.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_META_SONGS_NUMBER));
		String metaUrl = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_META_URL));
		String title = cursor.getString(cursor
				.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_TITLE));

		StreamChannel streamChannel = new StreamChannel(order, logoUrl, main,
				metaSongsNumber, metaUrl, title);
		return streamChannel;
	}

	/**
	 * Records a count only once. With no row for the type, the count is inserted; with a row and
	 * isOnline true, the row is deleted; with a row and isOnline false, nothing changes. For
	 * example, an offline call with 3 followed by an offline call with 5 leaves 3 stored, and a
	 * later online call removes it.
	 */
	public void saveNotReceivedNotificationCallState(
			VersionType onReceiveNotificationBroadcastReceiverTimestamps,
			int notReceivedNotificationCalls, boolean isOnline) {
		Version version = this.getVersion(onReceiveNotificationBroadcastReceiverTimestamps);
		if (version == null) {
			// insert new
			this.insertVersion(
					onReceiveNotificationBroadcastReceiverTimestamps,
					Integer.toString(notReceivedNotificationCalls));
		} else {
			if (isOnline) {
				this.deleteVersion(onReceiveNotificationBroadcastReceiverTimestamps);
			}
		}
	}
}
