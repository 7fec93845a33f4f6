/*
 * Maps the widgets' SQLite tables to model objects and back. Every public method opens its own
 * database handle through DatabaseHelper.getDatabase and closes it before returning, except
 * insertRecord, which works on a handle its caller owns. Read methods query fixed column lists and
 * hand the cursor to a reader that fills objects by column position. Day arguments are yyyyMMdd
 * integers bound as text; SQLite converts them to numbers when comparing against the INTEGER date
 * columns.
 */
package dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import db.DatabaseHelper;
import model.Habit;
import model.HabitRecord;
import model.SubTask;
import model.Task;
import schedule.HabitFrequency;
import schedule.Recurrence;
import util.DateUtils;

/**
 * Reads and writes the widgets' rows: tasks, subtasks, habits, habit records and settings. Days
 * are yyyyMMdd integers.
 */
public final class HabitDao {
    /**
     * The readers fetch by index, so the order here must match readTasks: index 8 is rrule, 11
     * finishDuration.
     */
    public static final String[] taskColumns = {"id", "title", "content", "categoryId", "grade", "date", "time",
            "endDate", "rrule", "finishDate", "finishTime", "finishDuration"};
    /**
     * Order must match readSubTasks, which reads state at index 5 and sort at 6.
     */
    public static final String[] subtaskColumns = {"id", "title", "finishDate", "finishTime", "finishDuration",
            "state", "sort"};
    /**
     * Order must match toHabitList, which reads frequency at index 6 and needNote at 9.
     */
    public static final String[] habitColumns = {"id", "title", "content", "icon", "color", "startDate", "frequency",
            "target", "quickValue", "needNote"};

    private HabitDao() {
    }

    /**
     * Keeps SQL NULL as null, where cursor.getInt would return 0.
     */
    private static Integer getInteger(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /** Reads rows of taskColumns; a task's rrule text becomes its Recurrence, none when empty. */
    public static List<Task> readTasks(Cursor cursor) {
        List<Task> tasks = new ArrayList<>();
        while (cursor.moveToNext()) {
            Task task = new Task();
            task.id = cursor.getString(0);
            task.title = cursor.getString(1);
            task.content = cursor.getString(2);
            task.categoryId = cursor.getString(3);
            task.grade = getInteger(cursor, 4);
            task.date = getInteger(cursor, 5);
            task.time = getInteger(cursor, 6);
            task.endDate = getInteger(cursor, 7);
            String rrule = cursor.getString(8);
            // A rrule that RecurrenceRule rejects throws IllegalArgumentException out of this
            // loop, so one bad row fails the whole read.
            task.recurrence = rrule == null || rrule.isEmpty() ? null : new Recurrence(rrule);
            task.finishDate = getInteger(cursor, 9);
            task.finishTime = getInteger(cursor, 10);
            task.finishDuration = getInteger(cursor, 11);
            tasks.add(task);
        }
        return tasks;
    }

    /** Reads rows of subtaskColumns. */
    public static List<SubTask> readSubTasks(Cursor cursor) {
        List<SubTask> subTasks = new ArrayList<>();
        while (cursor.moveToNext()) {
            SubTask subTask = new SubTask();
            subTask.id = cursor.getString(0);
            subTask.title = cursor.getString(1);
            subTask.finishDate = getInteger(cursor, 2);
            subTask.finishTime = getInteger(cursor, 3);
            subTask.finishDuration = getInteger(cursor, 4);
            subTask.state = getInteger(cursor, 5);
            subTask.sort = getInteger(cursor, 6);
            subTasks.add(subTask);
        }
        return subTasks;
    }

    /**
     * Opens and closes its own handle, so the returned tasks carry no open cursor.
     */
    private static List<Task> queryTasks(Context context, String selection, String[] args, String orderBy) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        Cursor cursor = db.query("task", taskColumns, selection, args, null, null, orderBy);
        List<Task> tasks = readTasks(cursor);
        cursor.close();
        db.close();
        return tasks;
    }

    /** The open, undeleted tasks dated that day, in that order, each with its subtasks when asked. */
    public static List<Task> loadTasks(Context context, int date, String orderBy, boolean withSubtasks) {
        // state 0 marks an open task and isDelete 0 an undeleted one; orderBy is pasted into the
        // SQL as given, so it must be a valid ORDER BY clause such as TaskTypeUtils.sortOrder
        // returns.
        List<Task> tasks = queryTasks(context, "date = ? and state = 0 and isDelete = 0",
                new String[]{String.valueOf(date)}, orderBy);
        if (withSubtasks) {
            attachSubtasks(context, tasks);
        }
        return tasks;
    }

    /** The finished, undeleted tasks dated that day. */
    public static List<Task> loadCompletedTasks(Context context, int date) {
        // No order is given, so the rows come in whatever order SQLite returns them.
        return queryTasks(context, "date = ? and state = 1 and isDelete = 0",
                new String[]{String.valueOf(date)}, null);
    }

    /** Gives each task its open, undeleted subtasks in their sort order. */
    public static void attachSubtasks(Context context, List<Task> tasks) {
        // One handle serves all the per-task queries, one query for each task; an empty list opens
        // and closes the handle without querying.
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        for (Task task : tasks) {
            Cursor cursor = db.query("subtask", subtaskColumns, "parentId = ? and state = 0 and isDelete = 0",
                    new String[]{task.id}, null, null, "sort asc");
            // A task with no open subtasks gets an empty list, not null.
            task.subtasks = readSubTasks(cursor);
            cursor.close();
        }
        db.close();
    }

    public static void finishTask(Context context, String id, int finishDate, int finishTime, int finishDuration) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // Marks the task finished (state 1) and stamps updateTime with the current epoch
        // milliseconds.
        db.execSQL("UPDATE task SET state = 1, finishDate = ?, finishTime = ?, finishDuration = ?, updateTime = ?,"
                        + " version = NULL WHERE id = ?",
                new Object[]{finishDate, finishTime, finishDuration, System.currentTimeMillis(), id});
        db.close();
    }

    /** The setting's value as an int, or the default when it is not set. */
    public static int getIntSetting(Context context, int defaultValue, String key) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // key is the table's primary key, so at most one row matches.
        Cursor cursor = db.query("setting", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
        // value is TEXT; getInt converts it through SQLite, so text that is not a number reads as
        // 0.
        int value = cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
        cursor.close();
        db.close();
        return value;
    }

    /** Reads rows of habitColumns; the frequency JSON text becomes a HabitFrequency. */
    public static ArrayList<Habit> toHabitList(Cursor cursor) {
        ArrayList<Habit> habits = new ArrayList<>();
        while (cursor.moveToNext()) {
            Habit habit = new Habit();
            habit.id = cursor.getString(0);
            habit.title = cursor.getString(1);
            habit.content = cursor.getString(2);
            habit.icon = cursor.getString(3);
            // color and startDate use plain getters, so a NULL in those columns reads as 0, unlike
            // the nullable fields read through getInteger.
            habit.color = cursor.getLong(4);
            habit.startDate = cursor.getInt(5);
            String frequency = cursor.getString(6);
            try {
                habit.frequency = frequency == null ? null : new HabitFrequency(frequency);
            } catch (JSONException e) {
                // The exception message carries the frequency text that failed to parse.
                throw new IllegalArgumentException(frequency, e);
            }
            // target is read with getInt, so a NULL target becomes 0 and any recorded value
            // reaches it.
            habit.target = cursor.getInt(7);
            habit.quickValue = getInteger(cursor, 8);
            habit.needNote = getInteger(cursor, 9);
            habits.add(habit);
        }
        return habits;
    }

    private static List<HabitRecord> queryRecords(SQLiteDatabase db, String selection, String[] args) {
        // Only value is read, so the records carry no date, note or id.
        Cursor cursor = db.query("habit_record", new String[]{"value"}, selection, args, null, null, null);
        List<HabitRecord> records = new ArrayList<>();
        while (cursor.moveToNext()) {
            records.add(new HabitRecord(getInteger(cursor, 0)));
        }
        cursor.close();
        return records;
    }

    private static HabitRecord findRecord(SQLiteDatabase db, String habitId, int date) {
        List<HabitRecord> records = queryRecords(db, "habitId = ? and date = ?",
                new String[]{habitId, String.valueOf(date)});
        // With several records for the same habit and day, the first one SQLite returns wins; the
        // table has no unique key on habitId and date.
        return records.isEmpty() ? null : records.get(0);
    }

    /** Adds a habit's record of one day. */
    public static void insertRecord(SQLiteDatabase db, String habitId, int date, int value) {
        ContentValues values = new ContentValues();
        values.put("id", DatabaseHelper.newId());
        values.put("habitId", habitId);
        values.put("date", date);
        values.put("value", value);
        // note is left unset, so a new record has a NULL note until HabitNoteInputActivity writes
        // one.
        values.put("updateTime", System.currentTimeMillis());
        db.insert("habit_record", null, values);
    }

    /**
     * Makes sure the day's record exists (value 0 when new), then loads it into habit.record and
     * the records of that week, Monday to the day, that reached the target into habit.periodRecords.
     */
    public static void ensureRecord(Context context, Habit habit, int date) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // Inserting before querying the week would not change periodRecords unless the target is 0
        // or less, since the new value is 0.
        habit.record = findRecord(db, habit.id, date);
        if (habit.record == null) {
            insertRecord(db, habit.id, date, 0);
            habit.record = new HabitRecord(0);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.toDate(date));
        // DAY_OF_WEEK runs Sunday = 1 .. Saturday = 7; Monday is 0 days into the week, Sunday 6.
        int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // A Wednesday has DAY_OF_WEEK 4, so daysIntoWeek is (4 + 5) % 7 = 2 and monday is the key
        // two days earlier; a Sunday gives 6.
        int monday = DateUtils.toDayKey(DateUtils.addDays(calendar.getTime(), -daysIntoWeek));
        // Both bounds are inclusive, so the day itself counts; records with a NULL value fail the
        // comparison and are left out.
        habit.periodRecords = queryRecords(db, "habitId = ? and date >= ? and date <= ? and value >= ?",
                new String[]{habit.id, String.valueOf(monday), String.valueOf(date), String.valueOf(habit.target)});
        db.close();
    }

    /** The undeleted habit with that day's record, or null. */
    public static Habit findHabit(Context context, int date, String habitId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        Cursor cursor = db.query("habit", habitColumns, "id = ? and isDelete = 0", new String[]{habitId},
                null, null, null);
        List<Habit> habits = toHabitList(cursor);
        cursor.close();
        Habit habit = habits.isEmpty() ? null : habits.get(0);
        if (habit != null) {
            // Unlike ensureRecord, nothing is inserted here, so habit.record stays null when the
            // day has no record.
            habit.record = findRecord(db, habitId, date);
        }
        db.close();
        return habit;
    }
}
