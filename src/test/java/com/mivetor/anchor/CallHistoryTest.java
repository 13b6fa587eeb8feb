/*
 * Exercises the call history list end to end. The test logs in, writes one outgoing call straight
 * into the call logger, then feeds two missed-call pushes through GcmReceiverService and waits for
 * the log and a single merged notification. The notification's intent opens RootActivity, and the
 * test reads rows back through the helpers below. These find row views by adapter position and
 * idle the looper after each gesture, so menus and deletions settle before the next assertion.
 */
package com.mivetor.anchor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivetor.anchor.events.GcmReceiverService;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.sqrActivities.CallActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BackupManager;
import unnamed.CallHistoryEntry2;
import unnamed.CallLogger;
import unnamed.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Calls tab (CallHistoryFragment) over the app's call log, and the missed-call notification
 * that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    /**
     * Two missed calls pushed from an unknown number are notified; the notification opens the
     * Calls tab, where they show as one "(2)" row above an earlier outgoing call to a contact. A
     * row offers call back (after the payment check), add contact and details; a left swipe asks
     * Yes/No, and Yes deletes both grouped calls.
     */
    @Test
    public void missedCallsGroupedAndRowActions() {
        String ann = Hosts.newNumber();
        String bob = Hosts.newNumber();
        // The returned user is what setPaying later switches to paying.
        String user = Calls.logIn("Ann Lee", ann);
        Context app = RuntimeEnvironment.getApplication();

        CallLogger log = SignedIn.get("callLogger");
        // Sixty seconds old, so it is earlier than both missed calls and lists below them.
        log.addEntryAt(new Contact("Ann Lee", ann), CallHistoryEntry2.EventType.OUTGOING_CALL, System.currentTimeMillis() - 60000);
        ServiceController<GcmReceiverService> pushes = Robolectric.buildService(GcmReceiverService.class).create();
        // One service instance gets two start commands with start ids 1 and 2, and the pushes are
        // 30 and 29 seconds old.
        for (int i = 0; i < 2; i++) {
            pushes.withIntent(new Intent(app, GcmReceiverService.class)
                    .putExtra(GcmReceiverService.EXTRA_TYPE, BackupManager.CallLogKind.MISSED_CALL.name())
                    .putExtra(GcmReceiverService.EXTRA_SENDER, bob)
                    .putExtra(GcmReceiverService.EXTRA_TIMESTAMP, System.currentTimeMillis() - 30000 + i * 1000)).startCommand(0, i + 1);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three entries means the outgoing call plus both missed ones. One notification titled
        // with the count 2 shows the pushes were merged rather than notified twice.
        Hosts.waitFor("the missed calls notified", 20, () -> log.getEntries().size() == 3
                && notifications.getActiveNotifications().length == 1 && notifications.getActiveNotifications()[0].getNotification().extras
                .getCharSequence(Notification.EXTRA_TITLE).toString().equals(app.getString(R.string.multiMissedCallDesc, 2)));
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        // The intent the notification's PendingIntent would launch.
        Intent opened = shadowOf(missed.contentIntent).getSavedIntent();

        RootActivity root = Robolectric.buildActivity(RootActivity.class, opened.putExtra("NO_PIN", true)).setup().get();
        Screens.idle(1000);
        // Page 1 of the pager is the Calls tab.
        assertEquals(1, ((ViewPager) root.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList(bob + "|" + app.getString(R.string.call_type_missed) + " (2)",
                "Ann Lee|" + app.getString(R.string.call_type_outgoing)), rows(root));
        // Opening the tab cleared the missed-call notification.
        assertEquals(0, notifications.getActiveNotifications().length);

        // Row 0 is the unknown number, so add contact opens details in add mode with that number
        // filled in.
        tap(root, 0);
        root.findViewById(R.id.fabAddContactRecents).performClick();
        Intent add = shadowOf(root).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(bob, add.getStringExtra(Contact.ContactField.NUMBER.toString()));
        assertTrue(add.getBooleanExtra("extra_contact_details_add_new", false));

        // Row 1 is Ann Lee's outgoing call.
        tap(root, 1);
        root.findViewById(R.id.fabDetailsRecents).performClick();
        Intent details = shadowOf(root).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Ann Lee", details.getStringExtra(Contact.ContactField.NAME.toString()));

        tap(root, 1);
        // While unpaid, the call attempt ends at the payment requirement.
        root.findViewById(R.id.fabCallRecents).performClick();
        assertTrue("unpaid: payment required", Calls.paymentRequired(root));
        Hosts.setPaying(user, true);
        tap(root, 1);
        root.findViewById(R.id.fabCallRecents).performClick();
        assertFalse(Calls.paymentRequired(root));
        // getNextStartedActivity takes intents off the queue, so the two detail intents read above
        // are no longer in the way.
        Intent call = shadowOf(root).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // Call back dials the row's number.
        assertEquals(ann, call.getStringExtra(Contact.ContactField.NUMBER.toString()));

        swipeLeft(root, 0);
        View row = row(root, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.l_chc_ll_delete).getVisibility());
        // No only hides the delete bar and leaves all three entries in the log.
        row.findViewById(R.id.l_chc_b_delete_no).performClick();
        Screens.idle(500);
        assertEquals(View.GONE, row(root, 0).findViewById(R.id.l_chc_ll_delete).getVisibility());
        assertEquals(3, log.getEntries().size());

        swipeLeft(root, 0);
        row(root, 0).findViewById(R.id.l_chc_b_delete_yes).performClick();
        Screens.idle(500);
        // Yes removes both grouped missed calls and leaves only the outgoing one.
        assertEquals(1, log.getEntries().size());
        assertEquals(Arrays.asList("Ann Lee|" + app.getString(R.string.call_type_outgoing)), rows(root));
    }

    /** Each row as "name or number|type". */
    static List<String> rows(RootActivity root) {
        RecyclerView list = root.findViewById(R.id.callHistoryListView);
        // Waits until the adapter has rows, then idles so their views are bound before reading.
        Hosts.waitFor("the call list", 10, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Screens.idle(500);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(root, i);
            TextView name = row.findViewById(R.id.l_chc_tv_name);
            TextView number = row.findViewById(R.id.l_chc_tv_number);
            // A row whose name view is hidden is read by its number instead, as for the unknown
            // caller.
            rows.add((name.getVisibility() == View.VISIBLE ? name : number).getText() + "|"
                    + ((TextView) row.findViewById(R.id.l_chc_tv_type)).getText());
        }
        return rows;
    }

    private static View row(RootActivity root, int position) {
        // Only laid-out positions have a view holder, so any other position makes this throw
        // NullPointerException.
        return ((RecyclerView) root.findViewById(R.id.callHistoryListView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on a row opens the tab's action menu for it. */
    private static void tap(RootActivity root, int position) {
        row(root, position).performClick();
        // The idle lets the action menu appear before the caller clicks one of its buttons.
        Screens.idle(500);
    }

    private static void swipeLeft(RootActivity root, int position) {
        Screens.swipeLeft(root.findViewById(R.id.callHistoryListView), row(root, position));
    }
}
