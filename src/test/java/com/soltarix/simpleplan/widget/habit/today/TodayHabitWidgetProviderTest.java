/*
 * Tests the habit widget provider. It checks which habits the grid shows today based on start
 * date, state, deletion and each frequency type. It checks what tapping a habit's check box does:
 * add a quick value, or open the cancel, amount or note dialog. It also checks how the refresh
 * button, a resize, the refresh broadcast and removing the widget behave. Each test writes rows
 * through the HomeScreen helpers, places the widget, and then reads its grid rows, the started
 * intents or the stored records. The last test also clicks the task widget's title.
 */
package com.soltarix.simpleplan.widget.habit.today;

import static com.soltarix.simpleplan.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.soltarix.simpleplan.MainActivity;
import com.soltarix.simpleplan.R;
import com.soltarix.simpleplan.widget.task.today.TodayWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class TodayHabitWidgetProviderTest {
    private final int today = DateUtils.toDayKey(new Date());
    /**
     * Day key for the day before today; the frequency tests use it as the start date and as the
     * date of earlier records.
     */
    private final int yesterday = DateUtils.toDayKey(DateUtils.addDays(new Date(), -1));

    /**
     * Default habit row with target 2 and sort 1; the extra key/value pairs are appended after the
     * defaults in the array passed to write.
     */
    private static void habit(String id, int startDate, String frequency, Object... more) {
        Object[] row = {"id", id, "title", id, "icon", "H", "color", 0xFF43A047L, "startDate", startDate,
                "frequency", frequency, "target", 2, "sort", 1};
        // Copies the defaults into a longer array, then puts the extra pairs in the added tail.
        Object[] all = Arrays.copyOf(row, row.length + more.length);
        System.arraycopy(more, 0, all, row.length, more.length);
        write("habit", all);
    }

    private static int placeHabitWidget() {
        return place(TodayHabitWidgetProvider.class, R.layout.widget_habit_today_layout);
    }

    /**
     * Titles of the habits shown in the widget's grid, in display order.
     */
    private static List<String> shownHabits(int id) {
        return rows(view(id), R.id.grid_view);
    }

    private static String daily() {
        return "{\"type\":0,\"interval\":1}";
    }

    /** Today's weekday, 1 = Monday .. 7 = Sunday, plus the given number of days. */
    private static int weekday(int plusDays) {
        // Calendar counts Sunday as 1 through Saturday as 7; shifting by 5 and wrapping maps them
        // to Monday 1 through Sunday 7. For example, Monday gives (2+5)%7+1 = 1, and Sunday plus
        // one day gives (1+5+1)%7+1 = 1.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5 + plusDays) % 7 + 1;
    }

    @Test
    public void showsTodaysStartedActiveHabits() {
        habit("Run", today, daily(), "content", "5 km");
        // Starts tomorrow, so it is hidden today; "Paused" (state 1) and "Deleted" (isDelete 1)
        // are hidden as well.
        habit("Later", DateUtils.toDayKey(DateUtils.addDays(new Date(), 1)), daily());
        habit("Paused", today, daily(), "state", 1);
        habit("Deleted", today, daily(), "isDelete", 1);

        int id = placeHabitWidget();

        assertTrue(text(view(id), R.id.widget_title).startsWith("今日打卡("));
        assertEquals(Collections.singletonList("Run"), shownHabits(id));
        // Drawing the widget leaves one record for today with value 0.
        assertEquals(Collections.singletonList("0"), query("select value from habit_record where date = ?", "" + today));
    }

    @Test
    public void eachFrequencyTypeKeepsOrDropsAHabit() {
        // Every other day counted from the start date: starting today makes today a due day,
        // starting yesterday does not.
        habit("Every2FromToday", today, "{\"type\":0,\"interval\":2}");
        habit("Every2FromYesterday", yesterday, "{\"type\":0,\"interval\":2}");
        // Weekday habits show only on the listed weekdays.
        habit("OnToday", yesterday, "{\"type\":1,\"weekdays\":[" + weekday(0) + "]}");
        habit("OnTomorrow", yesterday, "{\"type\":1,\"weekdays\":[" + weekday(1) + "]}");
        // Not due today, but shown anyway because it already has a record for today.
        habit("RecordedToday", yesterday, "{\"type\":1,\"weekdays\":[" + weekday(1) + "]}");
        write("habit_record", "id", "r1", "habitId", "RecordedToday", "date", today, "value", 1);
        // Type 2 is times per week; one full record (value 2 = target 2) still leaves one of the
        // two times open, so the habit stays.
        habit("TwiceAWeek", yesterday, "{\"type\":2,\"interval\":2}");
        write("habit_record", "id", "r2", "habitId", "TwiceAWeek", "date", yesterday, "value", 2);
        // Once a week and already met yesterday; that record counts only when yesterday falls in
        // the same week as today.
        habit("OnceAWeek", yesterday, "{\"type\":2,\"interval\":1}");
        write("habit_record", "id", "r3", "habitId", "OnceAWeek", "date", yesterday, "value", 2);
        // Yesterday's value of 1 is below the target of 2, so it does not use up the week's quota.
        habit("OnceAWeekUnmet", yesterday, "{\"type\":2,\"interval\":1}");
        write("habit_record", "id", "r4", "habitId", "OnceAWeekUnmet", "date", yesterday, "value", 1);

        List<String> shown = shownHabits(placeHabitWidget());

        // Yesterday's full record counts against the week's quota unless today is Monday.
        boolean monday = weekday(0) == 1;
        assertEquals(monday
                ? Arrays.asList("Every2FromToday", "OnToday", "RecordedToday", "TwiceAWeek", "OnceAWeek", "OnceAWeekUnmet")
                : Arrays.asList("Every2FromToday", "OnToday", "RecordedToday", "TwiceAWeek", "OnceAWeekUnmet"), shown);
    }

    @Test
    public void tappingAHabitWithAQuickValueRecordsIt() {
        // Quick value 1 against the default target 2, so two taps are needed to reach the target.
        habit("Water", today, daily(), "quickValue", 1);
        int id = placeHabitWidget();

        tapRow(id, R.id.grid_view, 0, R.id.iv_check_box);
        assertEquals(Collections.singletonList("1"), query("select value from habit_record"));
        // After one tap the value is 1 of 2, so the done check mark is still hidden.
        assertEquals(View.GONE, checkMark(id));

        tapRow(id, R.id.grid_view, 0, R.id.iv_check_box);
        assertEquals(Collections.singletonList("2"), query("select value from habit_record"));
        assertEquals(View.VISIBLE, checkMark(id));
        // A habit with a quick value records it directly and opens no dialog.
        assertNull(shadowOf(context()).getNextStartedActivity());
    }

    private static int checkMark(int id) {
        AbsListView grid = view(id).findViewById(R.id.grid_view);
        // Builds the first grid cell through the adapter to read the visibility of its check mark.
        return grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_icon_check).getVisibility();
    }

    @Test
    public void tappingOpensTheDialogTheHabitNeeds() {
        // Already at its target of 2, so a tap offers to cancel the day.
        habit("Done", today, daily(), "sort", 1);
        write("habit_record", "id", "r1", "habitId", "Done", "date", today, "value", 2);
        // No quick value, so a tap asks for an amount.
        habit("Amount", today, daily(), "sort", 2);
        // Quick value 2 reaches the target in one tap, and needNote then opens the note dialog.
        habit("Noted", today, daily(), "sort", 3, "quickValue", 2, "needNote", 1);
        int id = placeHabitWidget();

        tapRow(id, R.id.grid_view, 0, R.id.iv_check_box);
        assertDialog(HabitCancelActivity.class, "Done");
        tapRow(id, R.id.grid_view, 1, R.id.iv_check_box);
        assertDialog(HabitValueInputActivity.class, "Amount");
        tapRow(id, R.id.grid_view, 2, R.id.iv_check_box);
        assertDialog(HabitNoteInputActivity.class, "Noted");
        // The quick value is stored before the note dialog opens.
        assertEquals(Collections.singletonList("2"), query("select value from habit_record where habitId = 'Noted'"));
    }

    private void assertDialog(Class<?> dialog, String habitId) {
        // Takes the oldest started intent not yet checked, so the calls must follow the order of
        // the taps.
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(dialog.getName(), started.getComponent().getClassName());
        assertEquals(habitId, started.getStringExtra("habitId"));
        assertEquals(today, started.getIntExtra("date", 0));
    }

    @Test
    public void refreshResizeAndRefreshBroadcastRedrawAndDeletingDropsTheSettings() {
        int id = placeHabitWidget();
        // Settings are stored for this widget id so that removing the widget later has keys to
        // clear.
        settings(id, "_bg_color", "000000", "_bg_opacity", 80, "_font_color", "FFFFFF");
        habit("First", today, daily());

        // The refresh button redraws and shows a toast; the habit written after placing appears
        // only after this redraw.
        click(id, R.id.iv_refresh);
        assertEquals("刷新完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("First"), shownHabits(id));

        habit("Second", today, daily(), "sort", 2);
        // A resize (options changed) also redraws, which brings in "Second".
        send(TodayHabitWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertEquals(Arrays.asList("First", "Second"), shownHabits(id));

        habit("Third", today, daily(), "sort", 3);
        // The provider's own refresh action, delivered as an ordinary broadcast.
        context().sendBroadcast(new Intent("com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider.REFRESH")
                .setClass(context(), TodayHabitWidgetProvider.class));
        // The broadcast is delivered on the main looper, so it must be idled before the grid is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("First", "Second", "Third"), shownHabits(id));

        send(TodayHabitWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Removing the widget clears its settings; the map is empty because only this widget
        // stored keys.
        assertEquals(Collections.emptyMap(), context().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void tappingEitherWidgetsTitleOpensTheApp() {
        click(placeHabitWidget(), R.id.widget_title);
        click(place(TodayWidgetProvider.class, R.layout.widget_task_today_layout), R.id.widget_title);

        // Both title clicks start the main screen, read back in the order they were clicked.
        assertEquals(MainActivity.class.getName(), shadowOf(context()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(context()).getNextStartedActivity().getComponent().getClassName());
    }
}
