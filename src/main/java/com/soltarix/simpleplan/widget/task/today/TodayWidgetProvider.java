/*
 * Renders a home-screen task-list widget and handles taps on it. For each widget id, onUpdate
 * reads that widget's settings from shared preferences (colors, list type, sort, subtask flag) and
 * builds RemoteViews. Below Android 12 the list rows come from a collection service. From Android
 * 12 on, onUpdate queries the SQLite task tables itself and embeds the rows through limitItems and
 * buildRemoteItems. A tap on a row's check box reaches onReceive, which marks the task or subtask
 * done in the database (moving a recurring task to its next date), then re-renders every instance;
 * the refresh button re-renders only its own widget, and onDeleted drops the keys onUpdate reads.
 */
package com.soltarix.simpleplan.widget.task.today;

import widgets.BaseWidgetProvider;
import widgets.WidgetIntents;

import schedule.Recurrence;

import util.DateUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import util.SoundCompletionListener;

import com.soltarix.simpleplan.R;

import kotlin.collections.CollectionsKt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import db.DatabaseHelper;

import dao.HabitDao;

import util.TaskTypeUtils;

import model.SubTask;
import model.Task;
import model.TaskCategory;

/**
 * 今日任务小部件
 */
public final class TodayWidgetProvider extends BaseWidgetProvider {
    // 任务项点击事件
    public final String itemClickAction =
            "com.exampledev.simpleplan.widget.task.today.TodayWidgetProvider.ITEM_CLICK";
    // 刷新小部件点击事件
    public final String refreshClickAction =
            "com.exampledev.simpleplan.widget.task.today.TodayWidgetProvider.REFRESH_CLICK";

    // 小部件任务数量上限
    private static final int MAX_TASK_COUNT= 20;

    /**
     * Renders every widget in appWidgetIds. Colors are stored as hex without the leading '#' under
     * keys prefixed by the widget id, and default to white and full opacity (255). Below Android
     * 12 the rows come from TodayListViewService; from Android 12 on they are built here and passed
     * inline.
     */
    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds, SharedPreferences widgetSharedPreferences) {
        // 启动应用
        PendingIntent launchAppPendingIntent = WidgetIntents.getOpenAppIntent(ctx);

        // 更新App Widget
        for (int appWidgetId : appWidgetIds) {
            // 背景颜色
            int bgColor = android.graphics.Color.parseColor("#" +
                    widgetSharedPreferences.getString(appWidgetId + "_bg_color", "FFFFFF"));
            // 背景透明度，默认: 255
            int bgOpacity = widgetSharedPreferences.getInt(appWidgetId + "_bg_opacity", 255);

            // 任务项点击 PendingIntent
            Intent taskItemClickIntent = new Intent(ctx, TodayWidgetProvider.class);
            // The template broadcast targets this provider with the item action; each list row
            // adds only a fill-in intent carrying taskId and isSubtask, which onReceive reads
            // back.
            taskItemClickIntent.setAction(itemClickAction);
            // Request code 0 is shared by all widgets because the template carries no per-widget
            // data. It must be mutable so the system can merge each row's fill-in extras into it
            // when that row is clicked.
            PendingIntent pendingIntentTemplate = PendingIntent.getBroadcast(ctx, 0,
                    taskItemClickIntent,
                    PendingIntent.FLAG_MUTABLE);

            // 刷新按钮点击事件(按小部件ID区分PendingIntent)
            Intent refreshClickIntent = new Intent(ctx, TodayWidgetProvider.class);
            refreshClickIntent.setAction(refreshClickAction);
            // Read back in onReceive under the same key, where a missing value defaults to 0.
            refreshClickIntent.putExtra("appWidgetId", appWidgetId);
            // The widget id doubles as request code so each widget gets its own PendingIntent.
            // Extras are ignored when PendingIntents are matched, so with one shared code every
            // refresh button would reuse the first widget's extra and refresh the wrong widget.
            PendingIntent refreshClickPendingIntent = PendingIntent.getBroadcast(ctx, appWidgetId,
                    refreshClickIntent,
                    PendingIntent.FLAG_IMMUTABLE);


            //低于Android 12的版本,使用普通方式加载ListView的Item
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                // Used only for the weekday in the title; this branch always titles the widget
                // with today, whatever type is stored.
                Date today = new Date();

                // Font color, type, sort and subtask settings are not read on this path; only the
                // background settings are applied here.
                RemoteViews views = new RemoteViews(ctx.getPackageName(),
                        R.layout.widget_task_today_layout);

                //背景图
                views.setInt(R.id.iv_appwidget_bg, "setImageResource",
                        R.drawable.widget_background);
                //背景图颜色
                views.setInt(R.id.iv_appwidget_bg, "setColorFilter", bgColor);
                // 背景图透明度
                views.setInt(R.id.iv_appwidget_bg, "setAlpha", bgOpacity);

                // The "EEE" pattern with the Simplified Chinese locale gives the short weekday
                // name shown inside the parentheses.
                views.setTextViewText(
                        R.id.widget_title,
                        // 周几
                        "今日任务(" + new SimpleDateFormat("EEE",
                                Locale.SIMPLIFIED_CHINESE).format(today) + ")");

                // 标题: 打开应用
                views.setOnClickPendingIntent(R.id.widget_title, launchAppPendingIntent);
                // 刷新按钮
                views.setOnClickPendingIntent(R.id.iv_refresh, refreshClickPendingIntent);
                // PendingIntent模板
                views.setPendingIntentTemplate(R.id.list_view, pendingIntentTemplate);

                //设置适配器
                Intent serviceIntent = new Intent(ctx, TodayListViewService.class);
                // The widget id travels to the service so it can load that widget's own settings.
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent equality ignores extras, so encoding the whole intent, widget id
                // included, into its data URI makes each widget's service intent distinct; without
                // it several widgets could end up sharing one list adapter.
                serviceIntent.setData(
                        Uri.parse(
                                serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
                // ListView
                views.setRemoteAdapter(R.id.list_view, serviceIntent);
                // 空视图
                views.setEmptyView(R.id.list_view, R.id.tv_empty);

                // Tells the list's data source to reload, so a refresh or a completed task shows
                // current rows rather than cached ones.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
                // Pushes the finished views, replacing this widget's earlier layout.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            // Android 12使用RemoteCollectionItems加载ListView的Item
            else {
                // 字体颜色
                int fontColor = android.graphics.Color.parseColor("#" +
                        widgetSharedPreferences.getString(appWidgetId + "_font_color", "000000"));

                // 分类类型
                String type = widgetSharedPreferences.getString(appWidgetId + "_type","1");
                // 默认类型
                type = type != null ? type : "1";
                // 排序字段
                int sort = widgetSharedPreferences.getInt(appWidgetId + "_sort", 0);
                // 是否显示子任务
                boolean showSubtask = false;
                // Only a stored value of exactly 1 shows subtasks; a missing key (default 0) or
                // any other number keeps them hidden.
                if(widgetSharedPreferences.getInt(appWidgetId + "_show_subtask",0) == 1){
                    showSubtask = true;
                }

                //获取RemoteView
                RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_task_today_layout);

                // 标题: 打开应用
                views.setOnClickPendingIntent(R.id.widget_title, launchAppPendingIntent);
                // 刷新按钮
                views.setOnClickPendingIntent(R.id.iv_refresh, refreshClickPendingIntent);

                // PendingIntent模板
                views.setPendingIntentTemplate(R.id.list_view, pendingIntentTemplate);

                //背景图
                views.setInt(R.id.iv_appwidget_bg, "setImageResource", R.drawable.widget_background);
                //背景图颜色
                views.setInt(R.id.iv_appwidget_bg, "setColorFilter", bgColor);
                // 背景图透明度
                views.setInt(R.id.iv_appwidget_bg, "setAlpha", bgOpacity);

                // 刷新按钮
                views.setInt(R.id.iv_refresh, "setImageResource",
                        R.drawable.ic_icon_refresh);
                // The refresh icon is tinted with the font color so it matches the title text.
                views.setInt(R.id.iv_refresh, "setColorFilter", fontColor);
                // Alpha 100 out of 255 draws the icon at roughly 40% opacity, lighter than the
                // title.
                views.setInt(R.id.iv_refresh, "setAlpha", 100);

                // 字体颜色
                views.setTextColor(R.id.widget_title, fontColor);

                // 查询任务列表
                SQLiteDatabase db;
                Cursor cursor;
                // Assigned in whichever case runs; cases that query directly reuse db and cursor,
                // then close both before building rows.
                List<Task> taskList;
                // 排序类型
                String sortOrder = TaskTypeUtils.sortOrder(sort, type);
                // The stored type picks the list: "1" today, "2" tomorrow, "3" a seven-day window,
                // "8" undated, "9" all unfinished; any other value is treated as a task_category
                // id. Each case sets the title and then either fills the list or shows tv_empty
                // with a message.
                switch (type) {
                    // Only this case checks for overdue tasks when its own list is empty.
                    case "1":
                        // 查询今日的任务列表
                        Date today = new Date();

                        // 今日日期
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        // The yyyyMMdd day key as an int keeps calendar order, so later days
                        // compare as larger numbers; the <= comparisons in the SQL below rely on
                        // that.
                        int todayYYYYMMDD = Integer.parseInt(sdf1.format(today));

                        // 标题
                        views.setTextViewText(R.id.widget_title,
                                "今日任务(" + new SimpleDateFormat("EEE",
                                        Locale.SIMPLIFIED_CHINESE).format(today) + ")");

                        // 任务列表
                        taskList = HabitDao.loadTasks(ctx, todayYYYYMMDD, sortOrder, showSubtask);

                        // 判断任务列表是否为空
                        if (!taskList.isEmpty()) {
                            // init
                            views.setViewVisibility(R.id.list_view, View.VISIBLE);
                            // The empty view is hidden explicitly because a view's visibility
                            // persists between updates.
                            views.setViewVisibility(R.id.tv_empty, View.GONE);
                            // 设置ListView
                            views.setRemoteAdapter(R.id.list_view, buildRemoteItems(ctx, limitItems(taskList), fontColor));
                            // Leaves the switch with the list shown; everything below in this case
                            // runs only when today has no tasks.
                            break;
                        }
                        // init
                        views.setViewVisibility(R.id.list_view, View.GONE);
                        views.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                        // The empty text gets the font color explicitly, the same as the title.
                        views.setTextColor(R.id.tv_empty, fontColor);

                        // 查询过期任务列表
                        db = DatabaseHelper.getDatabase(ctx);
                        // Selects unfinished, undeleted tasks due on or before today: by date when
                        // no endDate is set, otherwise by endDate. Since this runs only when
                        // today's list is empty, overdue tasks are reported as a count rather than
                        // listed. No sort order is given because only the size is used.
                        cursor = db.query("task", HabitDao.taskColumns,
                                "((date <= ? and endDate is null) or endDate <= ?) and state = 0 and isDelete = 0",
                                new String[]{String.valueOf(todayYYYYMMDD), String.valueOf(todayYYYYMMDD)},
                                null, null, null);
                        List<Task> overdueTaskList = HabitDao.readTasks(cursor);
                        // The cursor is closed before the database it reads from.
                        cursor.close();
                        db.close();

                        // 过期任务列表不为空,显示过期任务数量
                        if (!overdueTaskList.isEmpty()) {
                            // For example, three matching rows produce the text "3条任务已过期".
                            views.setTextViewText(R.id.tv_empty, overdueTaskList.size() + "条任务已过期");
                            // An overdue count takes priority over the completed/empty message
                            // below.
                            break;
                        }

                        // 已完成任务列表
                        List<Task> finishTaskList = HabitDao.loadCompletedTasks(ctx, todayYYYYMMDD);
                        // With nothing pending or overdue, the message depends on whether any task
                        // was completed for today: at least one gives "已完成", none gives "无任务".
                        views.setTextViewText(R.id.tv_empty, finishTaskList.isEmpty() ? "无任务" : "已完成");
                        break;
                    // Mirrors the today case but has no overdue check.
                    case "2":
                        // 查询明日的任务列表
                        Date tomorrow = DateUtils.addDays(new Date(), 1);

                        // 明日日期
                        int tomorrowYYYYMMDD = DateUtils.toDayKey(tomorrow);

                        // 标题
                        views.setTextViewText(R.id.widget_title,
                                "明日任务(" + new SimpleDateFormat("EEE",
                                        Locale.SIMPLIFIED_CHINESE).format(tomorrow) + ")");

                        // 任务列表
                        taskList = HabitDao.loadTasks(ctx, tomorrowYYYYMMDD, sortOrder, showSubtask);

                        // 判断任务列表是否为空
                        if (!taskList.isEmpty()) {
                            // init
                            views.setViewVisibility(R.id.list_view, View.VISIBLE);
                            views.setViewVisibility(R.id.tv_empty, View.GONE);
                            // 设置ListView
                            views.setRemoteAdapter(R.id.list_view, buildRemoteItems(ctx, limitItems(taskList), fontColor));
                            // Leaves with the list shown; the fallback below runs only for an
                            // empty list.
                            break;
                        }
                        // init
                        views.setViewVisibility(R.id.list_view, View.GONE);
                        views.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                        views.setTextColor(R.id.tv_empty, fontColor);

                        // 已完成任务列表
                        List<Task> tomorrowFinishTaskList = HabitDao.loadCompletedTasks(ctx, tomorrowYYYYMMDD);
                        // Same rule as today: any task completed for tomorrow gives "已完成",
                        // otherwise "无任务".
                        views.setTextViewText(R.id.tv_empty, tomorrowFinishTaskList.isEmpty() ? "无任务" : "已完成");
                        break;
                    // The window covers today plus the next six days.
                    case "3":
                        // 查询近N天的任务列表
                        today = new Date();

                        // N天
                        int dateNum = 6;

                        // N天后的日期
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(today);
                        // Adding 6 days to today gives the last day of a seven-day window, which
                        // is why the title reports dateNum + 1.
                        calendar.add(Calendar.DAY_OF_MONTH, dateNum);
                        Date date = calendar.getTime();

                        // N天后的日期
                        int endYYYYMMDD = Integer.parseInt(
                                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date));

                        // 标题
                        views.setTextViewText(R.id.widget_title, "近" + (dateNum + 1) + "天任务");

                        // 任务列表
                        db = DatabaseHelper.getDatabase(ctx);
                        // Only an upper bound on date is applied, so earlier unfinished tasks also
                        // show up. Rows with a null date drop out because a comparison with NULL
                        // is never true in SQL.
                        cursor = db.query("task", HabitDao.taskColumns,
                                "date <= ? and state = 0 and isDelete = 0",
                                new String[]{String.valueOf(endYYYYMMDD)},
                                null, null, sortOrder);
                        taskList = HabitDao.readTasks(cursor);
                        cursor.close();
                        db.close();
                        // Subtasks are attached after the cursor and database are closed, and only
                        // when the widget is set to show them; buildRemoteItems then renders each
                        // task's subtasks below it.
                        if(showSubtask){
                            HabitDao.attachSubtasks(ctx, taskList);
                        }

                        // 判断任务列表是否为空
                        if (!taskList.isEmpty()) {
                            // init
                            views.setViewVisibility(R.id.list_view, View.VISIBLE);
                            // The list becomes visible and the empty view is hidden for this
                            // update.
                            views.setViewVisibility(R.id.tv_empty, View.GONE);
                            // 设置ListView
                            views.setRemoteAdapter(R.id.list_view, buildRemoteItems(ctx, limitItems(taskList), fontColor));
                            break;
                        }
                        // init
                        views.setViewVisibility(R.id.list_view, View.GONE);
                        views.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                        views.setTextColor(R.id.tv_empty, fontColor);

                        // Unlike today and tomorrow, this case never looks at completed tasks; an
                        // empty window always reads "无任务".
                        views.setTextViewText(R.id.tv_empty, "无任务");
                        break;
                    // Lists tasks that have no date at all.
                    case "8":
                        // 查询无日期的任务列表
                        // 标题
                        views.setTextViewText(R.id.widget_title, "无日期任务");

                        // 任务列表
                        db = DatabaseHelper.getDatabase(ctx);
                        // The clause has no placeholders, so the selection args are null.
                        cursor = db.query("task", HabitDao.taskColumns,
                                "date is null and state = 0 and isDelete = 0",
                                null, null, null, sortOrder);
                        taskList = HabitDao.readTasks(cursor);
                        cursor.close();
                        db.close();
                        if(showSubtask){
                            HabitDao.attachSubtasks(ctx, taskList);
                        }

                        // 判断任务列表是否为空
                        if (!taskList.isEmpty()) {
                            // init
                            views.setViewVisibility(R.id.list_view, View.VISIBLE);
                            views.setViewVisibility(R.id.tv_empty, View.GONE);
                            // 设置ListView
                            views.setRemoteAdapter(R.id.list_view, buildRemoteItems(ctx, limitItems(taskList), fontColor));
                        } else {
                            // init
                            views.setViewVisibility(R.id.list_view, View.GONE);
                            views.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                            views.setTextColor(R.id.tv_empty, fontColor);

                            views.setTextViewText(R.id.tv_empty, "无任务");
                        }
                        break;
                    // Lists every unfinished, undeleted task regardless of date or category.
                    case "9":
                        // 查询所有任务列表
                        // 标题
                        views.setTextViewText(R.id.widget_title, "所有任务");

                        // 任务列表
                        db = DatabaseHelper.getDatabase(ctx);
                        // With no filter on date or category, this can be the largest list, which
                        // limitItems later trims to the first 20 rows in sort order.
                        cursor = db.query("task", HabitDao.taskColumns,
                                "state = 0 and isDelete = 0",
                                null, null, null, sortOrder);
                        taskList = HabitDao.readTasks(cursor);
                        cursor.close();
                        db.close();
                        if(showSubtask){
                            HabitDao.attachSubtasks(ctx, taskList);
                        }

                        // 判断任务列表是否为空
                        if (!taskList.isEmpty()) {
                            // init
                            views.setViewVisibility(R.id.list_view, View.VISIBLE);
                            views.setViewVisibility(R.id.tv_empty, View.GONE);
                            // 设置ListView
                            views.setRemoteAdapter(R.id.list_view, buildRemoteItems(ctx, limitItems(taskList), fontColor));
                        } else {
                            // init
                            views.setViewVisibility(R.id.list_view, View.GONE);
                            views.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                            views.setTextColor(R.id.tv_empty, fontColor);

                            views.setTextViewText(R.id.tv_empty, "无任务");
                        }
                        break;
                    // Any other type string is taken as a task_category id; tasks are listed only
                    // if that category row exists and is not deleted.
                    default:
                        // 判断是否为指定任务分类
                        db = DatabaseHelper.getDatabase(ctx);
                        // Only the first matching row is read; no match leaves taskCategory null,
                        // which counts as a missing category below.
                        cursor = db.query("task_category", new String[]{"id", "name", "isDelete"},
                                "id = ?", new String[]{type},
                                null, null, null);
                        // 任务分类
                        TaskCategory taskCategory = null;
                        if (cursor.moveToNext()) {
                            // Column indexes 0, 1, 2 follow the requested id, name, isDelete
                            // array.
                            taskCategory = new TaskCategory(cursor.getString(0),
                                    cursor.getString(1), cursor.getInt(2));
                        }
                        cursor.close();
                        db.close();

                        // 分类存在
                        if (taskCategory != null && taskCategory.isDelete != 1) {
                            // 标题
                            views.setTextViewText(R.id.widget_title, taskCategory.name != null ? taskCategory.name : "");

                            // 任务列表
                            db = DatabaseHelper.getDatabase(ctx);
                            // The same type string that named the category filters tasks by
                            // categoryId.
                            cursor = db.query("task", HabitDao.taskColumns,
                                    "categoryId = ? and state = 0 and isDelete = 0",
                                    new String[]{type},
                                    null, null, sortOrder);
                            // Rows are read in the chosen sort order before any trimming.
                            taskList = HabitDao.readTasks(cursor);
                            cursor.close();
                            db.close();
                            if(showSubtask){
                                HabitDao.attachSubtasks(ctx, taskList);
                            }
                            // 判断任务列表是否为空
                            if (!taskList.isEmpty()) {
                                // init
                                views.setViewVisibility(R.id.list_view, View.VISIBLE);
                                views.setViewVisibility(R.id.tv_empty, View.GONE);
                                // 设置ListView
                                views.setRemoteAdapter(R.id.list_view, buildRemoteItems(ctx, limitItems(taskList), fontColor));
                            }
                            // 任务分类已存在,但没有任务项
                            else {
                                // init
                                views.setViewVisibility(R.id.list_view, View.GONE);
                                views.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                                views.setTextColor(R.id.tv_empty, fontColor);

                                views.setTextViewText(R.id.tv_empty, "无任务");
                            }
                        }
                        // 分类不存在
                        else {
                            // init
                            views.setViewVisibility(R.id.list_view, View.GONE);
                            // Covers both a missing row and a category with isDelete equal to 1.
                            views.setViewVisibility(R.id.tv_empty, View.VISIBLE);

                            // 标题
                            views.setTextViewText(R.id.widget_title, "分类任务");
                            // The title falls back to a generic label and the empty view explains
                            // that the category is gone.
                            views.setTextViewText(R.id.tv_empty, "分类不存在");
                        }
                        break;
                }

                // One update per widget after the switch; every case has already set the title and
                // chosen between list and empty view.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * Re-renders only the widget whose size or options changed, reading the same preferences file
     * onUpdate uses elsewhere, then passes the event to the base class.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE);
        // 加载小部件
        onUpdate(context, appWidgetManager, new int[]{appWidgetId}, sharedPreferences);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Removes, for each deleted widget, all six per-widget keys that onUpdate reads, so no
     * settings remain under those ids.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // 清空删除的App Widget保存内容
        SharedPreferences widgetSharedPreferences = context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE);
        // A single editor collects every removal so they are written together by one apply.
        SharedPreferences.Editor editor = widgetSharedPreferences.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(appWidgetId + "_bg_color");
            editor.remove(appWidgetId + "_bg_opacity");
            editor.remove(appWidgetId + "_font_color");
            editor.remove(appWidgetId + "_type");
            editor.remove(appWidgetId + "_sort");
            editor.remove(appWidgetId + "_show_subtask");
        }
        // apply writes asynchronously; the removals are not yet on disk when the method returns.
        editor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Handles the two custom actions, then passes every intent to the base class. An item click
     * completes a task or subtask in the database and re-renders all instances; a refresh click
     * re-renders one widget.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // 任务项点击事件
        if (Objects.equals(intent.getAction(), itemClickAction)) {
            // 任务项的标识
            String id = intent.getStringExtra("taskId");
            // 是否为子任务
            boolean isSubtask = intent.getBooleanExtra("isSubtask", false);
            // 子任务
            if (isSubtask) {
                // A fill-in without a taskId does nothing.
                if(id == null){
                    return;
                }
                // 查询指定子任务
                SQLiteDatabase db = DatabaseHelper.getDatabase(ctx);
                // Only undeleted subtasks qualify; an id with no match exits below without toast
                // or update.
                Cursor cursor = db.query("subtask", HabitDao.subtaskColumns,
                        "id = ? and isDelete = 0",
                        new String[]{id},
                        null, null, null);
                // At most one row is expected, and only the first is used.
                List<SubTask> subTaskList = HabitDao.readSubTasks(cursor);
                cursor.close();
                db.close();

                // 子任务不存在
                SubTask subTask = CollectionsKt.firstOrNull(subTaskList);
                if (subTask == null) {
                    return;
                }
                // Toast
                Toast.makeText(ctx, "子任务完成", Toast.LENGTH_SHORT).show();
                // 延时
                try {
                    // Pauses 300 ms after the toast and before writing; an interrupt during the
                    // pause is rethrown unchecked through sneakyThrow.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }

                // 完成日期
                int finishDate;
                // 完成时间
                int finishTime;
                // 有完成日期
                if(subTask.finishDate != null){
                    // An existing finishDate is kept; otherwise today's yyyyMMdd key is used.
                    finishDate = subTask.finishDate;
                }
                // 无完成日期
                else {
                    //日期
                    Date date = new Date();
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    finishDate = Integer.parseInt(sdf1.format(date));
                }
                // 有完成时间
                if(subTask.finishTime != null){
                    finishTime = subTask.finishTime;
                }
                // 无完成时间
                else {
                    Date date = new Date();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm", Locale.getDefault());
                    // HHmm parsed as an int drops leading zeros, so 09:05 is stored as 905. The
                    // subtask row is then set to state 1 with these finish values, a new
                    // updateTime and a cleared version.
                    finishTime = Integer.parseInt(sdf2.format(date));
                }

                // 完成状态
                DatabaseHelper.getDatabase(ctx).execSQL(
                        "UPDATE subtask SET state = ?, finishDate = ?, finishTime = ?, updateTime = ?, version = NULL WHERE id = ?",
                        new Object[]{1, finishDate, finishTime, System.currentTimeMillis(), subTask.id});

                // 任务完成声音
                int finishSound = HabitDao.getIntSetting(ctx, 1, "finish_sound");
                // The sound plays only when the finish_sound setting read through HabitDao equals
                // 1.
                if(finishSound == 1){
                    //播放音频
                    MediaPlayer mediaPlayer = MediaPlayer.create(ctx, Uri.parse("android.resource://com.exampledev.simpleplan/" + R.raw.finish1));
                    // The completion listener is set before start so the player is handled when
                    // playback ends.
                    mediaPlayer.setOnCompletionListener(new SoundCompletionListener());
                    mediaPlayer.start();
                }

            }
            // 任务
            else {
                // Same guard as for subtasks: no id, no action.
                if(id == null){
                    return;
                }
                // 查询指定任务
                SQLiteDatabase db = DatabaseHelper.getDatabase(ctx);
                // Unlike the subtask lookup, this query does not filter on isDelete, so any row
                // with the id can be completed.
                Cursor cursor = db.query("task", HabitDao.taskColumns,
                        "id = ?",
                        new String[]{id},
                        null, null, null);
                List<Task> taskList = HabitDao.readTasks(cursor);
                cursor.close();
                db.close();

                // 任务不存在
                Task task = CollectionsKt.firstOrNull(taskList);
                // A missing task exits before the toast and the pause.
                if (task == null) {
                    return;
                }
                // Toast
                Toast.makeText(ctx, "任务完成", Toast.LENGTH_SHORT).show();
                // 延时
                try {
                    // Same 300 ms pause and unchecked rethrow as the subtask path.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }

                // 任务id
                String taskId = task.id;

                // 耗时
                Integer finishDuration = task.finishDuration;
                // 完成时间
                Integer finishTime = task.finishTime;
                // 完成日期
                Integer finishDate = task.finishDate;
                // 任务重复度
                Recurrence rrule = task.recurrence;

                // 有重复度
                if(rrule != null){
                    // 下一次重复日期
                    Date nextDate = rrule.nextOccurrence(DateUtils.toDate(Objects.requireNonNull(task.date)));

                    // 重复结束日期
                    Integer repeatEndDate = task.endDate;

                    // 重复结束日期不为空,且下一次重复日期超过结束日期
                    if(repeatEndDate != null && DateUtils.toDayKey(nextDate) > repeatEndDate){
                        // 完成日期
                        int fdate = finishDate == null ? DateUtils.toDayKey(new Date()) : finishDate;
                        // 完成时间
                        int ftime;
                        // Reached when the task repeats but its next occurrence, computed from
                        // task.date (which must be non-null or requireNonNull throws), falls after
                        // endDate as a day key; the task is then finished for good, like a plain
                        // task.
                        if(finishTime != null){
                            ftime = finishTime;
                        }else {
                            Date date = new Date();
                            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm", Locale.getDefault());
                            ftime = Integer.parseInt(sdf2.format(date));
                        }

                        // 变更任务状态为完成
                        HabitDao.finishTask(ctx,
                                taskId,
                                fdate,
                                ftime,
                                finishDuration == null ? 0 : finishDuration);
                    }
                    // 完成并生成下次重复任务
                    else {
                        // 完成日期
                        int fdate = finishDate == null ? DateUtils.toDayKey(new Date()) : finishDate;
                        // 完成时间
                        int ftime;
                        // Otherwise the series continues: a completed copy is inserted as the
                        // record of this occurrence, and the original row is moved to the next
                        // occurrence and reset.
                        if(finishTime != null){
                            ftime = finishTime;
                        }else {
                            Date date = new Date();
                            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm", Locale.getDefault());
                            ftime = Integer.parseInt(sdf2.format(date));
                        }

                        // 耗时
                        int ftimeTotal = finishDuration == null ? 0 : finishDuration;
                        // 创建已完成的任务记录
                        db = DatabaseHelper.getDatabase(ctx);
                        // 新任务标识
                        String newTaskId = DatabaseHelper.newId();
                        // One timestamp serves as both createTime and updateTime of the copy.
                        long currentTime = System.currentTimeMillis();
                        ContentValues values = new ContentValues();
                        // The copy gets a fresh id; the original id stays with the repeating
                        // series.
                        values.put("id", newTaskId);
                        values.put("title", task.title);
                        values.put("content", task.content);
                        values.put("categoryId", task.categoryId);
                        values.put("grade", task.grade == null ? 0 : task.grade);
                        // The copy keeps this occurrence's date and time, while the original row
                        // moves on.
                        values.put("date", task.date);
                        values.put("time", task.time);
                        values.put("finishDate", fdate);
                        values.put("finishTime", ftime);
                        values.put("finishDuration", ftimeTotal);
                        // State 1 marks the copy as completed; no recurrence value is put in it.
                        values.put("state", 1);
                        values.put("sort", 1);
                        values.put("sortDate", 1);
                        values.put("sortCategory", 1);
                        values.put("createTime", currentTime);
                        values.put("updateTime", currentTime);
                        values.put("isDelete", 0);
                        // Inserted before the subtasks are copied, because the copies reference
                        // newTaskId as their parent.
                        db.insert("task", null, values);

                        // 已完成任务记录的子任务(复制未完成的子任务)
                        db = DatabaseHelper.getDatabase(ctx);
                        // This must run before the reset below. The reset sets every subtask of
                        // the original to state 0, so querying afterwards would copy the completed
                        // ones too; only still-unfinished subtasks are copied.
                        cursor = db.query("subtask", HabitDao.subtaskColumns,
                                "parentId = ? and state = 0 and isDelete = 0",
                                new String[]{taskId},
                                null, null, null);
                        List<SubTask> subTaskList = HabitDao.readSubTasks(cursor);
                        cursor.close();
                        db.close();
                        // Each copy points at newTaskId, so the reset below, which filters
                        // parentId = taskId, leaves the copies untouched.
                        for(SubTask subTask : subTaskList){
                            db = DatabaseHelper.getDatabase(ctx);
                            // 新子任务标识
                            String newSubTaskId = DatabaseHelper.newId();
                            long subTaskTime = System.currentTimeMillis();
                            values = new ContentValues();
                            values.put("id", newSubTaskId);
                            values.put("parentId", newTaskId);
                            values.put("title", subTask.title);
                            values.put("finishDate", subTask.finishDate);
                            values.put("finishTime", subTask.finishTime);
                            values.put("finishDuration", subTask.finishDuration);
                            // A null state becomes 0 and a null sort becomes 1.
                            values.put("state", subTask.state == null ? 0 : subTask.state);
                            values.put("sort", subTask.sort == null ? 1 : subTask.sort);
                            values.put("createTime", subTaskTime);
                            values.put("updateTime", subTaskTime);
                            values.put("isDelete", 0);
                            db.insert("subtask", null, values);
                        }

                        // 变更子任务状态为未完成
                        db = DatabaseHelper.getDatabase(ctx);
                        // Clears finish data on every undeleted subtask of the original, so the
                        // next occurrence starts with all of them unfinished.
                        db.execSQL(
                                "UPDATE subtask SET finishDate = NULL, finishTime = NULL, finishDuration = NULL, updateTime = ?, state = 0, version = NULL WHERE parentId = ? AND isDelete = 0",
                                new Object[]{System.currentTimeMillis(), taskId});

                        // 下一次重复日期
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        // nextDate as a yyyyMMdd int, the same day-key form the date column holds;
                        // the original task then gets this date, state 0 and cleared finish
                        // fields.
                        int date = Integer.parseInt(sdf1.format(nextDate));

                        // 任务 日期
                        DatabaseHelper.getDatabase(ctx).execSQL(
                                "UPDATE task SET date = ?, finishDate = NULL, finishTime = NULL, finishDuration = NULL, updateTime = ?, state = 0, version = NULL WHERE id = ?",
                                new Object[]{date, System.currentTimeMillis(), taskId});
                    }
                }
                // 普通任务
                else {
                    // 完成日期
                    int fdate;
                    // 完成时间
                    int ftime;
                    // 有完成日期
                    if(finishDate != null){
                        // A stored finishDate is kept; otherwise today's day key is used.
                        fdate = finishDate;
                    }
                    // 无完成日期
                    else {
                        //日期
                        Date date = new Date();
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        fdate = Integer.parseInt(sdf1.format(date));
                    }
                    // 有完成时间
                    if(finishTime != null){
                        // A stored finishTime is kept; otherwise the current HHmm value is used,
                        // and a null duration becomes 0 before HabitDao.finishTask stores the
                        // completion.
                        ftime = finishTime;
                    }
                    // 无完成时间
                    else {
                        Date date = new Date();
                        SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm", Locale.getDefault());
                        ftime = Integer.parseInt(sdf2.format(date));
                    }
                    // 耗时
                    int ftimeTotal = finishDuration == null ? 0 : finishDuration;
                    // 变更任务状态为完成
                    HabitDao.finishTask(ctx, taskId, fdate, ftime, ftimeTotal);
                }

                // 任务完成声音
                int finishSound = HabitDao.getIntSetting(ctx, 1, "finish_sound");
                // Same finish_sound rule as for subtasks.
                if(finishSound == 1){
                    //播放音频
                    MediaPlayer mediaPlayer = MediaPlayer.create(ctx, Uri.parse("android.resource://com.exampledev.simpleplan/" + R.raw.finish1));
                    mediaPlayer.setOnCompletionListener(new SoundCompletionListener());
                    mediaPlayer.start();
                }
            }

            // 小部件
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            // Every instance of this provider is re-rendered, since the completed task may appear
            // in several widgets with different types.
            ComponentName componentName = new ComponentName(ctx, TodayWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE);
            // 加载小部件
            onUpdate(ctx, appWidgetManager, appWidgetIds, sharedPreferences);
        }
        // 刷新按钮事件
        if (Objects.equals(intent.getAction(), refreshClickAction)) {
            // 小部件ID
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);

            // Only the widget id from the extra is re-rendered; a missing extra yields 0.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE);
            // 加载小部件
            onUpdate(ctx, appWidgetManager, new int[]{appWidgetId}, sharedPreferences);
            // The toast is shown after the update has been pushed.
            Toast.makeText(ctx, "刷新完成", Toast.LENGTH_SHORT).show();
        }
        // Called for every intent, including the two custom actions, so the base class still
        // receives them.
        super.onReceive(ctx, intent);
    }

    /**
     * 任务项RemoteViews封装
     * @param ctx 上下文
     * @param taskList 任务列表
     * @param fontColor 字体颜色
     * @return RemoteCollectionItems
     */
    public static RemoteViews.RemoteCollectionItems buildRemoteItems(Context ctx, List<Task> taskList, int fontColor) {
        RemoteViews.RemoteCollectionItems.Builder itemsBuilder =
                new RemoteViews.RemoteCollectionItems.Builder();
        // position counts tasks only, starting at 1; subtasks do not advance it.
        int position = 0;
        int itemCount = 0;
        for (Task task : taskList) {
            position++;
            // Each task reserves a block of 10000 row ids: the second task gets 20000 and its
            // third subtask 20003. Ids stay unique as long as a task has fewer than 10000
            // subtasks.
            long rowIdBase = (long) position * 10000;

            // Each row sets a title (null becomes "无名称"), the font color, a grade icon
            // (task_grade3 only for grade 3, task_grade0 for null or any other grade) and a
            // check-box fill-in intent.
            RemoteViews taskView = new RemoteViews(ctx.getPackageName(),
                    R.layout.task_item);
            taskView.setTextViewText(R.id.tv_title, task.title != null ? task.title : "无名称" );
            taskView.setTextColor(R.id.tv_title, fontColor);
            // 任务等级图标
            taskView.setImageViewResource(R.id.check_box,
                    (task.grade == null || task.grade != 3) ? R.drawable.task_grade0
                            : R.drawable.task_grade3);
            // 任务项checkBox event
            Intent clickCheckBoxIntent = new Intent();
            clickCheckBoxIntent.putExtra("taskId", task.id);
            clickCheckBoxIntent.putExtra("isSubtask", false);
            // These extras are merged into the list's mutable template from onUpdate, so a click
            // broadcasts the item action carrying this task's id.
            taskView.setOnClickFillInIntent(R.id.check_box, clickCheckBoxIntent);
            
            itemsBuilder.addItem(rowIdBase, taskView);
            itemCount++;

            // 子任务视图
            List<SubTask> subTaskList = task.subtasks;
            // A task without attached subtasks (subtasks off, or none loaded) adds a single row.
            if(subTaskList == null){
                continue;
            }
            int subPosition = 0;
            for (SubTask subTask : subTaskList) {
                subPosition++;
                // Subtask ids follow the parent's base: 1, 2, 3 and so on added to it.
                long rowId = subPosition + rowIdBase;

                RemoteViews subTaskView = new RemoteViews(ctx.getPackageName(),
                        R.layout.subtask_item);
                // Subtask rows reuse the parent task's grade icon.
                subTaskView.setTextViewText(R.id.tv_title, subTask.title != null ? subTask.title : "无名称" );
                subTaskView.setTextColor(R.id.tv_title, fontColor);

                // 使用父任务的等级图标
                subTaskView.setImageViewResource(R.id.check_box,
                        (task.grade == null || task.grade != 3) ? R.drawable.task_grade0
                                : R.drawable.task_grade3);
                // for子任务checkBox event
                Intent clickCheckBoxIntent2 = new Intent();
                clickCheckBoxIntent2.putExtra("taskId", subTask.id);
                clickCheckBoxIntent2.putExtra("isSubtask", true);
                // isSubtask true routes the click to the subtask branch of onReceive.
                subTaskView.setOnClickFillInIntent(R.id.check_box, clickCheckBoxIntent2);

                itemsBuilder.addItem(rowId, subTaskView);
                itemCount++;
            }

            // 数量达到上限,跳出循环
            if(itemCount >= 100){
                // The cap is checked only after a task and all its subtasks are added, so the
                // total can pass 100: with 20 tasks of 5 subtasks each, the loop stops after the
                // 17th task at 102 rows.
                break;
            }
        }
        // The view type count is set to the row count. Callers pass only non-empty lists, so it is
        // at least 1.
        return itemsBuilder.setViewTypeCount(itemCount).build();
    }

    /**
     * 限制任务项数量
     * @param taskList 任务列表
     * @return 任务列表
     */
    public static List<Task> limitItems(List<Task> taskList) {
        // subList returns a view of the first 20 tasks in their existing order; for example, 25
        // tasks yield the first 20, and 20 or fewer are returned as is.
        return taskList.size() > MAX_TASK_COUNT ? taskList.subList(0, MAX_TASK_COUNT) : taskList;
    }

    // 不经包装直接抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic T is inferred as RuntimeException at the call site, so a checked exception
        // escapes without a throws clause or wrapping. The method never returns normally, and
        // callers write throw sneakyThrow(e) so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
