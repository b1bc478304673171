// Stands in for Android-PickerView 4.x (com.bigkoo.pickerview, not served): show() opens the platform's
// DatePickerDialog limited to the range; confirming reports the picked day (at 00:00) to the listener.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Context context;
    private final String title;
    private final Calendar startDate;
    private final Calendar endDate;
    private final OnTimeSelectListener listener;

    public TimePickerView(Context context, String title, Calendar startDate, Calendar endDate, OnTimeSelectListener listener) {
        this.context = context;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.listener = listener;
    }

    public void show() {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(year, month, dayOfMonth);
                // The second argument is the dialog's DatePicker, whereas the library passes the
                // view given to show(View), which is null after show().
                listener.onTimeSelect(picked.getTime(), view);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        if (startDate != null) dialog.getDatePicker().setMinDate(startDate.getTimeInMillis());
        if (endDate != null) dialog.getDatePicker().setMaxDate(endDate.getTimeInMillis());
        dialog.show();
    }
}
