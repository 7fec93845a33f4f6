/*
 * Dialog where the user types an amount for a habit on a given day, opened by the widget when the
 * habit has no quick value. Submit trims and parses the text, passes the number to
 * Habit.applyValue, sends REFRESH so TodayHabitWidgetProvider redraws, and closes itself. It may
 * then open HabitNoteInputActivity when the target is reached and the habit asks for notes. Empty
 * or non-integer input only shows a toast and keeps the dialog open.
 */
package com.soltarix.simpleplan.widget.habit.today;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dao.HabitDao;

import model.Habit;
import model.HabitRecord;

import com.soltarix.simpleplan.R;

import kotlin.text.StringsKt;

public final class HabitValueInputActivity extends Activity implements View.OnClickListener {
    /**
     * Assigned in onCreate and read on each submit.
     */
    public EditText valueEditText;

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Toast.makeText(this, "Android版本过低", Toast.LENGTH_SHORT).show();
                return;
            }
            String habitId = getIntent().getStringExtra("habitId");
            int date = getIntent().getIntExtra("date", 0);
            // Without a habitId, or with the default date 0, the click is ignored and the dialog
            // stays open.
            if (habitId == null || date == 0) {
                return;
            }
            CharSequence input = StringsKt.trim(this.valueEditText.getText());
            if (input.length() != 0) {
                // Null for text that is not a whole number within int range, such as "1.5" or a
                // value that overflows int.
                Integer amount = StringsKt.toIntOrNull(input.toString());
                if (amount != null) {
                    Habit habit = HabitDao.findHabit(this, date, habitId);
                    // If no habit is found for this date, the dialog closes without writing
                    // anything.
                    if (habit == null) {
                        finish();
                        return;
                    }
                    habit.applyValue(this, amount, date);
                    Intent intent = new Intent(this, TodayHabitWidgetProvider.class);
                    intent.setAction("com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider.REFRESH");
                    sendBroadcast(intent);
                    // finish() does not return, so the note check below still runs and can start
                    // the next screen.
                    finish();
                    // Example: a value of 2 held in habit.record, an entered 3 and a target of 5
                    // give 5 >= 5, so a habit with needNote 1 opens the note dialog.
                    int recordedValue = 0;
                    HabitRecord record = habit.record;
                    if (record != null) {
                        Integer value = record.value;
                        if (value != null) {
                            recordedValue = value.intValue();
                        }
                    }
                    // Reaching the target may ask the user for a note
                    if (recordedValue + amount >= habit.target) {
                        Integer needNote = habit.needNote;
                        // Only a needNote of exactly 1 opens the note screen; null or any other
                        // value ends the click here.
                        if (needNote == null || needNote.intValue() != 1) {
                            return;
                        }
                        Intent noteIntent = new Intent(this, HabitNoteInputActivity.class);
                        noteIntent.putExtra("habitId", habitId);
                        noteIntent.putExtra("date", date);
                        startActivity(noteIntent);
                    }
                    return;
                }
                Toast.makeText(this, "数量错误", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "请输入数量", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_habit_value_input);
        this.valueEditText = (EditText) findViewById(R.id.et_value);
        ((TextView) findViewById(R.id.btn_submit)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_cancel)).setOnClickListener(this);
        // Puts the cursor in the amount field as soon as the dialog opens.
        this.valueEditText.requestFocus();
    }
}
