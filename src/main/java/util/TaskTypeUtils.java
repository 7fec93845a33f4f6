package util;

/**
 * ORDER BY text for a task list.
 */
public final class TaskTypeUtils {
    private TaskTypeUtils() {
    }

    /**
     * sort 1 orders by date then time, 2 by grade, highest first; 0 and any other value keep the
     * list's own manual order: sortDate for the date lists "1", "2", "3", sort for "8" and "9",
     * sortCategory for a category id.
     */
    public static String sortOrder(int sort, String type) {
        if (sort == 1) {
            return "date asc, time asc";
        }
        if (sort == 2) {
            return "grade desc";
        }
        switch (type) {
            case "1":
            case "2":
            case "3":
                return "sortDate asc";
            case "8":
            case "9":
                return "sort asc";
            default:
                return "sortCategory asc";
        }
    }
}
