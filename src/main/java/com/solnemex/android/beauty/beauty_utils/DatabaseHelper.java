/*
 * Opens the SQLite database that holds the history_order table and the local_msg table. Inserting
 * or updating a history_order row schedules an "action_order_data_changed" broadcast 200 ms later
 * on a shared Timer. A write that arrives before that cancels the pending broadcast, so a burst of
 * writes ends in one broadcast. query reads one order back by its operate_id.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number triggers onUpgrade, which drops history_order and all its rows.
	 */
	public static final int VERSION = 7;

	public static final String DB_NAME = "database";
	public static final String TBL_NAME = "history_order";

	public static final String COL_ID = "_id";
	public static final String COL_TIME = "time";
	public static final String COL_TYPE = "type";
	public static final String COL_DRIVER_PHONE_NUM = "driver_phone_num";
	public static final String COL_ADDR_START = "addr_start";
	public static final String COL_ADDR_START_LATITUDE = "addr_start_latitude";
	public static final String COL_ADDR_START_LONGITUDE = "addr_start_longitude";

	public static final String COL_ADDR_END = "addr_end";
	public static final String COL_ADDR_END_LATITUDE = "addr_end_latitude";
	public static final String COL_ADDR_END_LONGITUDE = "addr_end_longitude";
	public static final String COL_FEE = "fee";
	public static final String COL_STATUS = "status";
	public static final String COL_PHONE_NUM = "phone_num";
	public static final String COL_OPERATE_ID = "operate_id";
	public static final String COL_VOICE_URL = "voice_url";

	private Context mContext;

	/**
	 * The pending broadcast task; insert and update replace it.
	 */
	private TimerTask mTimerTask;
	private Timer mTimer = new Timer();

	@Override
	protected void finalize() throws Throwable
	{

		super.finalize();

		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}

	}

	/**
	 * mContext is kept only to send the change broadcast.
	 */
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		mContext = context;
	}

	public DatabaseHelper(Context context, String name, int version)
	{
		this(context, name, null, version);
	}

	public DatabaseHelper(Context context)
	{
		this(context, DB_NAME, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		System.out.println("create a database");
		createTable(db);
	}

	private void createTable(SQLiteDatabase db)
	{
		String sql = "create table " + TBL_NAME + "(";
		sql += COL_ID + " integer primary key autoincrement,";
		sql += COL_TIME + " text,";
		sql += COL_TYPE + " text,";
		sql += COL_DRIVER_PHONE_NUM + " text,";

		sql += COL_ADDR_START + " text,";
		sql += COL_ADDR_END + " text,";
		sql += COL_ADDR_START_LATITUDE + " text,";
		sql += COL_ADDR_START_LONGITUDE + " text,";

		sql += COL_ADDR_END_LATITUDE + " text,";
		sql += COL_ADDR_END_LONGITUDE + " text,";
		sql += COL_FEE + " text,";
		sql += COL_STATUS + " text,";
		sql += COL_PHONE_NUM + " text,";
		sql += COL_VOICE_URL + " text,";

		sql += COL_OPERATE_ID + " text";
		sql += ")";
		db.execSQL(sql);

		log("-----创建表：local_msg");
		// The "if not exists" clause lets this run again during onUpgrade without failing, and
		// local_msg keeps its rows.
		db.execSQL("create table if not exists local_msg("
				+ Constants.TABLE_COL.ID + " integer PRIMARY KEY autoincrement, "
				+ Constants.TABLE_COL.SOURCE_TYPE + " char(1), "
				+ Constants.TABLE_COL.USER_TYPE + " char(1), "
				+ Constants.TABLE_COL.USER_ID + " char(11),"
				+ Constants.TABLE_COL.MSG_TYPE + " char(1),"
				+ Constants.TABLE_COL.MSG_CONTENT + " varchar(140), "
				+ Constants.TABLE_COL.UNREAD + " char(1), "
				+ Constants.TABLE_COL.TIME + " char(13),"
				+ Constants.TABLE_COL.MY_USER_ID + " integer )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
		createTable(db);
	}

	/**
	 * Returns the new row id. SQLiteDatabase.insert returns -1 when the row is rejected, and this
	 * method returns 0 if an exception is thrown. The broadcast is scheduled in finally, so it is
	 * sent whether the write succeeded or failed.
	 */
	public long insert(Order order)
	{
		SQLiteDatabase sqliteDatabase = null;
		try
		{
			log("----->order.driverPhoneNum:" + order.driverPhoneNum);
			ContentValues values = new ContentValues();
			values.put(COL_DRIVER_PHONE_NUM, order.driverPhoneNum + "");
			values.put(COL_TYPE, order.type + "");
			values.put(COL_TIME, order.time + "");
			values.put(COL_ADDR_START, order.addrStart);
			values.put(COL_ADDR_END, order.addrEnd);
			values.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			values.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);

			values.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			values.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			values.put(COL_FEE, order.fee + "");
			values.put(COL_STATUS, order.status + "");
			values.put(COL_PHONE_NUM, order.phoneNum);
			values.put(COL_OPERATE_ID, order.operateId);
			values.put(COL_VOICE_URL, order.voiceUrl);
			sqliteDatabase = this.getWritableDatabase();
			long id = sqliteDatabase.insert(TBL_NAME, null, values);

			sqliteDatabase.close();

			return id;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;

		}
		finally
		{
			// Cancelling a task that has not yet run stops its broadcast, which coalesces quick
			// successive writes.
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
			}

			mTimerTask = new TimerTask()
			{
				public void run()
				{
					mContext.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			};

			mTimer.schedule(mTimerTask, 200);

			if (sqliteDatabase != null)
			{
				sqliteDatabase.close();
			}
		}
	}

	/**
	 * Returns the first row whose operate_id matches, or null when nothing matches or reading
	 * throws. Columns stored as text, such as type, time, fee and status, are read with getInt,
	 * getLong and getDouble, leaving the numeric conversion to SQLite.
	 */
	public Order query(String operateId)
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;

		Order order = null;

		try
		{

			db = this.getWritableDatabase();

			cursor = db.query(TBL_NAME, null, COL_OPERATE_ID + " = ? ",
					new String[] { operateId }, null, null,null);

			if (cursor.moveToNext())
			{
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));

				String driverPhoneNum = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_DRIVER_PHONE_NUM));

				int type = cursor
						.getInt(cursor.getColumnIndexOrThrow(COL_TYPE));

				long time = cursor
						.getLong(cursor.getColumnIndexOrThrow(COL_TIME));

				String addrStart = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_ADDR_START));

				String addrEnd = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_ADDR_END));

				double addrStartLatitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_START_LATITUDE));

				double addrStartLongitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_START_LONGITUDE));

				double addrEndLatitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_END_LATITUDE));

				double addrEndLongitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_END_LONGITUDE));

				double fee = cursor
						.getDouble(cursor.getColumnIndexOrThrow(COL_FEE));

				int status = cursor.getInt(cursor
						.getColumnIndexOrThrow(COL_STATUS));

				String phoneNum = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_PHONE_NUM));

				String voiceUrl = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_VOICE_URL));

				order = new Order((int) id, driverPhoneNum, type, time,
						addrStart, addrEnd,

						addrStartLatitude, addrStartLongitude,

						addrEndLatitude, addrEndLongitude,

						fee,

						status,

						phoneNum,

						operateId,

						voiceUrl);
			}

			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
			if (db != null)
			{
				db.close();
				db.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
			if (db != null)
			{
				db.close();
				db.close();
			}
		}
		return order;
	}

	/**
	 * Overwrites every column of the row whose _id equals id and returns the number of rows
	 * changed. It returns 0 both when no row matches and when an exception is thrown. Like insert,
	 * it schedules the debounced change broadcast in finally.
	 */
	public long update(Order order, int id)
	{

		SQLiteDatabase sqliteDatabase = null;

		try
		{
			ContentValues values = new ContentValues();
			values.put(COL_DRIVER_PHONE_NUM, order.driverPhoneNum + "");
			values.put(COL_TYPE, order.type + "");
			values.put(COL_TIME, order.time + "");
			values.put(COL_ADDR_START, order.addrStart);
			values.put(COL_ADDR_END, order.addrEnd);
			values.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			values.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);

			values.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			values.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			values.put(COL_FEE, order.fee + "");
			values.put(COL_STATUS, order.status + "");
			values.put(COL_PHONE_NUM, order.phoneNum);
			values.put(COL_OPERATE_ID, order.operateId);
			values.put(COL_VOICE_URL, order.voiceUrl);
			sqliteDatabase = this.getWritableDatabase();

			long rows = sqliteDatabase.updateWithOnConflict(TBL_NAME, values,
					COL_ID + "=?", new String[] { id + "" },
					SQLiteDatabase.CONFLICT_REPLACE);

			sqliteDatabase.close();

			return rows;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
		finally
		{
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
			}

			mTimerTask = new TimerTask()
			{
				public void run()
				{
					mContext.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			};
			mTimer.schedule(mTimerTask, 200);

			if (sqliteDatabase != null)
			{
				sqliteDatabase.close();
			}
		}
	}

	private void log(String content)
	{
		Log.e(this.getClass().getSimpleName(), content);
	}

}
