/*
 * Stores one SQLite row per account, keyed by uid, behind a process-wide singleton whose instance
 * methods are synchronized. init must run first, because every read and write goes through helper;
 * destroy closes the database and allows init to open it again. All reads go through query, which
 * orders by last_login_time descending. So getLastLoginUser is just the first row, and getAllUsers
 * returns the newest first. Saving a uid that already exists replaces its whole row.
 */
package com.valvobex.center.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvobex.center.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device, one row per uid.
 */
public class DBHelper {

    private static final String DB_NAME = "ssc_users.db";
    private static final String TABLE = "users";

    /**
     * Created lazily under the class lock, so one instance serves the whole process.
     */
    private static DBHelper instance;
    /**
     * Null before init and after destroy; any call other than init or destroy then throws
     * NullPointerException.
     */
    private SQLiteOpenHelper helper;

    public static synchronized DBHelper getInstance() {
        if (instance == null) {
            instance = new DBHelper();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // A second init is ignored, so the first caller's application context is kept.
        if (helper != null) {
            return;
        }
        // The application context keeps the helper from holding on to a caller's Activity. Version
        // 1 with an empty onUpgrade means the table is created once and never migrated.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (uid INTEGER PRIMARY KEY, token TEXT, uname TEXT, phone TEXT,"
                        + " age INTEGER, last_login_time INTEGER, logined_time INTEGER, third INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void saveUser(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.getUId());
        values.put("token", user.getToken());
        values.put("uname", user.getUName());
        values.put("phone", user.getPhone());
        values.put("age", user.getAge());
        values.put("last_login_time", user.getLastLoginTime());
        values.put("logined_time", user.getLoginedTime());
        // The boolean is stored as 1 or 0; query reads it back as true only for 1.
        values.put("third", user.isThird() ? 1 : 0);
        // CONFLICT_REPLACE removes any row with the same uid before inserting, so every column is
        // overwritten; saving uid 7 again with a new token still leaves a single row for uid 7.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized UserBean getUserById(long uid) {
        List<UserBean> users = query("uid = ?", new String[]{String.valueOf(uid)}, null);
        // uid is the primary key, so at most one row matches; null when none does.
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * The user with the latest login, null when none is stored.
     */
    public synchronized UserBean getLastLoginUser() {
        // Limit "1" on the newest-first order yields the single latest login.
        List<UserBean> users = query(null, null, "1");
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Every stored user, latest login first.
     */
    public synchronized List<UserBean> getAllUsers() {
        return query(null, null, null);
    }

    public synchronized void deleteUser(UserBean user) {
        helper.getWritableDatabase().delete(TABLE, "uid = ?", new String[]{String.valueOf(user.getUId())});
    }

    /**
     * Only logined_time changes; for a uid with no row the update affects nothing and inserts
     * nothing.
     */
    public synchronized void updateLoginedTime(UserBean user) {
        ContentValues values = new ContentValues();
        values.put("logined_time", user.getLoginedTime());
        helper.getWritableDatabase().update(TABLE, values, "uid = ?", new String[]{String.valueOf(user.getUId())});
    }

    public synchronized void destroy() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    private List<UserBean> query(String selection, String[] args, String limit) {
        List<UserBean> users = new ArrayList<>();
        // Null columns select every column; the same newest-first order applies to every caller.
        Cursor c = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null,
                "last_login_time DESC", limit);
        while (c.moveToNext()) {
            UserBean user = new UserBean();
            // getColumnIndexOrThrow throws when a column is absent instead of returning -1.
            user.setUId(c.getLong(c.getColumnIndexOrThrow("uid")));
            user.setToken(c.getString(c.getColumnIndexOrThrow("token")));
            user.setUName(c.getString(c.getColumnIndexOrThrow("uname")));
            user.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
            user.setAge(c.getInt(c.getColumnIndexOrThrow("age")));
            user.setLastLoginTime(c.getLong(c.getColumnIndexOrThrow("last_login_time")));
            user.setLoginedTime(c.getInt(c.getColumnIndexOrThrow("logined_time")));
            user.setThird(c.getInt(c.getColumnIndexOrThrow("third")) == 1);
            users.add(user);
        }
        // The cursor is closed only after all rows are copied into beans.
        c.close();
        return users;
    }
}
