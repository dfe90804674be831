/*
 * Creates the single downloader table when the database is first made and rebuilds it empty
 * whenever the version number rises.
 */
package cn.com.melvono.surefan.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens surefan.db. The columns stand in the order DownloaderProvider.wrapCursor reads them.
 */
public class SurefanDatabaseHelper extends SQLiteOpenHelper {

	public SurefanDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so inserting a row with an id that is already stored fails. The
		// thirteen columns mirror the stored fields of DownloaderBean.
		db.execSQL("create table " + DownloaderProvider.DOWNLOADER_TABLE_NAME + " (id text primary key, name text, url text, "
				+ "path text, startTime integer, length integer, finish integer, type integer, finishTime integer, "
				+ "state integer, result text, priority integer, auth text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table before recreating it means an upgrade discards every stored task
		// instead of migrating it.
		db.execSQL("drop table if exists " + DownloaderProvider.DOWNLOADER_TABLE_NAME);
		onCreate(db);
	}
}
