/*
 * Holds one task_category row's id, name and delete flag, fixed once the constructor sets them.
 */
package model;

/**
 * A row of the task_category table.
 */
public final class TaskCategory {
    public final String id;
    public final String name;
    public final int isDelete;

    public TaskCategory(String id, String name, int isDelete) {
        this.id = id;
        this.name = name;
        this.isDelete = isDelete;
    }
}
