/*
 * Home screen widget that lists today's habits in a grid and lets the user check them off.
 * onUpdate loads active, already started habits and ensures each has a record for today. It keeps
 * those already checked or scheduled today by frequency type, then builds a one-column and a
 * two-column layout through buildWidgetViews. onReceive handles an item tap, the per-widget
 * refresh icon and the REFRESH action sent by the two dialog activities, each ending in onUpdate.
 * Per-widget colors live in the HomeWidgetPreferences file under keys prefixed with the widget id
 * and are removed in onDeleted.
 */
package com.soltarix.simpleplan.widget.habit.today;

import widgets.BaseWidgetProvider;
import widgets.WidgetIntents;

import util.DateUtils;

import api.RemoteViewsHelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import schedule.HabitFrequency;

import db.DatabaseHelper;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import dao.HabitDao;

import model.Habit;
import model.HabitRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.soltarix.simpleplan.R;

public final class TodayHabitWidgetProvider extends BaseWidgetProvider {
    /**
     * Request code for the item-click template, the same for every widget, unlike the refresh
     * intent, which uses the widget id.
     */
    public static final int REQUEST_CODE = 0;
    /**
     * Action of the template behind every grid item; each item's fill-in intent adds the habitId.
     */
    public final String itemClickAction = "com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider.ITEM_CLICK";
    /**
     * Action of the refresh icon; its intent carries the widget id in the appWidgetId extra.
     */
    public final String refreshClickAction = "com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider.REFRESH_CLICK";

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences prefs) {
        Date date = new Date();
        // Today as an int in yyyyMMdd form, which orders the same way as the dates it encodes, as
        // the startDate <= ? filter needs.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date));
        PendingIntent openAppIntent = WidgetIntents.getOpenAppIntent(context);
        for (int i : appWidgetIds) {
            // Below Android 12 only a notice is shown, since the collection items and size-keyed
            // layouts used below need API 31.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_habit_today_layout);
                remoteViews.setViewVisibility(R.id.grid_view, View.GONE);
                remoteViews.setViewVisibility(R.id.tv_empty, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tv_empty, "Android12以下版本暂无法使用");
                appWidgetManager.updateAppWidget(i, remoteViews);
                continue;
            }
            // Colors are stored as hex text without '#'; defaults are a white background, opacity
            // 255 and black text.
            int bgColor = Color.parseColor("#" + prefs.getString(i + "_bg_color", "FFFFFF"));
            int bgOpacity = prefs.getInt(i + "_bg_opacity", 255);
            int fontColor = Color.parseColor("#" + prefs.getString(i + "_font_color", "000000"));
            Intent intent = new Intent(context, TodayHabitWidgetProvider.class);
            intent.setAction(this.refreshClickAction);
            intent.putExtra("appWidgetId", i);
            // One request code per widget so each refresh button keeps its own widget id
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_IMMUTABLE);
            Intent itemIntent = new Intent(context, TodayHabitWidgetProvider.class);
            itemIntent.setAction(this.itemClickAction);
            // Must be mutable so each grid item's fill-in intent can merge its habitId into this
            // template when tapped.
            PendingIntent itemPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, itemIntent, PendingIntent.FLAG_MUTABLE);
            SQLiteDatabase database = DatabaseHelper.getDatabase(context);
            // Active habits (state 0, not deleted) whose startDate is not after today, in their
            // sort order.
            Cursor cursor = database.query("habit", HabitDao.habitColumns, "startDate <= ? and state = 0 and isDelete = 0", new String[]{String.valueOf(today)}, null, null, "sort asc");
            ArrayList<Habit> habitList = HabitDao.toHabitList(cursor);
            cursor.close();
            database.close();
            for (Habit habit : habitList) {
                // Runs before the filter below, which reads each habit's record.
                HabitDao.ensureRecord(context, habit, today);
            }
            // Keep habits already checked today and those scheduled for today
            ArrayList<Habit> dueHabits = new ArrayList<>();
            for (Habit candidate : habitList) {
                HabitRecord candidateRecord = candidate.record;
                Integer recordValue;
                // A null record, or a null or zero value, falls through to the frequency check; a
                // habit with no frequency is then left out.
                if (candidateRecord != null && (recordValue = candidateRecord.value) != null && recordValue.intValue() > 0) {
                    dueHabits.add(candidate);
                } else {
                    HabitFrequency frequency = candidate.frequency;
                    if (frequency != null) {
                        Integer interval = frequency.interval;
                        int type = frequency.type;
                        if (type == 0) {
                            // Interval habits appear every interval days counted from startDate, or
                            // every day when interval is null. For example, an interval of 3 shows
                            // on days 0, 3, 6 after the start.
                            if (DateUtils.daysBetween(date, DateUtils.toDate(candidate.startDate)) % (interval != null ? interval.intValue() : 1) == 0L) {
                                dueHabits.add(candidate);
                            }
                        } else if (type == 1) {
                            // Weekly habits list the weekdays they appear on; a null list hides
                            // the habit.
                            List<Integer> weekdays = frequency.weekdays;
                            if (weekdays != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                // Monday is 1, Sunday is 7
                                int weekday;
                                // Calendar counts from Sunday as 1, so the value is converted
                                // before the list lookup.
                                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                                    case Calendar.SUNDAY:
                                        weekday = 7;
                                        break;
                                    case Calendar.MONDAY:
                                        weekday = 1;
                                        break;
                                    case Calendar.TUESDAY:
                                        weekday = 2;
                                        break;
                                    case Calendar.WEDNESDAY:
                                        weekday = 3;
                                        break;
                                    case Calendar.THURSDAY:
                                        weekday = 4;
                                        break;
                                    case Calendar.FRIDAY:
                                        weekday = 5;
                                        break;
                                    case Calendar.SATURDAY:
                                        weekday = 6;
                                        break;
                                    default:
                                        throw new RuntimeException();
                                }
                                if (weekdays.contains(weekday)) {
                                    dueHabits.add(candidate);
                                }
                            }
                        } else if (type == 2) {
                            // Type 2 keeps the habit while its periodRecords list holds fewer
                            // entries than interval, for example 2 entries against an interval of
                            // 3.
                            if (candidate.periodRecords.size() < interval) {
                                dueHabits.add(candidate);
                            }
                        }
                    }
                }
            }
            // Two layouts keyed by size: one column at 100 by 110 and two columns at 270 by 110,
            // both fed the same habits and intents.
            SizeF narrowSize = new SizeF(100.0f, 110.0f);
            RemoteViews narrowViews = buildWidgetViews(context, bgColor, bgOpacity, fontColor, openAppIntent, refreshPendingIntent, itemPendingIntent, dueHabits, date, 1);
            SizeF wideSize = new SizeF(270.0f, 110.0f);
            RemoteViews wideViews = buildWidgetViews(context, bgColor, bgOpacity, fontColor, openAppIntent, refreshPendingIntent, itemPendingIntent, dueHabits, date, 2);
            // RemoteViewsHelper.createResponsiveViews combines both layouts into one RemoteViews
            // for this widget id.
            appWidgetManager.updateAppWidget(i, RemoteViewsHelper.createResponsiveViews(MapsKt.mapOf(new Pair<>(narrowSize, narrowViews), new Pair<>(wideSize, wideViews))));
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int i, Bundle newOptions) {
        // Re-renders only the resized widget, using the same preferences file as onReceive and
        // onDeleted.
        int[] ids = {i};
        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        onUpdate(context, appWidgetManager, ids, sharedPreferences);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, i, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes the three per-widget keys that onUpdate reads.
        for (int i : appWidgetIds) {
            editor.remove(i + "_bg_color");
            editor.remove(i + "_bg_opacity");
            editor.remove(i + "_font_color");
        }
        editor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Integer value;
        // The three actions differ, so at most one of these ifs matches an intent; super.onReceive
        // runs afterwards in every case.
        if (Objects.equals(intent.getAction(), this.itemClickAction)) {
            String habitId = intent.getStringExtra("habitId");
            if (habitId == null) {
                return;
            }
            // Today is recomputed here because the template intent carries only the habitId.
            int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
            Habit habit = HabitDao.findHabit(context, today, habitId);
            if (habit == null) {
                return;
            }
            HabitRecord habitRecord = habit.record;
            // An already completed habit opens the cancel dialog
            if (((habitRecord == null || (value = habitRecord.value) == null) ? 0 : value.intValue()) >= habit.target) {
                Intent cancelIntent = new Intent(context, HabitCancelActivity.class);
                // NEW_TASK is needed to start an activity from a receiver's context, which is not
                // an activity.
                cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cancelIntent.putExtra("habitId", habitId);
                cancelIntent.putExtra("date", today);
                context.startActivity(cancelIntent);
                return;
            }
            Integer quickValue = habit.quickValue;
            if (quickValue != null) {
                // The boolean from applyValue decides the note prompt here, whereas
                // HabitValueInputActivity compares record value plus amount with target.
                boolean reachedTarget = habit.applyValue(context, quickValue, today);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TodayHabitWidgetProvider.class));
                SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
                // Redraws every instance of this widget so the new progress shows in all of them.
                onUpdate(context, appWidgetManager, appWidgetIds, sharedPreferences);
                if (reachedTarget) {
                    Integer needNote = habit.needNote;
                    if (needNote != null && needNote.intValue() == 1) {
                        Intent noteIntent = new Intent(context, HabitNoteInputActivity.class);
                        noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        noteIntent.putExtra("habitId", habitId);
                        noteIntent.putExtra("date", today);
                        context.startActivity(noteIntent);
                    }
                }
            } else {
                // Without a quick value, HabitValueInputActivity asks for the amount and sends
                // REFRESH when it is done.
                Intent inputIntent = new Intent(context, HabitValueInputActivity.class);
                inputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inputIntent.putExtra("habitId", habitId);
                inputIntent.putExtra("date", today);
                context.startActivity(inputIntent);
            }
        }
        if (Objects.equals(intent.getAction(), this.refreshClickAction)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Only the widget whose refresh icon was tapped is redrawn; its id comes from the
            // extra set in onUpdate.
            int[] ids = {intent.getIntExtra("appWidgetId", 0)};
            SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
            onUpdate(context, appWidgetManager, ids, sharedPreferences);
            Toast.makeText(context, "刷新完成", Toast.LENGTH_SHORT).show();
        }
        // Sent by HabitCancelActivity and HabitValueInputActivity after they change a record.
        if (Objects.equals(intent.getAction(), "com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider.REFRESH")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TodayHabitWidgetProvider.class));
            SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
            onUpdate(context, appWidgetManager, appWidgetIds, sharedPreferences);
        }
        // Every action, handled here or not, is also passed on to BaseWidgetProvider.
        super.onReceive(context, intent);
    }

    /**
     * Builds one layout for the given column count: a title with today's short weekday name in
     * Simplified Chinese, a tinted background and refresh icon, the click targets, and one grid
     * item per habit in list order.
     */
    public static RemoteViews buildWidgetViews(Context context, int backgroundColor, int backgroundAlpha, int fontColor, PendingIntent openAppPendingIntent, PendingIntent refreshPendingIntent, PendingIntent itemClickPendingIntent, ArrayList<Habit> possibleHabits, Date now, int numColumns) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_habit_today_layout);
        remoteViews.setTextViewText(R.id.widget_title, "今日打卡(" + new SimpleDateFormat("EEE", Locale.SIMPLIFIED_CHINESE).format(now) + ")");
        remoteViews.setTextColor(R.id.widget_title, fontColor);
        remoteViews.setOnClickPendingIntent(R.id.widget_title, openAppPendingIntent);
        // The background drawable is tinted with backgroundColor and faded by backgroundAlpha, on
        // the 0 to 255 scale.
        remoteViews.setInt(R.id.iv_appwidget_bg, "setImageResource", R.drawable.widget_background);
        remoteViews.setInt(R.id.iv_appwidget_bg, "setColorFilter", backgroundColor);
        remoteViews.setInt(R.id.iv_appwidget_bg, "setAlpha", backgroundAlpha);
        remoteViews.setInt(R.id.grid_view, "setNumColumns", numColumns);
        remoteViews.setInt(R.id.iv_refresh, "setImageResource", R.drawable.ic_icon_refresh);
        remoteViews.setInt(R.id.iv_refresh, "setColorFilter", fontColor);
        // The refresh icon takes the font color at a fixed alpha of 100 out of 255.
        remoteViews.setInt(R.id.iv_refresh, "setAlpha", 100);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);
        remoteViews.setPendingIntentTemplate(R.id.grid_view, itemClickPendingIntent);
        RemoteViews.RemoteCollectionItems.Builder itemsBuilder = RemoteViewsHelper.createCollectionBuilder();
        int index = 0;
        for (Habit habit : possibleHabits) {
            // habit.color is written out as hex digits, so an ARGB value such as 0xFF4CAF50
            // becomes "#ff4caf50".
            String hex = Long.toString(habit.color, 16);
            int habitColor = Color.parseColor("#".concat(hex));
            // Item ids start at 1 and follow list position.
            long itemId = index + 1L;
            RemoteViews itemViews = new RemoteViews(context.getPackageName(), R.layout.habit_item);
            itemViews.setTextViewText(R.id.tv_title, habit.title);
            itemViews.setTextColor(R.id.tv_title, fontColor);
            itemViews.setTextViewText(R.id.tv_icon, habit.icon);
            itemViews.setInt(R.id.iv_icon_bg, "setImageResource", R.drawable.widget_habit_icon_background);
            itemViews.setInt(R.id.iv_icon_bg, "setColorFilter", habitColor);
            String content = habit.content;
            // The content line is hidden when content is null or empty.
            if (content != null && content.length() != 0) {
                itemViews.setViewVisibility(R.id.tv_content, View.VISIBLE);
                itemViews.setTextViewText(R.id.tv_content, content);
                itemViews.setTextColor(R.id.tv_content, fontColor);
            } else {
                itemViews.setViewVisibility(R.id.tv_content, View.GONE);
            }
            HabitRecord record = habit.record;
            Integer recordValue;
            int progress;
            if (record != null && (recordValue = record.value) != null) {
                progress = recordValue.intValue();
            } else {
                progress = 0;
            }
            int target = habit.target;
            // Progress as an integer percentage, for example a value of 3 against a target of 4
            // gives 300 / 4 = 75.
            itemViews.setProgressBar(R.id.progress_bar, 100, progress * 100 / target, false);
            // The mask keeps the habit's RGB and caps alpha at 0x66, so an opaque color becomes
            // about 40 percent opaque.
            RemoteViewsHelper.setProgressTint(itemViews, R.id.progress_bar, ColorStateList.valueOf(0x66ffffff & habitColor));
            // Draw the check box as a circle outline in the habit's color
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, context.getResources().getDisplayMetrics());
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.getResources().getDisplayMetrics());
            // The bitmap side is the diameter rounded up, and drawing at radius minus stroke width
            // keeps the centered stroke inside it; at density 2 a 32 px radius and 4 px stroke
            // give a 64 px bitmap and a 28 px circle.
            int bitmapSize = (int) Math.ceil(radius * 2.0);
            Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(habitColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
            itemViews.setImageViewBitmap(R.id.iv_check_box, bitmap);
            HabitRecord checkRecord = habit.record;
            Integer checkValue;
            int done;
            if (checkRecord != null && (checkValue = checkRecord.value) != null) {
                done = checkValue.intValue();
            } else {
                done = 0;
            }
            // The check mark appears once the day's value reaches target, the same test onReceive
            // uses to open the cancel dialog.
            if (done >= target) {
                itemViews.setViewVisibility(R.id.iv_icon_check, View.VISIBLE);
                itemViews.setInt(R.id.iv_icon_check, "setImageResource", R.drawable.ic_icon_check);
                itemViews.setInt(R.id.iv_icon_check, "setColorFilter", habitColor);
            } else {
                itemViews.setViewVisibility(R.id.iv_icon_check, View.GONE);
            }
            Intent intent = new Intent();
            intent.putExtra("habitId", habit.id);
            // Only the check box is clickable; its habitId merges into the grid's ITEM_CLICK
            // template.
            itemViews.setOnClickFillInIntent(R.id.iv_check_box, intent);
            RemoteViewsHelper.addCollectionItem(itemsBuilder, itemId, itemViews);
            index++;
        }
        RemoteViews.RemoteCollectionItems items = itemsBuilder.setViewTypeCount(possibleHabits.size()).build();
        remoteViews.setRemoteAdapter(R.id.grid_view, items);
        // tv_empty takes the grid's place when no habit is due today.
        remoteViews.setEmptyView(R.id.grid_view, R.id.tv_empty);
        return remoteViews;
    }
}
