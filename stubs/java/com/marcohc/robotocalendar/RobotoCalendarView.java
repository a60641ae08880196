/*
 * Stand-in for com.marcohc.robotocalendar.RobotoCalendarView, which no registry serves: a month
 * grid with the month's name between a left and a right arrow. Tapping a day or an arrow tells the
 * listener; the caller then shows another month with initializeCalendar.
 */
package com.marcohc.robotocalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RobotoCalendarView extends LinearLayout {

    public interface RobotoCalendarListener {
        void onDateSelected(Date date);

        void onRightButtonClick();

        void onLeftButtonClick();
    }

    public static final int BLUE_COLOR = 0xFF3399FF;

    private final TextView monthTitle;
    private final TextView[] dayCells = new TextView[31];
    private final LinearLayout grid;
    private Calendar shownMonth;
    private RobotoCalendarListener listener;

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = headerText(context, "<");
        monthTitle = headerText(context, "");
        TextView right = headerText(context, ">");
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftButtonClick();
                }
            }
        });
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightButtonClick();
                }
            }
        });
        header.addView(left);
        header.addView(monthTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(right);
        addView(header);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
        initializeCalendar(Calendar.getInstance());
    }

    private static TextView headerText(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(20);
        view.setPadding(24, 16, 24, 16);
        return view;
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) {
        this.listener = listener;
    }

    /** Shows the month of the given calendar, Sunday first. */
    public void initializeCalendar(Calendar calendar) {
        shownMonth = (Calendar) calendar.clone();
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.getTime()));
        grid.removeAllViews();
        Arrays.fill(dayCells, null);
        int offset = shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < offset + days; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                grid.addView(week);
                for (int blank = 0; blank < 7; blank++) {
                    week.addView(new TextView(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
            }
            if (cell < offset) {
                continue;
            }
            final int day = cell - offset + 1;
            TextView dayCell = (TextView) week.getChildAt(cell % 7);
            dayCell.setText(String.valueOf(day));
            dayCell.setGravity(Gravity.CENTER);
            dayCell.setPadding(0, 16, 0, 16);
            dayCell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Calendar selected = (Calendar) shownMonth.clone();
                        selected.set(Calendar.DAY_OF_MONTH, day);
                        listener.onDateSelected(selected.getTime());
                    }
                }
            });
            dayCells[day - 1] = dayCell;
        }
    }

    /** The grid cell of the date's day of the month; null where the shown month is shorter. */
    private TextView cellOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return dayCells[calendar.get(Calendar.DAY_OF_MONTH) - 1];
    }

    public void markDayAsCurrentDay(Date date) {
        TextView cell = cellOf(date);
        if (cell != null) {
            cell.setTypeface(null, Typeface.BOLD);
        }
    }

    public void markDayAsSelectedDay(Date date) {
        TextView cell = cellOf(date);
        if (cell != null) {
            cell.setBackgroundColor(BLUE_COLOR);
            cell.setTextColor(Color.WHITE);
        }
    }

    /** Underlines the day of the month that the date falls on, in the given colour. */
    public void markFirstUnderlineWithStyle(int style, Date date) {
        TextView cell = cellOf(date);
        if (cell != null) {
            cell.setPaintFlags(cell.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cell.setTextColor(style);
        }
    }
}
