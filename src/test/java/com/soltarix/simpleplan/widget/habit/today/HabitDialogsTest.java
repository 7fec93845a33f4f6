/*
 * Tests the habit widget's three dialog activities: the amount dialog, the cancel dialog and the
 * note dialog. Each test seeds a habit and sometimes a habit_record row, then opens a dialog for
 * that habit and today's day key. It types into the dialog's field and clicks a button. It then
 * checks the stored records, the latest toast, whether the activity is finishing and which
 * activity it starts next. One test also places a habit widget and reads its first grid cell to
 * see the check mark once the stored value reaches the habit's target.
 */
package com.soltarix.simpleplan.widget.habit.today;

import static com.soltarix.simpleplan.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.soltarix.simpleplan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class HabitDialogsTest {
    /**
     * Day key for the current date, computed once per test instance, so the dialog's "date" extra
     * and the seeded records refer to the same day.
     */
    private final int today = DateUtils.toDayKey(new Date());

    private <T extends Activity> T open(Class<T> dialog, String habitId) {
        // The dialogs read the habit and day from the "habitId" and "date" extras.
        Intent intent = new Intent(context(), dialog).putExtra("habitId", habitId).putExtra("date", today);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tests look them up.
        return Robolectric.buildActivity(dialog, intent).setup().get();
    }

    private static void submit(Activity dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.btn_submit).performClick();
        // Runs whatever the click posted to the main thread, so saved values, toasts and finishing
        // are in place before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Daily habit (type 0, interval 1) starting today, titled with its id; a needNote of 1 makes
     * reaching the target lead on to the note dialog.
     */
    private static void habit(String id, int target, int needNote) {
        write("habit", "id", id, "title", id, "color", 0xFF1E88E5L, "startDate", DateUtils.toDayKey(new Date()),
                "frequency", "{\"type\":0,\"interval\":1}", "target", target, "needNote", needNote);
    }

    @Test
    public void valueDialogAddsTheTypedAmountAndRedrawsTheWidget() {
        habit("Read", 10, 0);
        int id = place(TodayHabitWidgetProvider.class, R.layout.widget_habit_today_layout);

        HabitValueInputActivity dialog = open(HabitValueInputActivity.class, "Read");
        // The padding around the number is trimmed before parsing, so the stored value is "4".
        submit(dialog, R.id.et_value, " 4 ");

        assertTrue(dialog.isFinishing());
        assertEquals(Collections.singletonList("4"), query("select value from habit_record where habitId = 'Read'"));
        // needNote is 0 and 4 is below the target of 10, so no note dialog follows.
        assertNull(shadowOf(dialog).getNextStartedActivity());
        submit(open(HabitValueInputActivity.class, "Read"), R.id.et_value, "6");
        // A second amount adds to the same day's row instead of adding a row: 4 + 6 = 10, which
        // meets the target of 10.
        assertEquals(Collections.singletonList("10"), query("select value from habit_record where habitId = 'Read'"));
        AbsListView grid = view(id).findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE,
                grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_icon_check).getVisibility());
    }

    @Test
    public void valueDialogShowsAToastForBlankOrNonNumericAmounts() {
        habit("Read", 10, 0);
        HabitValueInputActivity dialog = open(HabitValueInputActivity.class, "Read");

        // Spaces alone count as blank and give the "enter an amount" toast; "3x" fails parsing and
        // gives a different toast.
        submit(dialog, R.id.et_value, "  ");
        assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());
        submit(dialog, R.id.et_value, "3x");
        assertEquals("数量错误", ShadowToast.getTextOfLatestToast());

        assertFalse(dialog.isFinishing());
        // Neither failed submit writes a record, and the dialog stays open for another try.
        assertEquals(Collections.emptyList(), query("select value from habit_record"));
    }

    @Test
    public void valueDialogReachingTheTargetAsksForANote() {
        // Target 5 with a note required; the seeded 2 plus the typed 3 reaches exactly 5.
        habit("Read", 5, 1);
        write("habit_record", "id", "r1", "habitId", "Read", "date", today, "value", 2);

        HabitValueInputActivity dialog = open(HabitValueInputActivity.class, "Read");
        submit(dialog, R.id.et_value, "3");

        Intent note = shadowOf(dialog).getNextStartedActivity();
        assertEquals(HabitNoteInputActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("Read", note.getStringExtra("habitId"));
        assertEquals(today, note.getIntExtra("date", 0));
    }

    @Test
    public void valueDialogForAMissingHabitClosesWithoutSaving() {
        // No habit named "Gone" is written, so submitting only closes the dialog.
        HabitValueInputActivity dialog = open(HabitValueInputActivity.class, "Gone");
        submit(dialog, R.id.et_value, "3");

        assertTrue(dialog.isFinishing());
        assertEquals(Collections.emptyList(), query("select value from habit_record"));
    }

    @Test
    public void cancelDialogSetsTheDayBackToZero() {
        habit("Read", 5, 0);
        write("habit_record", "id", "r1", "habitId", "Read", "date", today, "value", 5);

        HabitCancelActivity dialog = open(HabitCancelActivity.class, "Read");
        dialog.findViewById(R.id.btn_submit).performClick();

        assertTrue(dialog.isFinishing());
        // Cancelling keeps the day's row and sets its value to 0 rather than deleting it.
        assertEquals(Collections.singletonList("0"), query("select value from habit_record"));
    }

    @Test
    public void noteDialogSavesTheTrimmedNoteAndRefusesABlankOne() {
        habit("Read", 5, 1);
        write("habit_record", "id", "r1", "habitId", "Read", "date", today, "value", 5);
        HabitNoteInputActivity dialog = open(HabitNoteInputActivity.class, "Read");

        // A note of only spaces is refused with a toast and leaves the dialog open.
        submit(dialog, R.id.et_note, "   ");
        assertEquals("请输入备注", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        submit(dialog, R.id.et_note, "  chapter 3 ");
        assertTrue(dialog.isFinishing());
        // The stored note has its leading and trailing spaces removed.
        assertEquals(Collections.singletonList("chapter 3"), query("select note from habit_record"));

        HabitNoteInputActivity cancelled = open(HabitNoteInputActivity.class, "Read");
        // The cancel button also finishes the dialog.
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
