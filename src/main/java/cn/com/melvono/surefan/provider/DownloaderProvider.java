/*
 * Stores download tasks as rows of the downloader table in surefan.db and tells registered
 * Handlers when that table changes. Each read or write builds its own helper, opens the database,
 * runs one statement and closes the database in a finally block, while wrapCursor turns result
 * rows into DownloaderBean objects. Writes that reach the database post an ACTION_* code to
 * mHandler, which passes it as an empty message to each registered listener whose Handler is still
 * reachable. The three-argument updateDownloadTask only queues the bean on updateHandler, which
 * later calls the two-argument update on that handler's thread. Both handlers use the no-argument
 * Handler constructor, so they run on the looper of the thread that first loads this class.
 */
package cn.com.melvono.surefan.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import cn.com.melvono.surefan.bean.DownloaderBean;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloaderProvider {

	public static final String DOWNLOADER_TABLE_NAME = "downloader";
	public static final int DATABASE_VERSION = 2;
	
	/**
	 * Listeners receive these codes as the what of an empty message; ACTION_CHANGE may arrive up
	 * to two seconds late, while the others are sent at once.
	 */
	public static final int ACTION_ADD_TASK = 0;
	public static final int ACTION_CHANGE = 1;
	public static final int ACTION_STATE_CHANGE = 2;
	public static final int ACTION_DELETE_TASK = 3;
	
	/**
	 * Writes a queued task update to the database; messages are keyed by the task id hash
	 * so only the latest pending update of a task is kept.
	 */
	public static Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Object[] objs = (Object[]) msg.obj;
			Context ctx = (Context) objs[0];
			DownloaderBean bean = (DownloaderBean) objs[1]; 
			DownloaderProvider.updateDownloadTask(ctx, bean);
		}
	};
	
	/**
	 * Weak references mean that registering does not by itself keep a Handler alive; entries whose
	 * Handler has been collected are dropped when removeListener walks the list.
	 */
	private static List<WeakReference<Handler>> listenerList = new ArrayList<WeakReference<Handler>>();
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Iterating over a copy lets a listener register or unregister while handling the
			// message without disturbing this loop over the list.
			List<WeakReference<Handler>> tempList = new ArrayList<WeakReference<Handler>>(listenerList);
			for (Iterator<WeakReference<Handler>> itr = tempList.iterator(); itr.hasNext();) {
				WeakReference<Handler> listener = itr.next();
				if(listener.get() == null){
					itr.remove();
				}else{
					listener.get().sendEmptyMessage(msg.what);
				}
			}
		}
	};

	/**
	 * No duplicate check is made, so a Handler registered twice gets each event twice until
	 * removeListener drops both entries.
	 */
	public static void regListener(Handler handler){
		listenerList.add(new WeakReference<Handler>(handler));
	}

	/**
	 * Removes every entry that refers to this Handler, along with any entry whose Handler is
	 * already gone.
	 */
	public static void removeListener(Handler handler){
		for (Iterator<WeakReference<Handler>> itr = listenerList.iterator(); itr.hasNext();) {
			WeakReference<Handler> listener = itr.next();
			if(listener.get() == null){
				itr.remove();
			}else if(listener.get() == handler){
				itr.remove();
			}
		}
	}

	/**
	 * Returns rows whose state is 0 or 1, newest startTime first; an empty table gives an empty
	 * list, not null.
	 */
	public static List<DownloaderBean> listAllDownloadingTask(Context ctx) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			String where = "state = 0 or state = 1 ";
			String orderBy = "startTime desc";
			Cursor cur = db.query(DOWNLOADER_TABLE_NAME, null, where, null, null, null, orderBy);
			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}

	public static List<DownloaderBean> listAllTask(Context ctx) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			String orderBy = "startTime desc";
			Cursor cur = db.query(DOWNLOADER_TABLE_NAME, null, null, null, null, null, orderBy);
			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}

	/**
	 * The row is inserted with state 0 and the current time as startTime, and its id comes from
	 * the new bean. Listeners get ACTION_ADD_TASK once the insert call returns, and the returned
	 * bean carries the same values that were written.
	 */
	public static DownloaderBean addDownloadTask(Context ctx, String url, String path, String name, String auth, int type) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.setLockingEnabled(false);
		try {
			ContentValues values = new ContentValues();
			DownloaderBean bean = new DownloaderBean();
			bean.setName(name);
			bean.setPath(path);
			bean.setType(type);
			bean.setPriority(1);
			bean.setStartTime(System.currentTimeMillis());
			bean.setUrl(url);
			bean.setAuth(auth);
			bean.setState(0);
			values.put("id", bean.getId());
			values.put("url", url);
			values.put("path", path);
			values.put("name", name);
			values.put("type", type);
			values.put("startTime", bean.getStartTime());
			values.put("state", bean.getState());
			values.put("auth", auth);
			db.insert(DOWNLOADER_TABLE_NAME, "", values);
			mHandler.sendEmptyMessage(ACTION_ADD_TASK);
			return bean;
		} finally {
			db.close();
		}
	}

	public static boolean updateDownloadTask(Context ctx, DownloaderBean bean, boolean isRetry) {
		// Message what is the hash of the task id, so removing pending messages first collapses a
		// burst of updates for one task into one write of the latest bean.
		updateHandler.removeMessages(bean.getId().hashCode());
		Message msg = updateHandler.obtainMessage(bean.getId().hashCode(), new Object[]{ctx, bean});
		updateHandler.sendMessage(msg);
		// True only means the update was queued; the database write happens later on
		// updateHandler.
		return true;
	}

	/**
	 * Renames every row that matches both path and old name. An exception is printed and leaves
	 * rows at 0, so the result is false, but listeners still get ACTION_STATE_CHANGE.
	 */
	public static boolean updateDownloadTaskName(Context ctx, String path, String oldName, String newName) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		ContentValues values = new ContentValues();
		values.put("name", newName);
		int rows = 0;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			rows = db.update(DOWNLOADER_TABLE_NAME, values, "path = ? and name = ?", new String[] { path, oldName });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (db != null) {
				db.close();
			}
		}
		mHandler.sendEmptyMessage(ACTION_STATE_CHANGE);
		return rows > 0;
	}

	/**
	 * Writes every column except id and auth into the row whose id matches the bean, and returns
	 * false if no row matched or the update threw.
	 */
	public static boolean updateDownloadTask(Context ctx, DownloaderBean bean) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		ContentValues values = new ContentValues();
		values.put("name", bean.getName());
		values.put("url", bean.getUrl());
		values.put("path", bean.getPath());
		values.put("startTime", bean.getStartTime());
		values.put("length", bean.getLength());
		values.put("finish", bean.getFinish());
		values.put("state", bean.getState());
		values.put("result", bean.getResult());
		values.put("type", bean.getType());
		values.put("finishTime", bean.getFinishTime());
		values.put("priority", bean.getPriority());
		int rows = 0;
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
			rows = db.update(DOWNLOADER_TABLE_NAME, values, "id = ?", new String[] { bean.getId() });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (db != null) {
				db.close();
			}
		}
		// A state change notifies at once. Other updates send ACTION_CHANGE only when none is
		// pending, so ten progress writes within two seconds produce one delayed ACTION_CHANGE.
		if(bean.isStateChange()){
			mHandler.sendEmptyMessage(ACTION_STATE_CHANGE);
		}else if(!mHandler.hasMessages(ACTION_CHANGE)){
			mHandler.sendEmptyMessageDelayed(ACTION_CHANGE, 2000);
		}
		return rows > 0;
	}

	public static boolean deleteDownloadTask(Context ctx, DownloaderBean bean) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.setLockingEnabled(false);
		try {
			int rows = db.delete(DOWNLOADER_TABLE_NAME, "id = ?", new String[] { bean.getId() });
			mHandler.sendEmptyMessage(ACTION_DELETE_TASK);
			return rows > 0;
		}finally {
			db.close();
		}
	}
	
	public static boolean deleteDownloadTaskByType(Context ctx, int type) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.setLockingEnabled(false);
		try {
			// Only rows of the given type whose state is 5 are deleted. ACTION_DELETE_TASK is sent
			// even when no row matched.
			int rows = db.delete(DOWNLOADER_TABLE_NAME, "type = ? and state = ?", new String[] { type + "", "5" });
			mHandler.sendEmptyMessage(ACTION_DELETE_TASK);
			return rows > 0;
		}finally {
			db.close();
		}
	}

	/**
	 * The day bounds use the default time zone. The milliseconds of time are dropped, and the
	 * strict comparisons run from just before 00:00:00.000 to the next day's 00:00:00.000.
	 */
	public static List<DownloaderBean> listDownloadedFileByTime(Context ctx, long time) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		// Drops the milliseconds, so a time ending in 567 ms becomes one ending in 000. Because
		// the Date setters do not touch milliseconds, date1 then lands exactly on 00:00:00.000 and
		// date2 on 23:59:59.000.
		time -= time % 1000;
		Date date1 = new Date(time);
		date1.setHours(0);
		date1.setMinutes(0);
		date1.setSeconds(0);
		Date date2 = new Date(time);
		date2.setHours(23);
		date2.setMinutes(59);
		date2.setSeconds(59);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			String where = "state = 2 and finishTime > ? and finishTime < ?";
			// With date2 at 23:59:59.000, adding 1000 gives the next midnight, and subtracting 1
			// from date1 lets a finishTime of exactly midnight pass the strict comparison.
			Cursor cur = db.query(DOWNLOADER_TABLE_NAME, null, where, new String[] { (date1.getTime() - 1) + "", (date2.getTime() + 1000) + "" }, null, null, "finishTime desc");
			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}
	
	/**
	 * Both bounds are exclusive, so a finishTime equal to beginTime or afterTime is left out;
	 * results are newest finishTime first.
	 */
	public static List<DownloaderBean> listDownloadedFileBeforeTime(Context ctx, long beginTime, long afterTime) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			String where = "state = 2 and finishTime > ? and finishTime < ?";
			Cursor cur = db.query(DOWNLOADER_TABLE_NAME, null, where, new String[] { beginTime + "", afterTime + "" }, null, null, "finishTime desc");
			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}

	public static List<DownloaderBean> listDownloadedFileByType(Context ctx, int type) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			Cursor cur = db.rawQuery("select * from downloader where type = ? and state = 2 order by finishTime desc", new String[] { type + "" });

			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}
	
	public static List<DownloaderBean> listDownloadedFileByPath(Context ctx, String path) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			Cursor cur = db.rawQuery("select * from downloader where path = ? and state = 2 order by finishTime desc", new String[] {path});

			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}

	/**
	 * Returns one string per distinct path among rows with state 2, reading only the first column
	 * of each result row.
	 */
	public static List<String> listDownloadedFilePath(Context ctx) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			Cursor cur = db.rawQuery("select distinct(path) from downloader where state = 2 order by finishTime desc", null);
			List<String> list = new ArrayList<String>();
			while(cur.moveToNext()){
				list.add(cur.getString(0));
			}
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}
	
	public static List<DownloaderBean> listDownloadHistoryFileByType(Context ctx, int type) {
			SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			db.setLockingEnabled(false);
			try {
				// Unlike the other listings, this orders by finishTime ascending, so the oldest
				// rows come first.
				Cursor cur = db.rawQuery("select * from downloader where type = ? and state = 5 order by finishTime", new String[] { type + "" });
	
				List<DownloaderBean> list = wrapCursor(cur);
				cur.close();
				return list;
			} finally {
				db.close();
			}
	}

	public static List<DownloaderBean> listDownloaderBeanRecycled(Context ctx) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			String where = "state = 5";
			String orderBy = "finishTime desc";
			Cursor cur = db.query(DOWNLOADER_TABLE_NAME, null, where, null, null, null, orderBy);
			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}

	public static List<DownloaderBean> listDownloaderBeanFinished(Context ctx) {
		SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(ctx, "surefan.db", null, DATABASE_VERSION);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		try {
			// State greater than 1 takes in rows with state 2 and 5 as well as any higher state.
			String where = "state > 1";
			String orderBy = "finishTime desc";
			Cursor cur = db.query(DOWNLOADER_TABLE_NAME, null, where, null, null, null, orderBy);
			List<DownloaderBean> list = wrapCursor(cur);
			cur.close();
			return list;
		} finally {
			db.close();
		}
	}

	/**
	 * Reads columns by position, so it depends on the query returning every column in the order
	 * id, name, url, path, startTime, length, finish, type, finishTime, state, result, priority,
	 * auth. Advancing with moveToNext from the cursor's start position reads each row once.
	 */
	public static List<DownloaderBean> wrapCursor(Cursor cur) {
		List<DownloaderBean> beanList = new ArrayList<DownloaderBean>();
		while (cur.moveToNext()) {
			DownloaderBean bean = new DownloaderBean();
			bean.setId(cur.getString(0));
			bean.setName(cur.getString(1));
			bean.setUrl(cur.getString(2));
			bean.setPath(cur.getString(3));
			bean.setStartTime(cur.getLong(4));
			bean.setLength(cur.getLong(5));
			bean.setFinish(cur.getLong(6));
			bean.setType(cur.getInt(7));
			bean.setFinishTime(cur.getLong(8));
			bean.setState(cur.getInt(9));
			bean.setResult(cur.getString(10));
			bean.setPriority(cur.getInt(11));
			bean.setAuth(cur.getString(12));
			beanList.add(bean);
		}
		return beanList;
	}
	
	/**
	 * Sends ACTION_CHANGE at once; a delayed ACTION_CHANGE that is already pending is not removed
	 * and still arrives later.
	 */
	public static void notifyForce() {
		mHandler.sendEmptyMessage(ACTION_CHANGE);
	}
}
