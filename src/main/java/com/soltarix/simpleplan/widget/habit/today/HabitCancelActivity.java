/*
 * Confirmation dialog that the widget opens for a habit already at its target. Submit sets that
 * day's habit_record value back to 0 and sends the REFRESH broadcast so TodayHabitWidgetProvider
 * redraws. Cancel just closes. The habitId and the yyyyMMdd date come from the launching intent.
 */
package com.soltarix.simpleplan.widget.habit.today;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import db.DatabaseHelper;

import com.soltarix.simpleplan.R;

public final class HabitCancelActivity extends Activity implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Toast.makeText(this, "Android版本过低", Toast.LENGTH_SHORT).show();
            } else {
                String habitId = getIntent().getStringExtra("habitId");
                // A missing habitId throws here, before anything is written to the database.
                Objects.requireNonNull(habitId);
                int date = getIntent().getIntExtra("date", 0);
                SQLiteDatabase database = DatabaseHelper.getDatabase(this);
                // Sets value to 0, sets updateTime to the current epoch milliseconds and nulls
                // version for the row matching habitId and date; a missing date extra falls back
                // to 0.
                database.execSQL("UPDATE habit_record SET value = ?, updateTime = ?, version = null WHERE habitId = ? AND date = ?", new Object[]{0, System.currentTimeMillis(), habitId, date});
                Intent intent = new Intent(this, TodayHabitWidgetProvider.class);
                // The provider's onReceive answers this action by redrawing every instance of the
                // widget.
                intent.setAction("com.soltarix.simpleplan.widget.habit.today.TodayHabitWidgetProvider.REFRESH");
                sendBroadcast(intent);
                finish();
            }
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_habit_cancel);
        ((TextView) findViewById(R.id.btn_submit)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_cancel)).setOnClickListener(this);
    }
}
