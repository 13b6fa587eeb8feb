/*
 * Returns localized label text from string resources. The constructor injects an Android context,
 * and getLabel maps each MessageLabel value to one resource string through that context.
 */
package unnamed;

import android.content.Context;

import com.mivetor.anchor.R;

/**
 * This class handles all the labels used as part of a message's display or state.
 */
public class MessageLabelFormatter {

    /**
     * Package-private so the members injector in this package can set it.
     */
    Context context;

    public MessageLabelFormatter() {
        // Must run before getLabel, because every case reads the context.
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public enum MessageLabel {
        DATE_YESTERDAY,
        DATE_YESTERDAY_CAPITALISED,
        TODAY_CAPITALISED,
        MESSAGE_SENT,
        MESSAGE_NOT_SENT,
        MESSAGE_DELIVERED
    }

    public String getLabel(MessageLabel label) {
        switch (label) {
            case DATE_YESTERDAY:
                return context.getString(R.string.dateYesterday);
            case DATE_YESTERDAY_CAPITALISED:
                return context.getString(R.string.dateYesterdayCapitalised);
            case TODAY_CAPITALISED:
                return context.getString(R.string.dateTodayCapitalised);
            case MESSAGE_SENT:
                return context.getString(R.string.messageSent);
            case MESSAGE_NOT_SENT:
                return context.getString(R.string.messageNotSent);
            case MESSAGE_DELIVERED:
                return context.getString(R.string.messageDelivered);
            // No current value reaches this branch. A null label throws NullPointerException at
            // the switch before any case is chosen.
            default:
                return "";
        }
    }

}
