package schedule;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.Calendar;
import java.util.Date;

import util.DateUtils;

/**
 * A task's repeat rule, RFC 5545 RRULE text such as "FREQ=WEEKLY;BYDAY=MO,WE".
 */
public final class Recurrence {
    private final RecurrenceRule rule;

    public Recurrence(String rrule) {
        try {
            rule = new RecurrenceRule(rrule);
        } catch (InvalidRecurrenceRuleException e) {
            throw new IllegalArgumentException(rrule, e);
        }
    }

    /** The first day of the rule after the given day, counted from that day; null when the rule has ended. */
    public Date nextOccurrence(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        DateTime start = new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        RecurrenceRuleIterator iterator = rule.iterator(start);
        while (iterator.hasNext()) {
            DateTime next = iterator.nextDateTime();
            if (next.after(start)) {
                return DateUtils.toDate(next.getYear() * 10000 + (next.getMonth() + 1) * 100 + next.getDayOfMonth());
            }
        }
        return null;
    }
}
