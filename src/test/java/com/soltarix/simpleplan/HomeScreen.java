package com.soltarix.simpleplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import db.DatabaseHelper;

/** Test helper: writes rows as the app's main screen would, places widgets as a launcher would, reads what they show. */
public final class HomeScreen {
    private HomeScreen() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Inserts a row given as column, value pairs. */
    public static void write(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : value.toString());
        }
        SQLiteDatabase db = DatabaseHelper.getDatabase(context());
        db.insertOrThrow(table, null, values);
        db.close();
    }

    /** The rows a query finds, each as its columns joined by "|". */
    public static List<String> query(String sql, String... args) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context());
        Cursor cursor = db.rawQuery(sql, args);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append('|').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    public static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(context());
    }

    /** Places a widget; the launcher's onUpdate draws it. */
    public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        shadowOf(widgets()).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(widgets()).createWidget(provider, layout);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Writes a widget's settings as the app's widget screen does: "_type", "2", "_sort", 1, ... */
    public static void settings(int widgetId, Object... keysAndValues) {
        SharedPreferences.Editor editor = context().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = widgetId + (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                editor.putString(key, (String) value);
            }
        }
        editor.commit();
    }

    /**
     * Hands a broadcast to the provider as the system delivers it to that receiver alone.
     * (Robolectric would also hand an explicit APPWIDGET_* broadcast to the other provider.)
     */
    public static void send(Class<? extends AppWidgetProvider> provider, Intent intent) {
        try {
            provider.getDeclaredConstructor().newInstance().onReceive(context(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the provider to redraw the widget, as the app does after changing its settings. */
    public static void update(Class<? extends AppWidgetProvider> provider, int widgetId) {
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }

    /** Taps a view of the widget, such as its title or refresh button. */
    public static void click(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the click target of a row of the widget's list or grid. */
    public static void tapRow(int widgetId, int listId, int index, int targetId) {
        View root = view(widgetId);
        // Lays the widget out on a phone-sized cell, so that the list makes its rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        AbsListView list = root.findViewById(listId);
        list.getChildAt(index).findViewById(targetId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View view(int widgetId) {
        return shadowOf(widgets()).getViewFor(widgetId);
    }

    public static String text(View root, int id) {
        View view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The tv_title text of each row of a list or grid, or none while it is hidden. */
    public static List<String> rows(View root, int listId) {
        AbsListView list = root.findViewById(listId);
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        return rows;
    }

    public static String describe(int widgetId, int listId) {
        View root = view(widgetId);
        return text(root, R.id.widget_title) + "\n  rows: " + rows(root, listId) + "\n  empty text: " + text(root, R.id.tv_empty);
    }
}
