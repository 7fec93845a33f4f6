package com.soltarix.simpleplan.widget.habit.today;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soltarix.simpleplan.R;

import db.DatabaseHelper;

import kotlin.text.StringsKt;

/**
 * Dialog asking for a note on one habit's record of one day. The widget and the value dialog open
 * it when the habit reaches its target and asks for a note.
 */
public final class HabitNoteInputActivity extends Activity implements View.OnClickListener {
    public EditText noteEditText;

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Toast.makeText(this, "Android版本过低", Toast.LENGTH_SHORT).show();
                return;
            }
            CharSequence note = StringsKt.trim(this.noteEditText.getText());
            // Blank input shows a toast and leaves the dialog open for another try.
            if (note.length() == 0) {
                Toast.makeText(this, "请输入备注", Toast.LENGTH_SHORT).show();
                return;
            }
            SQLiteDatabase database = DatabaseHelper.getDatabase(this);
            database.execSQL("UPDATE habit_record SET note = ?, updateTime = ?, version = null WHERE habitId = ? AND date = ?",
                    new Object[]{note.toString(), System.currentTimeMillis(), getIntent().getStringExtra("habitId"),
                            getIntent().getIntExtra("date", 0)});
            database.close();
            finish();
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hides the title bar. This call must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_habit_note_input);
        this.noteEditText = (EditText) findViewById(R.id.et_note);
        ((TextView) findViewById(R.id.btn_submit)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_cancel)).setOnClickListener(this);
        this.noteEditText.requestFocus();
    }
}
