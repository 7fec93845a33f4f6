package model;

/**
 * A row of the subtask table.
 */
public final class SubTask {
    public String id;
    public String title;
    public Integer finishDate;
    public Integer finishTime;
    public Integer finishDuration;
    public Integer state;
    public Integer sort;
}
