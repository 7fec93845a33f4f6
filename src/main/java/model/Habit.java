package model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import dao.HabitDao;
import db.DatabaseHelper;
import schedule.HabitFrequency;

/**
 * A row of the habit table, with its record of one day and the records of that day's week.
 */
public final class Habit {
    public String id;
    public String title;
    public String content;
    public String icon;
    public long color;
    public int startDate;
    public HabitFrequency frequency;
    public int target;
    public Integer quickValue;
    public Integer needNote;
    public HabitRecord record;
    public List<HabitRecord> periodRecords;

    /** Adds amount to the day's record, creating it when missing; true when the total reaches the target. */
    public boolean applyValue(Context context, int amount, int date) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        Cursor cursor = db.query("habit_record", new String[]{"value"}, "habitId = ? and date = ?",
                new String[]{id, String.valueOf(date)}, null, null, null);
        boolean exists = cursor.moveToFirst();
        int total = amount + (exists ? cursor.getInt(0) : 0);
        cursor.close();
        if (exists) {
            db.execSQL("UPDATE habit_record SET value = ?, updateTime = ?, version = NULL WHERE habitId = ? AND date = ?",
                    new Object[]{total, System.currentTimeMillis(), id, date});
        } else {
            HabitDao.insertRecord(db, id, date, total);
        }
        db.close();
        return total >= target;
    }
}
