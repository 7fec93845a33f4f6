package model;

import java.util.List;

import schedule.Recurrence;

/**
 * A row of the task table. Days are yyyyMMdd, times HHmm.
 */
public final class Task {
    public String id;
    public String title;
    public String content;
    public String categoryId;
    public Integer grade;
    public Integer date;
    public Integer time;
    public Integer endDate;
    public Recurrence recurrence;
    public Integer finishDate;
    public Integer finishTime;
    public Integer finishDuration;
    public List<SubTask> subtasks;
}
