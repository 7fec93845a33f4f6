package com.soltarix.simpleplan.example;

import static com.soltarix.simpleplan.HomeScreen.describe;
import static com.soltarix.simpleplan.HomeScreen.place;
import static com.soltarix.simpleplan.HomeScreen.settings;
import static com.soltarix.simpleplan.HomeScreen.update;
import static com.soltarix.simpleplan.HomeScreen.write;

import com.soltarix.simpleplan.R;
import com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider;
import com.soltarix.simpleplan.widget.task.today.TodayWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import util.DateUtils;

/**
 * The start example: writes a few tasks, subtasks and habits as the app's main screen would,
 * places both widgets on a home screen and prints what each shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {
    @Test
    public void showWidgets() {
        int today = DateUtils.toDayKey(new Date());
        write("task", "id", "t1", "title", "Write the weekly report", "date", today, "grade", 3, "sortDate", 1);
        write("task", "id", "t2", "title", "Water the plants", "date", today, "sortDate", 2, "rrule", "FREQ=DAILY;INTERVAL=3");
        write("subtask", "id", "s1", "parentId", "t1", "title", "Collect the numbers", "sort", 1);
        write("task", "id", "t3", "title", "Book the flight", "date", DateUtils.toDayKey(DateUtils.addDays(new Date(), 1)));
        write("habit", "id", "h1", "title", "Drink water", "icon", "W", "color", 0xFF1E88E5L, "startDate", today,
                "frequency", "{\"type\":0,\"interval\":1}", "target", 8, "quickValue", 1, "sort", 1);
        write("habit", "id", "h2", "title", "Read", "content", "20 pages", "icon", "R", "color", 0xFF43A047L,
                "startDate", today, "frequency", "{\"type\":2,\"interval\":3}", "target", 1, "sort", 2);
        write("habit_record", "id", "r1", "habitId", "h1", "date", today, "value", 3);

        int taskWidget = place(TodayWidgetProvider.class, R.layout.widget_task_today_layout);
        // The app's widget screen turns subtasks on for this widget and asks it to redraw.
        settings(taskWidget, "_show_subtask", 1);
        update(TodayWidgetProvider.class, taskWidget);
        System.out.println("Task widget:\n  " + describe(taskWidget, R.id.list_view));
        System.out.println("Habit widget:\n  " + describe(place(TodayHabitWidgetProvider.class, R.layout.widget_habit_today_layout), R.id.grid_view));
    }
}
