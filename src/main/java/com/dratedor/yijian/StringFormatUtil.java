/*
 * Turns raw distances in metres, durations in seconds, millisecond timestamps and Date values into
 * display text for the UI, built from the app's string resources and SimpleDateFormat patterns.
 * Every method is static and stateless: each call reads the clock or creates its own formatter, so
 * calls need no order and share nothing. Distance methods switch units at 1000 metres, and the
 * time methods divide the millisecond or second gap by 60, 60, 24 and so on to choose a unit.
 * Several methods return null or an empty string for input they do not show, so callers must check
 * the result.
 */
package com.dratedor.yijian;

import android.content.Context;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringFormatUtil
{
    /**
     * 将目的边缘距离信息转换成目的距离字符串
     *
     * @param context
     * @param lDistanceToDes   周边目的距离
     * @param bDistanceToDes 是否是到目的距离
     * @return 距离显示字符串就是目的显示消息
     */
    public static String convertDistanceToShowString(Context context, long lDistanceToDes, boolean bDistanceToDes)
    {
        // 距离为-1时表示无距离信息
        if (lDistanceToDes == -1)
            return null;

        // Both derived values come from the same input: 1500 gives 1.5 km and 500 m, and the
        // kilometre branch uses only the float.
        float flKilometer = lDistanceToDes / 1000.0f;
        long lMeter = lDistanceToDes % 1000;
        String strDistanceToDes;

        // The flag only picks the prefix resource; the kilometre and metre logic is the same in
        // both branches except for the arrival case.
        if (bDistanceToDes)
        {
            // 判断距离为千米还是米
            if (flKilometer >= 1.0f)
            {
                // String.format uses the default locale, so the decimal separator may differ by
                // device; 1500 gives "1.5" between the prefix and the kilometre unit.
                strDistanceToDes =
                        new String(context.getResources().getString(R.string.Distance_To_Des) + String.format("%1.1f", flKilometer) + context.getResources().getString(
                                R.string.kilometer));
            }
            else
            {
                // Within 10 metres, including 0 and negative values other than -1, the arrival
                // text replaces the distance; 8 gives Arrive_Des and 850 gives prefix + "850" +
                // metre unit.
                if (lMeter <= 10)
                    strDistanceToDes = new String(context.getResources().getString(R.string.Arrive_Des));
                else
                    strDistanceToDes = new String(context.getResources().getString(R.string.Distance_To_Des) + lMeter + context.getResources()
                            .getString(R.string.meter));
            }
        }
        else
        {
            // 判断距离为千米还是米
            if (flKilometer >= 1.0f)
            {
                strDistanceToDes =
                        new String(context.getResources().getString(R.string.Distance_To_Me) + String.format("%1.1f", flKilometer) + context.getResources().getString(
                                R.string.kilometer));
            }
            else
            {
                // Without the destination flag there is no arrival case, so 0 shows as prefix +
                // "0" + metre unit.
                strDistanceToDes = new String(context.getResources().getString(R.string.Distance_To_Me) + lMeter + context.getResources().getString(R.string.meter));
            }
        }

        return strDistanceToDes;
    }

    /**
     * 将距离信息转换成距离字符串，eg:千米、米
     *
     * @param context
     * @param lDistance 距离
     * @return 距离显示字符串
     */
    public static String ConvertDistanceToString(Context context, long lDistance)
    {
        // Negative input returns null rather than text, unlike the method above, which rejects
        // only -1.
        if (lDistance < 0)
            return null;

        float flKilometer = lDistance / 1000.0f;
        long lMeter = lDistance % 1000;
        String strDistanceToDes;

        // The unit switches at 1000: 999 gives "999" plus the metre unit and 2345 gives "2.3" plus
        // the kilometre unit.
        if (flKilometer >= 1.0f)
            strDistanceToDes = String.format("%1.1f", flKilometer) + context.getResources().getString(R.string.kilometer);
        else
            strDistanceToDes = lDistance + context.getResources().getString(R.string.meter);

        return strDistanceToDes;
    }

    /**
     * Returns the number and the unit in separate slots, [0] for the value and [1] for the unit,
     * so the caller can style them apart; null for negative input.
     */
    public static String[] ConvertDistanceToStringArray(Context context, long lDistance)
    {
        if (lDistance < 0)
            return null;

        float flKilometer = lDistance / 1000.0f;
        String[] strDistanceToDes = new String[2];

        if (flKilometer >= 1.0f)
        {
            // Below 10 km one decimal is kept and from 10 km none: 2345 gives "2.3", 12345 gives
            // "12"; 9960 is below 10 but rounds to "10.0".
            if (flKilometer < 10.0f)
                strDistanceToDes[0] = String.format("%1.1f", flKilometer);
            else
                strDistanceToDes[0] = String.format("%1.0f", flKilometer);

            strDistanceToDes[1] = context.getResources().getString(R.string.kilometer);
        }
        else
        {
            strDistanceToDes[0] = "" + lDistance;
            strDistanceToDes[1] = context.getResources().getString(R.string.meter);
        }

        return strDistanceToDes;
    }

    /**
     * 将更新时间转换成更新时间字符串，eg:小时、分钟
     *
     * @param context
     * @param lUpdateTime 更新时间
     * @return 更新时间显示字符串
     */
    public static String convertUpdateTimeToString(Context context, long lUpdateTime)
    {
        // 更新时间为零时不显示
        if (0 == lUpdateTime)
            return null;

        // Returns null when no time is set, when the update time is in the future, or when it is
        // less than a minute old.
        long lTime = System.currentTimeMillis();

        if (lTime < lUpdateTime)
            return null;

        long lSecond = (lTime - lUpdateTime) / 1000;
        if (lSecond < 60)
            return null;

        long lMinute = lSecond / 60;
        // 时间暂时只支持到小时级别
        int iHour = (int) (lMinute / 60);
        lMinute = lMinute % 60;

        String strUpdateTime = null;
        // Once an hour has passed, only whole hours show and the leftover minutes are dropped: 90
        // minutes gives "1" + hour, while 45 minutes gives "45" + minute, each followed by
        // update_from.
        if (0 != iHour)
            strUpdateTime = new String(iHour + context.getResources().getString(R.string.hour) + context.getResources().getString(R.string.update_from));
        else
            strUpdateTime = new String(lMinute + context.getResources().getString(R.string.minute) + context.getResources().getString(R.string.update_from));

        return strUpdateTime;
    }

    public static String TransfertoLastContactTime(Context context, Date date)
    {
        if (date != null)
        {
            // A future date returns "" and any gap under a minute shows just_now; each larger unit
            // is a truncated quotient of the one below it.
            long ltime = System.currentTimeMillis() - date.getTime();
            if (ltime < 0)
            {
                return "";
            }
            long ltimeMin = ltime / 1000 / 60;
            // 一分钟内显示为刚刚
            if (ltimeMin == 0)
            {
                return context.getString(R.string.just_now);
            }
            // 一分钟以后到一小时以后
            long ltimeHour = ltimeMin / 60;
            if (ltimeHour < 1)
            {
                return ltimeMin + context.getString(R.string.minute) + context.getString(R.string.before);
            }
            long ltimeDay = ltimeHour / 24;
            if (ltimeDay < 1)
            {
                return ltimeHour + context.getString(R.string.hour) + context.getString(R.string.before);
            }
            // Months are counted as 30 days and years as 12 such months (360 days), so 400 days
            // gives a month count of 13 and shows "1" + year + before.
            long ltimeMonth = ltimeDay / 30;
            if (ltimeMonth < 1)
            {
                return ltimeDay + context.getString(R.string.day) + context.getString(R.string.before);
            }
            long ltimeYear = ltimeMonth / 12;
            if (ltimeYear < 1)
            {
                return ltimeMonth + context.getString(R.string.month) + context.getString(R.string.before);
            }
            return ltimeYear + context.getString(R.string.year) + context.getString(R.string.before);
        }
        else
        {
            return "";
        }
    }

    public static String FormatTime(Date date)
    {
        if (date == null)
            return "";

        // Years are compared as formatted text in the default time zone; a date in the current
        // year omits the year, and other years, past or future, include it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String strNowTime = sdf.format(new Date());
        String strDataTime = sdf.format(date);

        if (strNowTime.equals(strDataTime))
        {
            sdf = new SimpleDateFormat("MM月dd日 HH:mm");
            return sdf.format(date);
        }
        else
        {
            sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            return sdf.format(date);
        }
    }

    public static String FormatTimeToDate(Date date)
    {
        if (date == null)
            return "";

        // Same year test as FormatTime(Date), but the output has only the month and day, with no
        // time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String strNowTime = sdf.format(new Date());
        String strDataTime = sdf.format(date);

        if (strNowTime.equals(strDataTime))
        {
            sdf = new SimpleDateFormat("MM月dd日");
            return sdf.format(date);
        }
        else
        {
            sdf = new SimpleDateFormat("yyyy年MM月dd日");
            return sdf.format(date);
        }
    }

    public static String formatTimeToDateForTrackname(Date date)
    {
        if (date == null)
            return "";

        // Fixed pattern with zero-padded fields and 24-hour time, so the result does not depend on
        // how close the date is to now.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatTimeToTime(Date date)
    {
        if (date == null)
            return "";
        // 24-hour clock only; the date part is discarded.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    public static boolean IsTheSameDay(Date date1, Date date2)
    {
        if (date1 == null || date2 == null)
            return false;

        // Two dates are the same day when their year, month and day in the default time zone
        // match, so 23:59 and 00:01 on the next day give false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        String strDate1 = sdf.format(date1);
        String strDate2 = sdf.format(date2);

        if (strDate1.equals(strDate2))
        {
            return true;
        }
        return false;
    }

    public static String convertExpireTimeToString(Context context, long lExpireAt)
    {
        // 过期时间为零时显示空时间
        if (0 == lExpireAt)
            return context.getResources().getString(R.string.Empty_time);

        long lTime = System.currentTimeMillis();

        // A zero or past expiry shows Empty_time; an expiry exactly equal to now passes and shows
        // "00:00".
        if (lExpireAt < lTime)
            return context.getResources().getString(R.string.Empty_time);

        long lSecond = (lExpireAt - lTime) / 1000;
        // Any remaining time under a minute is raised to one minute so the display never reads
        // "00:00" while time remains; above that, seconds are truncated.
        if (lSecond < 60)
            lSecond = 60;

        long lMinute = lSecond / 60;
        // 时间暂时只支持到小时级别
        int iHour = (int) (lMinute / 60);
        lMinute = lMinute % 60;

        // Hours do not wrap at 24, so 30 hours shows "30:00"; 5430 seconds gives 90 minutes, which
        // shows "01:30".
        String strUpdateTime = String.format("%02d:%02d", iHour, lMinute);

        return strUpdateTime;
    }

    public static String convertExpireTimeToStringSecond(Context context, long lExpireAt)
    {
        // 过期时间为零时显示空时间
        if (0 == lExpireAt)
            return context.getResources().getString(R.string.Empty_time);

        long lTime = System.currentTimeMillis();

        if (lExpireAt < lTime)
            return context.getResources().getString(R.string.Empty_time);

        // Unlike the minute-level variant, seconds are kept and not raised: 3725 seconds gives 62
        // minutes and 5 seconds, which shows "01:02:05".
        long iSecond = (lExpireAt - lTime) / 1000;
        // The cast to int happens before the modulo, because a cast binds tighter than %.
        int iSecondOfMinute = (int) iSecond % 60;
        long lMinute = iSecond / 60;
        // 时间暂时只支持到小时级别
        int iHour = (int) (lMinute / 60);
        lMinute = lMinute % 60;

        String strUpdateTime = String.format("%02d:%02d:%02d", iHour, lMinute, iSecondOfMinute);

        return strUpdateTime;
    }

    /**
     * Negative values also take the metre branch.
     */
    public static String FormatDistance(int iDistance, Context context)
    {
        String strDistance = "";
        if (iDistance < 1000)
        {
            strDistance = Integer.toString(iDistance) + context.getString(R.string.meter);
        }
        else
        {
            // round drops trailing zeros through Double.toString: 1500 gives "1.5", 1234 gives
            // "1.23" and 12345 gives "12.35", each followed by the kilometre unit.
            double dKM = round(iDistance / 1000.0, 2);
            strDistance = Double.toString(dKM) + context.getString(R.string.kilometer);
        }
        return strDistance;
    }

    /**
     * Overloads FormatTime(Date) by parameter type; leftover seconds are dropped once a minute is
     * reached, and hours carry minutes only when they are nonzero.
     */
    public static String FormatTime(long lSecond, Context context)
    {
        String strTime = "";
        if (lSecond < 60)
        {
            strTime = Long.toString(lSecond) + context.getString(R.string.second);
        }
        else
        {
            // 3725 seconds gives 62 minutes, so 1 hour and 2 minutes; 3600 gives 1 hour alone.
            Long iMinute = lSecond / 60;
            if (iMinute < 60)
            {
                strTime = Long.toString(iMinute) + context.getString(R.string.minute);
            }
            else
            {
                Long iHour = iMinute / 60;
                iMinute = iMinute % 60;
                if (iMinute == 0)
                {
                    strTime = Long.toString(iHour) + context.getString(R.string.hour);
                }
                else
                {
                    strTime =
                            Long.toString(iHour) + context.getString(R.string.hour) + Long.toString(iMinute)
                                    + context.getString(R.string.minute);
                }
            }
        }
        return strTime;
    }

    public static String[] formatTime(long lSecond, Context context)
    {
        // Slots are [hour value, hour unit, minute value, minute unit], and an unused slot holds
        // "" rather than null.
        String time[] = new String[4];
        // Anything under a minute, including negative input, shows as "1" minute so a short
        // duration never reads as zero.
        if (lSecond < 60)
        {
            time[0] = "";
            time[1] = "";
            time[2] = "1";
            time[3] = context.getString(R.string.minute);
        }
        else
        {
            Long iMinute = lSecond / 60;
            if (iMinute < 60)
            {
                time[0] = "";
                time[1] = "";
                time[2] = Long.toString(iMinute);
                time[3] = context.getString(R.string.minute);
            }
            else
            {
                Long iHour = iMinute / 60;
                // From 25 whole hours on, all four slots are empty; 24 hours and 59 minutes still
                // has an hour count of 24 and is shown.
                if (iHour > 24)
                {
                    time[0] = "";
                    time[1] = "";
                    time[2] = "";
                    time[3] = "";
                }
                else
                {
                    iMinute = iMinute % 60;
                    if (iMinute == 0)
                    {
                        time[0] = Long.toString(iHour);
                        time[1] = context.getString(R.string.hour);
                        time[2] = "";
                        time[3] = "";
                    }
                    else
                    {
                        // 5400 seconds gives "1", hour, "30", minute.
                        time[0] = Long.toString(iHour);
                        time[1] = context.getString(R.string.hour);
                        time[2] = Long.toString(iMinute);
                        time[3] = context.getString(R.string.minute);
                    }
                }
            }
        }
        return time;
    }

	/*
     * 秒转化为时分秒
	 */

    public static String formatTimeForTrack(long lSecond, Context context)
    {
        // Produces the same text as FormatTime(long, Context); concatenating the Long values gives
        // the same digits as Long.toString.
        String strTime;
        if (lSecond < 60)
        {
            strTime = lSecond + context.getString(R.string.second);
        }
        else
        {
            Long iMinute = lSecond / 60;
            if (iMinute < 60)
            {
                strTime = iMinute + context.getString(R.string.minute);
            }
            else
            {
                Long iHour = iMinute / 60;
                iMinute = iMinute % 60;
                if (iMinute == 0)
                {
                    strTime = iHour + context.getString(R.string.hour);
                }
                else
                {
                    strTime = iHour + context.getString(R.string.hour) + iMinute + context.getString(R.string.minute);
                }
            }
        }
        return strTime;
    }

    /**
     * 提供精确的小数位四舍五入处理。
     *
     * @param v     需要四舍五入的数字
     * @param scale 小数点后保留几位
     * @return 四舍五入后的结果
     */
    private static double round(double v, int scale)
    {
        // BigDecimal.valueOf uses the shortest decimal text of the double, so a value such as
        // 1.005 rounds to 1.01.
        BigDecimal b = BigDecimal.valueOf(v);
        // HALF_UP applies to the first dropped digit, so 12.345 at scale 2 becomes 12.35; the
        // result is a double again, so trailing zeros are not kept.
        return b.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
