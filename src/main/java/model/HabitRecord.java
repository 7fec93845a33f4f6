package model;

/**
 * A row of habit_record: the amount done of one habit on one day.
 */
public final class HabitRecord {
    public Integer value;

    public HabitRecord(Integer value) {
        this.value = value;
    }
}
