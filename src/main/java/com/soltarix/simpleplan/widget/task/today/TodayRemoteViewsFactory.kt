/*
 * Supplies the rows of a task widget's collection. onDataSetChanged reads this widget's color,
 * sort and subtask settings, loads today's open tasks and stores each task and subtask as a row id
 * paired with its RemoteViews. getCount, getViewAt and getItemId answer from that list, so the
 * count stays 0 until onDataSetChanged has run.
 */
package com.soltarix.simpleplan.widget.task.today

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.soltarix.simpleplan.R
import dao.HabitDao
import util.DateUtils
import util.TaskTypeUtils
import java.util.Date

/**
 * The task widget's rows below Android 12: today's open tasks of the widget named in the intent,
 * each row built as TodayWidgetProvider.buildRemoteItems builds it.
 */
class TodayRemoteViewsFactory(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Prefixes every settings key; without the extra it is INVALID_APPWIDGET_ID and the defaults
     * below apply.
     */
    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    private var rows: List<Pair<Long, RemoteViews>> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // The stored color is hex without the hash, so the default gives #000000, black; text
        // parseColor cannot read makes it throw.
        val fontColor = Color.parseColor("#" + prefs.getString("${appWidgetId}_font_color", "000000"))
        // With type "1", sort 1 gives "date asc, time asc", 2 gives "grade desc" and any other
        // value "sortDate asc".
        val sortOrder = TaskTypeUtils.sortOrder(prefs.getInt("${appWidgetId}_sort", 0), "1")
        val showSubtask = prefs.getInt("${appWidgetId}_show_subtask", 0) == 1
        val tasks = HabitDao.loadTasks(context, DateUtils.toDayKey(Date()), sortOrder, showSubtask)
        // Row ids as in buildRemoteItems: position x 10000 for a task, plus the index for its subtasks.
        rows = TodayWidgetProvider.limitItems(tasks).withIndex().flatMap { (position, task) ->
            val base = (position + 1) * 10000L
            listOf(base to row(R.layout.task_item, task.title, task.grade, task.id, false, fontColor)) +
                task.subtasks.orEmpty().mapIndexed { index, subTask ->
                    base + index + 1 to row(R.layout.subtask_item, subTask.title, task.grade, subTask.id, true, fontColor)
                }
        }
    }

    private fun row(layout: Int, title: String?, grade: Int?, id: String, isSubtask: Boolean, fontColor: Int) =
        RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.tv_title, title ?: "无名称")
            setTextColor(R.id.tv_title, fontColor)
            // Grade 3 gets its own icon; every other grade, null included, shows task_grade0.
            setImageViewResource(R.id.check_box, if (grade == 3) R.drawable.task_grade3 else R.drawable.task_grade0)
            // The extras fill in the collection's click template, so a tap carries which task or
            // subtask was hit.
            setOnClickFillInIntent(R.id.check_box, Intent().putExtra("taskId", id).putExtra("isSubtask", isSubtask))
        }

    override fun onDestroy() {}

    override fun getCount() = rows.size

    override fun getViewAt(position: Int) = rows[position].second

    override fun getLoadingView(): RemoteViews? = null

    /**
     * One view type for each row layout, task_item and subtask_item.
     */
    override fun getViewTypeCount() = 2

    override fun getItemId(position: Int) = rows[position].first

    override fun hasStableIds() = true
}
