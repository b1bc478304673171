package com.dalvorio.freestore.utils

import android.content.Context
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object PickerViewUtil {

    /**
     * A date picker whose days run from startDate to endDate ("yyyy-MM-dd"); a null or empty bound
     * leaves that side open.
     */
    fun getTimePickerView(context: Context, title: String, startDate: String?, endDate: String?,
                          listener: OnTimeSelectListener): TimePickerView {
        return TimePickerBuilder(context, listener)
                .setTitleText(title)
                .setRangDate(toCalendar(startDate), toCalendar(endDate))
                .build()
    }

    private fun toCalendar(date: String?): Calendar? {
        if (date.isNullOrEmpty()) return null
        // parse throws ParseException on text not in yyyy-MM-dd form. Lenient parsing rolls
        // overflow forward, e.g. 2020-02-30 becomes March 1. The time is midnight in the default
        // zone.
        return Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date) }
    }
}
