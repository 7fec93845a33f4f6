package com.soltarix.simpleplan;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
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

    public static Context context() {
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
