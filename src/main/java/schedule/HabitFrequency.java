package schedule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * How often a habit is due, stored as JSON text in habit.frequency. Type 0: every interval days
 * from its start; type 1: on the weekdays listed, 1 = Monday .. 7 = Sunday; type 2: interval
 * times a week.
 */
public final class HabitFrequency {
    public int type;
    public Integer interval;
    public List<Integer> weekdays;

    public HabitFrequency(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        type = object.getInt("type");
        interval = object.has("interval") ? object.getInt("interval") : null;
        JSONArray days = object.optJSONArray("weekdays");
        if (days != null) {
            weekdays = new ArrayList<>();
            for (int i = 0; i < days.length(); i++) {
                weekdays.add(days.getInt(i));
            }
        }
    }
}
