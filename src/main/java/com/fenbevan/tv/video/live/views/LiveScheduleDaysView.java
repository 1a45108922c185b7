/*
 * Day picker for a live channel's schedule that shows seven consecutive dates centered on a
 * focused date, each with a relative label such as today or in three days. setLiveChannel fixes
 * the earliest and latest viewable dates from the channel's allowed offsets. It must run before
 * setDate or any key handling, because both read those bounds and the channel. setDate and the up
 * and down keys move the focused date, rebuild the children through updateViews and notify the
 * DateChangeListener, while center or enter reports a selection.
 */
package com.fenbevan.tv.video.live.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.Constants;
import com.fenbevan.tv.R;
import com.fenbevan.tv.video.Utils;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class LiveScheduleDaysView extends LiveScheduleBaseView {

    public interface DateChangeListener {
        void onDaysViewDateChanged(LocalDate dt);

        void onDaysViewDateSelected();
    }

    /**
     * An odd count puts one date in the middle, at index DISPLAY_DAY_COUNT / 2 = 3.
     */
    private static final int DISPLAY_DAY_COUNT = 7;
    private static final String TAG = LiveScheduleDaysView.class.getSimpleName();


    private LocalDate currentFocusedDate; // текущая дата в отображаемом интервале дней

    /**
     * These bounds are dates in the user's time zone: dates outside them are drawn invisible, and
     * the keys never move past them.
     */
    private LocalDate minAvailableDateByUserTz;
    private LocalDate maxAvailableDateByUserTz;

    public void setLiveChannel(LiveChannel liveChannel){
        this.liveChannel = liveChannel;
        Timezone tzI = ScheduleUtils.getTzByName(tz);
        DateTime utcNow = new DateTime(DateTimeZone.UTC);
        // Shifts UTC now by the zone's offset in seconds, so toLocalDate below gives the date on
        // the user's wall clock.
        LocalDateTime utcNowByTz = new LocalDateTime(utcNow.plusSeconds(tzI.getUtcOffset()));
        // Example: with 172800 seconds allowed before, the minimum is the calendar date two days
        // before that wall-clock moment.
        minAvailableDateByUserTz = utcNowByTz.minusSeconds((int) liveChannel.getAllowedScheduleOffsetBefore()).toLocalDate();
        maxAvailableDateByUserTz = utcNowByTz.plusSeconds((int) liveChannel.getAllowedScheduleOffsetAfter()).toLocalDate();
    }

    private DateChangeListener dateChangelistener;

    public void setDateChangeListener(DateChangeListener lst) {
        this.dateChangelistener = lst;
    }

    public LiveScheduleDaysView(Context context) {
        super(context);
        init(context);
    }

    public LiveScheduleDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // обновление представления нашего списка на основе текущей даты
    private void updateViews() {
        // Every call rebuilds the whole strip, so children from earlier calls do not pile up.
        this.removeAllViews();
        // расчет текущей даты с учетом временной зоны пользователя (MSK, VVO итд итп...)
        LocalDate currentDt = ScheduleUtils.getCurrentScheduleDt(liveChannel, ScheduleUtils.getCurrentTimeZone(context)).toLocalDate();
        for (int i = 0; i < DISPLAY_DAY_COUNT; i++) {
            // Example: with the focused date on 23 August, i = 0 gives 20 August and i = 6 gives
            // 26 August. Joda numbers weekdays 1 to 7 and months 1 to 12, hence the minus one when
            // indexing the name tables.
            LocalDate date = this.currentFocusedDate.plusDays(i).minusDays(DISPLAY_DAY_COUNT / 2);
            // конструкция ниже формирует строку типа Вс, 23 августа
            String dateToText = String.format("%s, %s %s", Constants.DOW_SHORT[date.getDayOfWeek() - 1],
                    date.getDayOfMonth(), Constants.MONTHS_ACCUSATIVE[date.getMonthOfYear() - 1]);
            TextView tv = new TextView(context);
            tv.setText(dateToText);
            // если дата совпадает с текущей выбраной ...
            if (i == DISPLAY_DAY_COUNT / 2) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_schedule_days_active_fontsize));
                // позиция текущей даты у нас всегда на 4-м месте
                tv.setTag("main");

            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_schedule_days_inactive_fontsize));
            }
            tv.setFocusable(false);
            tv.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setMaxLines(1);
            // Each date adds two children, the date and then its relative label, so the layout
            // ends with fourteen children.
            this.addView(tv);

            // вьюха под дату добавляет тексты типа через три дня...
                TextView tvAdd = new TextView(context);
                tvAdd.setFocusable(false);
                tvAdd.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((MarginLayoutParams) tvAdd.getLayoutParams()).setMargins(0, 0, 0, Utils.convertDpToPixel(context, 8));
                tvAdd.setText(this.getAddText(currentDt, date));
                tvAdd.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_schedule_days_additional_fontsize));
                // Both views of the centered date carry the "main" tag, so setFontColor highlights
                // them as a pair.
                if (i == DISPLAY_DAY_COUNT / 2) {
                    tvAdd.setTag("main");
                }
                this.addView(tvAdd);
            // за пределами доступного диапазона даты скрываем
            if(date.isBefore(minAvailableDateByUserTz) || date.isAfter(maxAvailableDateByUserTz)){
                // INVISIBLE keeps the space, unlike GONE, so the focused date stays in the middle
                // even near the ends of the range.
                tv.setVisibility(INVISIBLE);
                tvAdd.setVisibility(INVISIBLE);
            }
        }
        // This runs after the children exist, because new TextViews start with default colors.
        setFontColor(this.isFocused());
    }

    /**
     * Builds the label from the day difference n between today and date. Today, yesterday and
     * tomorrow get their own words, and other counts become "через n …" or "n … назад" with a
     * Russian plural form.
     */
    private String getAddText(LocalDate currentDt, LocalDate date) {
        String day = "дней";
        if (currentDt.equals(date))
            return "сегодня";
        int n = Days.daysBetween(currentDt, date).getDays();
        if (n == -1)
            return "вчера";
        if (n == 1)
            return "завтра";
        // суффикс дней согласно правилам русского языка
        if (Math.abs(n) <= 10 || Math.abs(n) >= 21) {
            // Example: n = 22 has remainder 2 and takes дня, while n = 12 lies in 11 to 20 and
            // keeps дней, as does 25 with remainder 5.
            if (Math.abs(n) % 10 == 1) {
                day = "день";
            } else if (Math.abs(n) % 10 == 2 || Math.abs(n) % 10 == 3 || Math.abs(n) % 10 == 4) {
                day = "дня";
            }
        }

        if (n > 0)
            return "через " + n + " " + day;

        return Math.abs(n) + " " + day + " назад";

    }

    // выставляет дату. Параметр goNext сообщает клиенту об изменении даты
    public void setDate(LocalDate dt, boolean goNext) {
        // The date is not checked against the available range, so one outside it is still centered
        // but drawn invisible.
        this.currentFocusedDate = dt;
        updateViews();
        if (goNext)
            this.dateChangelistener.onDaysViewDateChanged(currentFocusedDate);
    }

    private LiveChannel liveChannel;

    public boolean processOnKey(int keyCode, KeyEvent event) {

        // эта часть смену даты на представлении.
        // для любого холдера исходная дата всегда равно 4-му из 7 (см. DISPLAY_DAY_COUNT),
        // а значит при смене даты мы выходим за рамки и должны оповестить клиента через метод onDaysViewDateChanged
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String tz = ScheduleUtils.getCurrentTimeZone(context);
            DateTime dtNow = new DateTime();
            LocalDate todayByTz = new LocalDate(dtNow.withZone(DateTimeZone.forID(tz)));
            // Up moves back one day only while the focused date is after the minimum and the time
            // check below also passes.
            if (this.currentFocusedDate.isAfter(minAvailableDateByUserTz) && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Текущая дата 11:59. Выставленая дата (currentFocusedDate) - завтра. В этом случае переходим на сегодня.
                // Если разница (now() - currentFocusedDate) больше allowedScheduleOffsetBefore, мы уйдем на вчера.
                // Соответственно мы выходим за пределы разрешеной для просмотра части расписания.
                // Пресекаем и переходим сразу на сегодня.
                long now = Utils.getCurrentUnixTimestamp();
                long ts = Utils.getUnixTimestamp(currentFocusedDate.toDate(), tz);
                // ts is the timestamp Utils gives for the focused date in the user's zone, and
                // stepping back is allowed while now minus the allowed offset lies before it.
                // Example: offset 86400, ts 1000000 and now 1050000 give 964000 < 999999, so the
                // date moves back.
                if(now - this.liveChannel.getAllowedScheduleOffsetBefore() < ts - 1){
                    this.currentFocusedDate = this.currentFocusedDate.minusDays(1);
                    updateViews();
                    Log.d(TAG, String.format("dateChangelistener.onDaysViewDateChanged1: %s", currentFocusedDate));
                    this.dateChangelistener.onDaysViewDateChanged(currentFocusedDate);
                }
            }
            // Down moves forward one day while the focused date is before the maximum, with no
            // extra time check.
            if(this.currentFocusedDate.isBefore(maxAvailableDateByUserTz) && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                this.currentFocusedDate = this.currentFocusedDate.plusDays(1);
                updateViews();
                Log.d(TAG, String.format("dateChangelistener.onDaysViewDateChanged222: %s", currentFocusedDate));
                this.dateChangelistener.onDaysViewDateChanged(currentFocusedDate);
            }
            Log.d(TAG, String.format("currentFocusedDate: %s, todayByTz: %s", currentFocusedDate, todayByTz ));
        }

        // Center and enter are checked for any key action, not only ACTION_DOWN, and only they
        // return true. Date changes return false, so the caller may still handle the key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            this.dateChangelistener.onDaysViewDateSelected();
            return true;
        }

        return false;
    }


}
