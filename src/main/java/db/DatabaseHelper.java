/*
 * Creates the app's SQLite schema and hands out database handles and row ids. getDatabase builds a
 * new helper on the application context for each call and returns a writable handle that the
 * caller closes. onCreate builds all six tables the first time the file is opened.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * The app's SQLite database. Day columns hold yyyyMMdd integers, times HHmm integers.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private DatabaseHelper(Context context) {
        // Version 1 is stored in the file; onUpgrade runs only when this number rises above the
        // stored one.
        super(context, "simpleplan.db", null, 1);
    }

    /** Opens a fresh handle on each call, since every caller closes its own. */
    public static SQLiteDatabase getDatabase(Context context) {
        // The application context keeps the helper from holding on to an Activity.
        return new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
    }

    /** A new unique text id for a row. */
    public static String newId() {
        // A random UUID with its hyphens removed, 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // state and isDelete default to 0, which the DAO's filters read as open and undeleted.
        db.execSQL("CREATE TABLE task (id TEXT PRIMARY KEY, title TEXT, content TEXT, categoryId TEXT,"
                + " grade INTEGER, date INTEGER, time INTEGER, endDate INTEGER, rrule TEXT,"
                + " finishDate INTEGER, finishTime INTEGER, finishDuration INTEGER, state INTEGER DEFAULT 0,"
                + " sort INTEGER, sortDate INTEGER, sortCategory INTEGER, createTime INTEGER,"
                + " updateTime INTEGER, isDelete INTEGER DEFAULT 0, version INTEGER)");
        db.execSQL("CREATE TABLE subtask (id TEXT PRIMARY KEY, parentId TEXT, title TEXT,"
                + " finishDate INTEGER, finishTime INTEGER, finishDuration INTEGER, state INTEGER DEFAULT 0,"
                + " sort INTEGER, createTime INTEGER, updateTime INTEGER, isDelete INTEGER DEFAULT 0,"
                + " version INTEGER)");
        db.execSQL("CREATE TABLE task_category (id TEXT PRIMARY KEY, name TEXT, isDelete INTEGER DEFAULT 0)");
        // frequency is JSON text: {"type": 0|1|2, "interval": n, "weekdays": [1..7]}
        db.execSQL("CREATE TABLE habit (id TEXT PRIMARY KEY, title TEXT, content TEXT, icon TEXT,"
                + " color INTEGER, startDate INTEGER, frequency TEXT, target INTEGER, quickValue INTEGER,"
                + " needNote INTEGER, state INTEGER DEFAULT 0, sort INTEGER, isDelete INTEGER DEFAULT 0)");
        // No unique constraint on habitId and date, so nothing in the schema prevents two records
        // for one habit and day.
        db.execSQL("CREATE TABLE habit_record (id TEXT PRIMARY KEY, habitId TEXT, date INTEGER,"
                + " value INTEGER, note TEXT, updateTime INTEGER, version INTEGER)");
        // value is TEXT; getIntSetting converts it to an int when reading.
        db.execSQL("CREATE TABLE setting (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
