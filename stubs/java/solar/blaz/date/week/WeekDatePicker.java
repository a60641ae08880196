/*
 * Stand-in for solar.blaz.date.week.WeekDatePicker, which no registry serves: a strip of the seven
 * days of one week (Monday first) between arrows to the weeks before and after. Selecting a day
 * tells OnDateSelected; showing another week tells OnWeekChanged with its first day. Days given an
 * indicator are drawn in blue.
 */
package solar.blaz.date.week;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.util.HashSet;
import java.util.Set;

public class WeekDatePicker extends LinearLayout {

    public interface OnDateSelected {
        void onDateSelected(LocalDate date);
    }

    public interface OnWeekChanged {
        void onItemSelected(LocalDate firstDay);
    }

    private static final int INDICATOR_COLOR = 0xFF3399FF;

    private final TextView[] dayCells = new TextView[7];
    private final Set<LocalDate> indicators = new HashSet<>();
    private LocalDate firstDay;
    private LocalDate selectedDay;
    private OnDateSelected onDateSelected;
    private OnWeekChanged onWeekChanged;

    public WeekDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(arrow(context, "<", -1));
        for (int i = 0; i < 7; i++) {
            final int index = i;
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDay(firstDay.plusDays(index));
                }
            });
            dayCells[i] = cell;
            addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(arrow(context, ">", 1));
        showWeekOf(LocalDate.now());
    }

    private TextView arrow(Context context, String text, final int weeks) {
        TextView arrow = new TextView(context);
        arrow.setText(text);
        arrow.setTextSize(20);
        arrow.setPadding(24, 0, 24, 0);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeekOf(firstDay.plusWeeks(weeks));
            }
        });
        return arrow;
    }

    private void showWeekOf(LocalDate date) {
        LocalDate monday = date.with(DayOfWeek.MONDAY);
        boolean changed = !monday.equals(firstDay);
        firstDay = monday;
        draw();
        if (changed && onWeekChanged != null) {
            onWeekChanged.onItemSelected(firstDay);
        }
    }

    private void draw() {
        for (int i = 0; i < 7; i++) {
            LocalDate day = firstDay.plusDays(i);
            TextView cell = dayCells[i];
            cell.setText(day.getDayOfWeek().name().substring(0, 2) + "\n" + day.getDayOfMonth());
            cell.setTextColor(indicators.contains(day) ? INDICATOR_COLOR : Color.DKGRAY);
            cell.setBackgroundColor(day.equals(selectedDay) ? 0xFFDDEEFF : Color.TRANSPARENT);
        }
    }

    public void selectDay(LocalDate date) {
        selectedDay = date;
        showWeekOf(date);
        draw();
        if (onDateSelected != null) {
            onDateSelected.onDateSelected(date);
        }
    }

    public void setDateIndicator(LocalDate date, boolean enabled) {
        if (enabled) {
            indicators.add(date);
        } else {
            indicators.remove(date);
        }
        draw();
    }

    public void setOnDateSelectedListener(OnDateSelected listener) {
        onDateSelected = listener;
    }

    public void setOnWeekChangedListener(OnWeekChanged listener) {
        onWeekChanged = listener;
    }
}
