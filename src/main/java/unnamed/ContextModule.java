package unnamed;

import android.content.Context;

/**
 * Module providing the per-account stores that are built around the application context: the
 * settings, the contacts, the groups, the call log and the message history.
 */
public class ContextModule {

    /**
     * Each method returns a new instance per call; the component keeps the first one.
     */
    SettingsStore createSettingsStore(Context context) {
        return new SettingsStore(context);
    }

    ContactManager createContactManager(Context context) {
        return new ContactManager(context);
    }

    GroupStore createGroupStore(Context context) {
        return new GroupStore(context);
    }

    CallLogger createCallLogger(Context context) {
        return new CallLogger(context);
    }

    MessagingController createMessagingController(Context context) {
        return new MessagingController(context);
    }
}
