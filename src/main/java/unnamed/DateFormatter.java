/*
 * Builds display strings for message times, day headers and call lengths. formatTimestamp and
 * formatDayLabel both cut the current time and the message time down to midnight by formatting
 * them and parsing them back with a day-month-year pattern. They then compare whole days to pick a
 * relative label, taking words such as yesterday and today from the shared label formatter.
 * formatDuration turns milliseconds into minutes and seconds.
 */
package unnamed;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting utility class.
 */
public class DateFormatter {

    private final static Logger logger = new AndroidLogger();
    private final static String tag = DateFormatter.class.getSimpleName();

    /**
     * Created once when the class loads, so its injection runs then rather than on every call.
     */
    private static final MessageLabelFormatter labelFormatter = new MessageLabelFormatter();

    /**
     * Format a date label for displaying in a conversation.
     * @param timestamp Unix time in milliseconds of the timestamp of the message.
     */
    public static String formatTimestamp(long timestamp) {
        // New formatters are made on each call because SimpleDateFormat is not thread-safe and
        // must not be shared across threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
        SimpleDateFormat messageDateFormat = new SimpleDateFormat("dd MMM", Locale.UK);

        String formattedDate = "";

        Date todayDate;
        Date messageDate;

        try {
            // Formatting and then parsing drops the time of day and leaves midnight in the default
            // zone. For example, 14:30 and 09:00 on one date both become that date's 00:00, so
            // they compare equal.
            todayDate = dateFormat.parse(dateFormat.format(new Date()));
            messageDate = dateFormat.parse(dateFormat.format(new Date(timestamp)));
        } catch (ParseException e) {
            // Parsing a string produced by the same format is not expected to fail.
            return formattedDate;
        }

        // Short time in the default locale. For messages dated today or later this is the whole
        // result.
        formattedDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));

        if (todayDate == null || messageDate == null) {
            formattedDate = "";
        } else {
            if (messageDate.before(todayDate)) {
                Calendar messageDateC = Calendar.getInstance();
                Calendar yesterdayDateC = Calendar.getInstance();
                Calendar oneWeekBefore = Calendar.getInstance();
                Calendar oneYearBefore = Calendar.getInstance();

                messageDateC.setTime(messageDate);

                yesterdayDateC.setTime(todayDate);
                yesterdayDateC.add(Calendar.DATE, -1);

                oneWeekBefore.setTime(todayDate);
                oneWeekBefore.add(Calendar.DATE, -7);

                oneYearBefore.setTime(todayDate);
                oneYearBefore.add(Calendar.YEAR, -1);

                // Equality works because both sides are midnight. A message two to six days back
                // is after today minus seven and gets a UK short weekday, such as Mon, plus the
                // time.
                if (messageDate.equals(yesterdayDateC.getTime())) { // Yesterday
                    formattedDate = labelFormatter.getLabel(MessageLabelFormatter.MessageLabel.DATE_YESTERDAY) + " at " + formattedDate;
                } else if (messageDate.after(oneWeekBefore.getTime())) { // Less than a week ago
                    formattedDate = messageDateC.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.UK) + " at " + formattedDate;
                } else if (messageDate.before(oneYearBefore.getTime())) { // More than a year ago
                    formattedDate = dateFormat.format(messageDate);
                } else { // Within the last year but at least a week ago
                    formattedDate = messageDateFormat.format(messageDate)+" at "+formattedDate;
                }
            }
        }

        return formattedDate;
    }

    /**
     * Format a date label for displaying in a conversation.
     * @param timestamp Unix time in milliseconds of the timestamp of the message.
     */
    public static String formatDayLabel(long timestamp) {
        // Uses the same midnight comparison as formatTimestamp but yields a day header: the today
        // label for today or later, the yesterday label, or else the full dd MMM yyyy date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

        String formattedDate = "";

        Date todayDate;
        Date messageDate;

        try {
            todayDate = dateFormat.parse(dateFormat.format(new Date()));
            messageDate = dateFormat.parse(dateFormat.format(new Date(timestamp)));
        } catch (ParseException e) {
            // Parsing a string produced by the same format is not expected to fail.
            return formattedDate;
        }

        if (todayDate == null || messageDate == null) {
            formattedDate = "";
        } else {
            if (messageDate.before(todayDate)) {
                Calendar yesterdayDateC = Calendar.getInstance();

                yesterdayDateC.setTime(todayDate);
                yesterdayDateC.add(Calendar.DATE, -1);

                if (messageDate.equals(yesterdayDateC.getTime())) { // Yesterday
                    formattedDate = labelFormatter.getLabel(MessageLabelFormatter.MessageLabel.DATE_YESTERDAY_CAPITALISED);
                } else { // Before yesterday
                    formattedDate = dateFormat.format(messageDate);
                }
            } else {
                formattedDate = labelFormatter.getLabel(MessageLabelFormatter.MessageLabel.TODAY_CAPITALISED);
            }
        }

        return formattedDate;
    }

    /**
     * Zero or negative durations give an empty string, and a positive duration under one second
     * gives 00s. For example, 45000 ms gives 45s, and 125000 ms is 2 minutes with 125 % 60 = 5
     * seconds, printed 02m 05s. From 100 minutes on, three digits are used: 6000000 ms gives 100m
     * 00s.
     */
    public static String formatDuration(long durationMs) {
        String formattedDuration = "";
        if (durationMs > 0) {
            NumberFormat df2 = new DecimalFormat("00");
            DecimalFormat df3 = new DecimalFormat("000");
            long minutes = durationMs/60000;
            long seconds = durationMs/1000%60;
            if (minutes < 1L) {
                formattedDuration = df2.format(seconds)+"s";
            } else {
                if (minutes > 99) {
                    formattedDuration = df3.format(minutes)+"m ";
                } else {
                    formattedDuration = df2.format(minutes)+"m ";
                }
                formattedDuration += df2.format(seconds)+"s";
            }
        }
        return formattedDuration;
    }

}
