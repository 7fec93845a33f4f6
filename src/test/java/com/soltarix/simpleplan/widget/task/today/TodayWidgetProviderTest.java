/*
 * Tests the task widget provider and its list service. It checks which tasks, and optionally their
 * subtasks, are listed for each list type and sort setting. It checks which text explains an empty
 * list and what tapping a row's check box does to plain tasks, recurring tasks and subtasks,
 * including the finish sound. It also covers refresh, resize and removal. Each test writes rows
 * with the HomeScreen helpers, places the widget, changes its settings and redraws with update,
 * then reads the list rows, title, empty text, toasts or the database. A media info provider set
 * up before each test records every sound handed to the player.
 */
package com.soltarix.simpleplan.widget.task.today;

import static com.soltarix.simpleplan.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.soltarix.simpleplan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetProviderTest {
    private final int today = DateUtils.toDayKey(new Date());
    private final int tomorrow = DateUtils.toDayKey(DateUtils.addDays(new Date(), 1));
    /**
     * Every sound source given to a media player during the test, in order; the setUp provider
     * fills it.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        // Stands for the device's decoder: the player knows each sound it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The shadow player asks the provider about each source it is given, so this captures
            // exactly what the widget tried to play.
            played.add(source);
            // Describes the sound as 50 ms long with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(50, 0);
        });
    }

    private int placeTaskWidget() {
        return place(TodayWidgetProvider.class, R.layout.widget_task_today_layout);
    }

    /**
     * Titles of the rows in the widget's list, in display order.
     */
    private List<String> shownRows(int id) {
        return rows(view(id), R.id.list_view);
    }

    @Test
    public void showsTheListChosenForTheWidget() {
        write("task", "id", "t1", "title", "Second", "date", today, "sortDate", 2);
        write("task", "id", "t2", "title", "First", "date", today, "sortDate", 1);
        write("task", "id", "t3", "title", "Tomorrow", "date", tomorrow);
        write("task", "id", "t4", "title", "Done", "date", today, "state", 1);
        write("task", "id", "t5", "title", "Deleted", "date", today, "isDelete", 1);
        write("subtask", "id", "s1", "parentId", "t2", "title", "Sub b", "sort", 2);
        write("subtask", "id", "s2", "parentId", "t2", "title", "Sub a", "sort", 1);
        write("subtask", "id", "s3", "parentId", "t2", "title", "Sub done", "sort", 3, "state", 1);
        int id = placeTaskWidget();
        // By default the list holds today's open, undeleted tasks, ordered by sortDate (First is
        // 1, Second is 2); the finished, deleted and tomorrow tasks are left out.
        assertEquals(Arrays.asList("First", "Second"), shownRows(id));

        // New settings take effect only after the update call that follows.
        settings(id, "_show_subtask", 1, "_font_color", "FF0000");
        update(TodayWidgetProvider.class, id);

        assertTrue(text(view(id), R.id.widget_title).startsWith("今日任务("));
        // The six-digit font color "FF0000" is drawn fully opaque, as 0xFFFF0000.
        assertEquals(0xFFFF0000, ((TextView) view(id).findViewById(R.id.widget_title)).getCurrentTextColor());
        // Open subtasks follow their parent, ordered by sort ("Sub a" is 1, "Sub b" is 2); the
        // finished "Sub done" is left out.
        assertEquals(Arrays.asList("First", "Sub a", "Sub b", "Second"), shownRows(id));
    }

    @Test
    public void eachListTypeShowsItsOwnTasksAndTitle() {
        write("task", "id", "t1", "title", "Today", "date", today, "categoryId", "c1");
        write("task", "id", "t2", "title", "In six days", "date", DateUtils.toDayKey(DateUtils.addDays(new Date(), 6)));
        write("task", "id", "t3", "title", "In seven days", "date", DateUtils.toDayKey(DateUtils.addDays(new Date(), 7)));
        write("task", "id", "t4", "title", "Tomorrow", "date", tomorrow, "sortDate", 1);
        write("task", "id", "t5", "title", "Undated");
        write("task_category", "id", "c1", "name", "Work");
        int id = placeTaskWidget();

        // List type "2" shows tomorrow's tasks, with a count in the title.
        settings(id, "_type", "2");
        update(TodayWidgetProvider.class, id);
        assertTrue(text(view(id), R.id.widget_title).startsWith("明日任务("));
        assertEquals(Arrays.asList("Tomorrow"), shownRows(id));

        // Type "3" covers today through today + 6, so "In seven days" is left out; _sort 1 orders
        // the rows by date.
        settings(id, "_type", "3", "_sort", 1);
        update(TodayWidgetProvider.class, id);
        assertEquals("近7天任务", text(view(id), R.id.widget_title));
        assertEquals(Arrays.asList("Today", "Tomorrow", "In six days"), shownRows(id));

        // Type "8" shows only tasks with no date.
        settings(id, "_type", "8");
        update(TodayWidgetProvider.class, id);
        assertEquals("无日期任务", text(view(id), R.id.widget_title));
        assertEquals(Arrays.asList("Undated"), shownRows(id));

        // Type "9" shows every open task, all five here.
        settings(id, "_type", "9");
        update(TodayWidgetProvider.class, id);
        assertEquals("所有任务", text(view(id), R.id.widget_title));
        assertEquals(5, shownRows(id).size());

        // Any other value is taken as a category id: the title becomes the category's name and
        // only that category's tasks are listed.
        settings(id, "_type", "c1");
        update(TodayWidgetProvider.class, id);
        assertEquals("Work", text(view(id), R.id.widget_title));
        assertEquals(Arrays.asList("Today"), shownRows(id));
    }

    @Test
    public void sortSettingOrdersByDateAndTimeOrByGrade() {
        write("task", "id", "t1", "title", "Late low", "date", today, "time", 1800, "grade", 0, "sortDate", 1);
        write("task", "id", "t2", "title", "Early high", "date", today, "time", 800, "grade", 3, "sortDate", 3);
        write("task", "id", "t3", "title", "Noon mid", "date", today, "time", 1200, "grade", 1, "sortDate", 2);
        int id = placeTaskWidget();
        // The default sort follows sortDate (1, 2, 3).
        assertEquals(Arrays.asList("Late low", "Noon mid", "Early high"), shownRows(id));

        // _sort 1 orders by date, then by time (800, 1200, 1800).
        settings(id, "_sort", 1);
        update(TodayWidgetProvider.class, id);
        assertEquals(Arrays.asList("Early high", "Noon mid", "Late low"), shownRows(id));

        // _sort 2 orders by grade, highest first (3, 1, 0); with this data that matches the time
        // order.
        settings(id, "_sort", 2);
        update(TodayWidgetProvider.class, id);
        assertEquals(Arrays.asList("Early high", "Noon mid", "Late low"), shownRows(id));
        // An unrecognised sort value falls back to sortDate order.
        settings(id, "_sort", 7);
        update(TodayWidgetProvider.class, id);
        assertEquals(Arrays.asList("Late low", "Noon mid", "Early high"), shownRows(id));
    }

    @Test
    public void emptyTextsTellWhyTheListIsEmpty() {
        int id = placeTaskWidget();
        // With no tasks at all, the empty text says there are none.
        assertEquals("无任务", text(view(id), R.id.tv_empty));

        write("task", "id", "t1", "title", "Done today", "date", today, "state", 1);
        update(TodayWidgetProvider.class, id);
        // Today's only task is finished, so the empty text says everything is done.
        assertEquals("已完成", text(view(id), R.id.tv_empty));

        write("task", "id", "t2", "title", "Yesterday", "date", DateUtils.toDayKey(DateUtils.addDays(new Date(), -1)));
        update(TodayWidgetProvider.class, id);
        // An open task from yesterday makes the empty text report a count of overdue tasks, 1
        // here.
        assertEquals("1条任务已过期", text(view(id), R.id.tv_empty));

        // A category id with no matching row keeps a generic category title and says the category
        // does not exist.
        settings(id, "_type", "gone");
        update(TodayWidgetProvider.class, id);
        assertEquals("分类任务", text(view(id), R.id.widget_title));
        assertEquals("分类不存在", text(view(id), R.id.tv_empty));

        // A category marked deleted is treated the same as one that does not exist.
        write("task_category", "id", "c1", "name", "Old", "isDelete", 1);
        settings(id, "_type", "c1");
        update(TodayWidgetProvider.class, id);
        assertEquals("分类不存在", text(view(id), R.id.tv_empty));
    }

    @Test
    public void tappingATaskRowFinishesItWithItsSound() {
        // finishDuration 15 is kept as it is when the task is finished.
        write("task", "id", "t1", "title", "A", "date", today, "sortDate", 1, "finishDuration", 15);
        write("task", "id", "t2", "title", "B", "date", today, "sortDate", 2);
        int id = placeTaskWidget();

        // Taps the check box in the first row, which is task A because it has the lower sortDate.
        tapRow(id, R.id.list_view, 0, R.id.check_box);

        assertEquals("任务完成", ShadowToast.getTextOfLatestToast());
        // Finishing sets state 1 and today as finishDate, and leaves finishDuration at 15.
        assertEquals(Collections.singletonList("1|" + today + "|15"),
                query("select state, finishDate, finishDuration from task where id = 't1'"));
        assertEquals(Arrays.asList("B"), shownRows(id));
        // With no finish_sound setting, the finish1 raw resource is played once.
        assertEquals(Collections.singletonList(DataSource.toDataSource(context(),
                Uri.parse("android.resource://com.exampledev.simpleplan/" + R.raw.finish1))), played);
    }

    @Test
    public void recurringTaskMovesToItsNextDateLeavingAFinishedCopy() {
        // Repeats every 2 days at time 900, with one open subtask and one finished subtask.
        write("task", "id", "t1", "title", "Water", "date", today, "rrule", "FREQ=DAILY;INTERVAL=2", "time", 900);
        write("subtask", "id", "s1", "parentId", "t1", "title", "Open", "sort", 1);
        write("subtask", "id", "s2", "parentId", "t1", "title", "Finished", "sort", 2, "state", 1, "finishDate", today);
        int id = placeTaskWidget();

        tapRow(id, R.id.list_view, 0, R.id.check_box);

        int next = DateUtils.toDayKey(DateUtils.addDays(new Date(), 2));
        // The original task moves to today + 2 and stays open with no finishDate.
        assertEquals(Collections.singletonList("0|" + next + "|null"),
                query("select state, date, finishDate from task where id = 't1'"));
        // A single new task holds today's finished occurrence.
        List<String> copy = query("select id, state, date, time, finishDate from task where id != 't1'");
        assertEquals(1, copy.size());
        String copyId = copy.get(0).split("\\|")[0];
        // The copy keeps the original time and is finished on today's date.
        assertEquals(copyId + "|1|" + today + "|900|" + today, copy.get(0));
        // The copy takes only the subtask that was still open, and it stays open.
        assertEquals(Collections.singletonList("Open|0"),
                query("select title, state from subtask where parentId = ?", copyId));
        // The original's subtasks are all reopened for the next occurrence.
        assertEquals(Arrays.asList("s1|0|null", "s2|0|null"),
                query("select id, state, finishDate from subtask where parentId = 't1' order by id"));
        // Today now has only the finished copy, so the list shows the "done" empty text.
        assertEquals("已完成", text(view(id), R.id.tv_empty));
    }

    @Test
    public void recurringTaskPastItsEndDateOnlyFinishes() {
        // The next date, today + 2, falls after endDate (tomorrow), so the task is finished in
        // place with no copy and no move.
        write("task", "id", "t1", "title", "Water", "date", today, "endDate", tomorrow, "rrule", "FREQ=DAILY;INTERVAL=2");
        int id = placeTaskWidget();

        tapRow(id, R.id.list_view, 0, R.id.check_box);

        assertEquals(Collections.singletonList("t1|1|" + today),
                query("select id, state, date from task"));
    }

    @Test
    public void tappingASubtaskRowFinishesIt() {
        write("task", "id", "t1", "title", "Parent", "date", today);
        write("subtask", "id", "s1", "parentId", "t1", "title", "Step", "sort", 1);
        int id = placeTaskWidget();
        settings(id, "_show_subtask", 1);
        update(TodayWidgetProvider.class, id);

        // Row 1 is the subtask, drawn directly under its parent at row 0.
        tapRow(id, R.id.list_view, 1, R.id.check_box);

        assertEquals("子任务完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("1|" + today), query("select state, finishDate from subtask"));
        assertEquals(Arrays.asList("Parent"), shownRows(id));
        // Finishing a subtask also plays the finish sound, once.
        assertEquals(1, played.size());
    }

    @Test
    public void clickForADeletedSubtaskOrAMissingTaskChangesNothing() {
        write("subtask", "id", "s1", "parentId", "t1", "title", "Removed", "isDelete", 1);
        int id = placeTaskWidget();
        // Click intents are sent straight to the provider with a taskId and, for subtasks, an
        // isSubtask flag.
        String action = "com.exampledev.simpleplan.widget.task.today.TodayWidgetProvider.ITEM_CLICK";

        // The subtask is marked deleted, so the click is ignored.
        send(TodayWidgetProvider.class, new Intent(action).putExtra("taskId", "s1").putExtra("isSubtask", true));
        // No task has this id, so the click is ignored.
        send(TodayWidgetProvider.class, new Intent(action).putExtra("taskId", "nothing"));

        assertEquals(Collections.singletonList("0"), query("select state from subtask"));
        // Neither ignored click shows a toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("无任务", text(view(id), R.id.tv_empty));
    }

    @Test
    public void finishSoundSetToZeroPlaysNothing() {
        // A finish_sound setting of 0 turns the sound off.
        write("setting", "key", "finish_sound", "value", 0);
        write("task", "id", "t1", "title", "A", "date", today);
        int id = placeTaskWidget();

        tapRow(id, R.id.list_view, 0, R.id.check_box);

        assertEquals(Collections.singletonList("1"), query("select state from task"));
        // The task is still finished, but no sound source reaches the player.
        assertEquals(0, played.size());
    }

    @Test
    public void refreshAndResizeRedrawAndDeletingDropsTheSettings() {
        int id = placeTaskWidget();
        // Sets every setting key for this widget so that removal has something to clear.
        settings(id, "_bg_color", "000000", "_bg_opacity", 80, "_font_color", "FFFFFF", "_type", "1", "_sort", 2,
                "_show_subtask", 1);
        write("task", "id", "t1", "title", "New", "date", today);

        click(id, R.id.iv_refresh);
        assertEquals("刷新完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("New"), shownRows(id));

        write("task", "id", "t2", "title", "Newer", "date", today);
        send(TodayWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        // The resize redraw brings in the task written after the refresh.
        assertEquals(2, shownRows(id).size());

        send(TodayWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Removing the widget clears its settings from the shared preferences.
        assertEquals(Collections.emptyMap(), context().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).getAll());
    }

    @Test
    public void listServiceGivesTodaysRowsBelowAndroid12() {
        write("task", "id", "t1", "title", "Parent", "date", today, "grade", 3);
        write("subtask", "id", "s1", "parentId", "t1", "title", "Step");
        write("task", "id", "t2", "title", null, "date", today);
        // The service reads the settings of the widget id in its intent, 7 here, without the
        // widget being placed.
        settings(7, "_show_subtask", 1);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);

        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(TodayListViewService.class, intent).create().get().onGetViewFactory(intent);
        // The factory loads its rows only when onDataSetChanged is called.
        factory.onDataSetChanged();

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews views = factory.getViewAt(i);
            // Inflates the RemoteViews into a real view so the title text can be read.
            View row = views.apply(context(), null);
            rows.add(factory.getItemId(i) + " " + ((TextView) row.findViewById(R.id.tv_title)).getText());
        }
        // The expected ids put the first task at 10000, its subtask at 10001 and the second task
        // at 20000; a task with no title shows a placeholder name.
        assertEquals(Arrays.asList("10000 Parent", "10001 Step", "20000 无名称"), rows);
    }
}
