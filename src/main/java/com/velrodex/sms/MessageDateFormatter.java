package com.velrodex.sms;

import android.content.Context;
import android.text.format.DateUtils;

import com.velrodex.app.hcsmspad.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageDateFormatter {

    /**
     * @param when      日期
     * @param fulldate  标记--需要全日期
     * @param is24style 需要24小时制
     */
    public static String formatDate(Context context, long when, boolean fulldate, boolean is24style) {
        return formatDateOrRelative(context, when, fulldate, is24style, false);
    }

    /**
     * @param when      日期
     * @param fulldate  标记--需要全日期
     * @param is24style 需要24小时制
     * @param isshow    显示日期，前一天显示为“昨天”
     */
    public static String formatDateOrRelative(Context context, long when, boolean fulldate, boolean is24style, boolean isshow) {
        // This format stays in use when fulldate is false and the year differs from the current
        // one.
        SimpleDateFormat m = AppHelper.getTimeFormatFull(context);
        Date d = new Date(System.currentTimeMillis());
        Date wd = new Date(when);
        if (fulldate) {
            if (is24style)
                if (isshow)
                    m = AppHelper.getDateTime24Format(context);
                else
                    m = AppHelper.getTimeFormatFull(context);
            else if (isshow)
                m = AppHelper.getDateTimeFormat(context);
            else
                m = AppHelper.getTime12Format(context);
        } else if (isshow && DateUtils.isToday(when + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.yesterday);
        } else if (wd.getYear() == d.getYear()) {
            if (wd.getMonth() == d.getMonth()
                    && wd.getDate() == d.getDate()) {
                if (is24style)
                    m = AppHelper.getTime24Format(context);
                else
                    m = AppHelper.getTime12ShortFormat(context);
            } else if (isshow) {
                // Adding one day lands in today only for yesterday's times. For example, yesterday
                // 23:00 plus 24h is today 23:00, so it shows "yesterday". The check before the
                // year test already returns it, also across a year change.
                if (DateUtils.isToday(when + DateUtils.DAY_IN_MILLIS)) {
                    return context.getString(R.string.yesterday);
                } else {
                    m = AppHelper.getDateFormat(context);
                }
            } else {
                m = AppHelper.getFullDateFormat(context);
            }
        }
        return m.format(wd);
    }
}
