/*
 * Uses one SQLite file that holds a single messages table, created on first use. Access goes
 * through a lazily built instance bound to the AppCore application. updateMessage upserts a
 * message's row by id and wraps SQL failures in StorageException.
 */
package com.torlarel.messages;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlarel.app.AppCore;
import com.torlarel.storage.StorageException;

/**
 * The messages that came in, by id.
 */
public class BZMessageDatabase extends SQLiteOpenHelper {

	private static BZMessageDatabase instance;

	private BZMessageDatabase(Context context) {
		super(context, "messages.db", null, 1);
	}

	/**
	 * Synchronized so that two threads cannot build two helpers; AppCore's onCreate must have run,
	 * since its instance is the context.
	 */
	public static synchronized BZMessageDatabase getInstance() {
		if (instance == null) {
			instance = new BZMessageDatabase(AppCore.getInstance());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so a second write with the same id replaces the row; is_new holds
		// 1 or 0.
		db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, tab_id TEXT, url TEXT, is_new INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the message's state under its id.
	 */
	public void updateMessage(BZMessageEntity message) throws StorageException {
		try {
			// INSERT OR REPLACE makes this call both create and update. For example, storing m1
			// again with isNew false leaves one row for m1 with is_new 0.
			getWritableDatabase().execSQL("INSERT OR REPLACE INTO messages (id, tab_id, url, is_new) VALUES (?, ?, ?, ?)",
					new Object[] { message.getId(), message.getTabId(), message.getUrl(), message.isNew() ? 1 : 0 });
		} catch (SQLException e) {
			throw new StorageException(e);
		}
	}
}
