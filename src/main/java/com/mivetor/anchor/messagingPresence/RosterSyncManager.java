/*
 * Keeps the roster of one Smack connection in line with a list of usernames, and forwards each
 * contact's presence to a PresenceCallback as a status name. updateRoster stores the list and runs
 * syncRosterEntries on a low-priority background thread. That thread checks the existing entries
 * against the list, then makes sure each wanted (or entryFilter-filtered) name is in the roster
 * with a subscription, reloads the roster and calls syncCallback. The caller and that thread
 * communicate only through two volatile flags, updateEnabled and updateResumed. stopRosterUpdate
 * clears both flags and joins the old thread before a new one starts.
 */
package com.mivetor.anchor.messagingPresence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;

import unnamed.AndroidLogger;
import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.PresenceCallback;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;

public class RosterSyncManager {

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * The sync thread calls notifyStatusListeners on this after every run, including runs that end
     * early.
     */
    PresenceCoordinator syncCallback;
    /**
     * Its filter result chooses the second-phase name list and how those names are added; see
     * syncRosterEntries.
     */
    BackupManager entryFilter;
    /**
     * Supplies the domain that processSearchUser appends to bare usernames to form full addresses.
     */
    SettingsStore domainConfig;

    private PresenceCallback presenceCallback = null;
    private XmppManager xmppManager = null;
    private Roster roster = null;
    /**
     * Bare usernames (no domain) the roster should hold. It is replaced only when updateRoster
     * starts a run, and the worker reads it again for every entry.
     */
    private ArrayList<String> pendingUsers = null;
    /**
     * Set by each run: true when entryFilter returned a list, which makes processSearchUser add
     * users directly instead of querying the search service.
     */
    private volatile boolean searchFallbackUsed = false;
    private Thread rosterThread = null;
    /**
     * False makes the worker wait in 500 ms steps, as long as updateEnabled is still true.
     */
    private volatile boolean updateResumed = false;
    /**
     * False makes the worker return at its next check. Both flags are volatile so the worker sees
     * writes made on other threads.
     */
    private volatile boolean updateEnabled = false;

    /**
     * The roster is bound once, to the connection the manager holds at this point, and the field
     * is reused for every later sync and presence report.
     */
    public RosterSyncManager(PresenceCallback presenceCallback, XmppManager xmppManager) {
        ComponentHolder.INSTANCE.getComponent().inject(this);
        this.presenceCallback = presenceCallback;
        this.xmppManager = xmppManager;
        this.roster = Roster.getInstanceFor(xmppManager.getConnection());

        // Only presence changes are acted on. Entry additions, deletions and updates from the
        // server are ignored here.
        xmppManager.addRosterListener(new RosterListener() {

            @Override
            public void entriesAdded(Collection<String> addresses) {
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
            }

            @Override
            public void presenceChanged(Presence presence) {
                // The sender may carry a resource, e.g. alice@host/phone; reportPresence cuts at
                // the last '@' and reports alice.
                String jid = presence.getFrom();
                reportPresence(jid);
            }
        });

    }

    public boolean isUpdateResumed() {
        return this.updateResumed;
    }

    private void setUpdateResumed(boolean update) {
        this.updateResumed = update;
    }

    private boolean isUpdateEnabled() {
        return this.updateEnabled;
    }

    private void setUpdateEnabled(boolean enable) {
        this.updateEnabled = enable;
    }


    /**
     * Lists are compared ignoring order and with matching sizes. Example: pending [a,b], new [b,a]
     * with the worker alive does nothing. The same list after the worker has ended starts a new
     * run. A list that differs stops the current worker first. [a,a,b] and [a,b,b] also count as
     * equal.
     */
    public void updateRoster(ArrayList<String> usernames) {
        final boolean listEqual = this.pendingUsers != null && pendingUsers.size() == usernames.size() &&
                        pendingUsers.containsAll(usernames) &&
                        usernames.containsAll(pendingUsers);

        if (!listEqual || (rosterThread == null || !rosterThread.isAlive())) {
            // Assigned before the old worker is stopped. That worker reads this field for each
            // entry, so the new list applies to whatever it still processes.
            this.pendingUsers = usernames;

            // Blocks until the previous worker returns; clearing the flags makes it exit at its
            // next check.
            stopRosterUpdate();

            rosterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.warning(tag, "Starting new thread for roster update");

                    syncRosterEntries();

                    // Runs whether the sync completed or returned early because updates were
                    // disabled.
                    syncCallback.notifyStatusListeners();
                }
            });

            // Both flags are set before start, so the new worker neither waits nor quits at its
            // first check.
            enableUpdates();
            resumeUpdates();

            if (rosterThread != null) {
                rosterThread.setPriority(Thread.MIN_PRIORITY);
                if (!rosterThread.isAlive()) {
                    rosterThread.start();
                }
            }
        }
    }

    /**
     * Clears resumed, then enabled, so a waiting worker sees disabled and returns false. It then
     * joins the worker. The worker reads the flags only through unsynchronized getters, so holding
     * this lock during join does not block it. An interrupted wait still drops the thread
     * reference.
     */
    public synchronized void stopRosterUpdate() {
        if (rosterThread != null) {
            pauseUpdates();
            disableUpdates();

            try {
                rosterThread.join();

            } catch (InterruptedException e) {
            }

            rosterThread = null;
        }
    }

    private synchronized void resumeUpdates() {
        setUpdateResumed(true);
        logger.warning(tag, "Roster update resumed");
    }

    private synchronized void enableUpdates() {
        setUpdateEnabled(true);
        logger.warning(tag, "Roster update enabled");
    }

    private synchronized void pauseUpdates() {
        setUpdateResumed(false);
        logger.warning(tag, "Roster update paused from now");
    }

    private synchronized void disableUpdates() {
        setUpdateEnabled(false);
        logger.warning(tag, "Roster update disabled from now");
    }

    /**
     * Does nothing unless a connection exists and is connected. Phase one walks the current
     * entries, phase two ensures each wanted user is present, and the roster is then reloaded. A
     * false result from either processor means updates were disabled, and the method returns at
     * once, skipping the remaining work and the reload.
     */
    private void syncRosterEntries() {
        if (xmppManager != null) {
            XMPPConnection connection = xmppManager.getConnection();

            if (connection != null && connection.isConnected()) {
                for (RosterEntry entry : roster.getEntries()) {
                    // Each entry gets up to four tries (attempts 0 to 3). Every exception uses one
                    // try, and after the fourth failure the entry is skipped without notice.
                    int attempts = 0;

                    while (attempts <= 3) {
                        try {
                            if (!processRosterEntry(entry, this.pendingUsers)) {
                                return;
                            }
                            break;

                        } catch (Exception e) {
                            attempts++;
                        }
                    }
                }

                // A null result means pendingUsers is used and names are looked up through the
                // search service. A non-null list is used instead, and its names are added without
                // searching.
                ArrayList<String> filteredEntries = entryFilter.filter(this.pendingUsers);

                if (filteredEntries == null) {
                    this.searchFallbackUsed = false;
                    filteredEntries = this.pendingUsers;

                } else {
                    this.searchFallbackUsed = true;
                }

                // One search manager is shared by every lookup in this run.
                UserSearchManager searchManager = new UserSearchManager(connection);

                // Each name gets the same four-try rule as in phase one.
                if (!filteredEntries.isEmpty()) {
                    for (String username : filteredEntries) {
                        int attempts = 0;
                        while (attempts <= 3) {
                            try {
                                if (!processSearchUser(username, roster, searchManager)) {
                                    return;
                                }
                                break;

                            } catch (Exception e) {
                                attempts++;
                            }
                        }
                    }
                }

                try {
                    // Refreshes the local roster after the subscription changes. A logged-out or
                    // disconnected connection just skips the refresh.
                    roster.reload();

                } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException e) {
                }
            }
        }
    }

    /**
     * Puts thread to sleep when update mark changes during update process
     * due to update being paused. Thread is terminated if update has been
     * disabled otherwise.
     * @param rosterEntry
     *            roster entry to be updated
     * @param pendingUsers
     *            user pending to be updated
     * @return boolean representing if processed entry is not to be terminated
     */
    private boolean processRosterEntry(RosterEntry rosterEntry, List<String> pendingUsers)
            throws SmackException.NotLoggedInException, SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Pause rule: while not resumed, it sleeps 500 ms per round if still enabled. Being
        // disabled or interrupted returns false, which ends the whole run.
        while (!isUpdateResumed()) {
            if (isUpdateEnabled()) {
                try {
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    return false;
                }

            } else {
                return false;
            }
        }

        // Only the local part is compared: alice@host/res has its last '@' at index 5, giving
        // alice. An address without '@' is compared whole.
        String entryUser = rosterEntry.getUser();
        int entryAt = entryUser.lastIndexOf("@");
        boolean inList = pendingUsers.contains(entryAt < 0 ? entryUser : entryUser.substring(0, entryAt));

        // For an unwanted contact, type from is left untouched, and type both gets an unsubscribe
        // so only our subscription to them is dropped. Any other type (none, to, remove) is
        // removed from the roster.
        if (!inList) {
            if (rosterEntry.getType().equals(RosterPacket.ItemType.from)
                    || rosterEntry.getType().equals(RosterPacket.ItemType.both)) {
                if (rosterEntry.getType().equals(RosterPacket.ItemType.both)) {
                    sendSubscription(Presence.Type.unsubscribe, rosterEntry.getUser());
                }

            } else {
                roster.removeEntry(rosterEntry);
            }

        } else {
            // A wanted contact without our subscription to them (type none or from) is sent a
            // subscribe request. Its presence is reported in every case.
            if (!rosterEntry.getType().equals(RosterPacket.ItemType.to)
                    && !rosterEntry.getType().equals(RosterPacket.ItemType.both)) {
                sendSubscription(Presence.Type.subscribe, rosterEntry.getUser());
            }

            reportPresence(rosterEntry.getUser());
        }

        // Re-read so that a stop arriving during the server calls ends the run after this entry.
        return isUpdateEnabled();
    }

    /**
     * Puts thread to sleep when update mark changes during update process
     * due to update being paused. Thread is terminated if update has been
     * disabled otherwise.
     * @param username
     *            username to be added
     * @param roster
     *            roster for adding user entry
     * @param searchManager
     *            for searching possible vJud specific matches
     * @return boolean representing if processed entry is not to be terminated
     */
    private boolean processSearchUser(String username,
                                      Roster roster,
                                      UserSearchManager searchManager)
            throws SmackException.NotLoggedInException, SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {

        // Same pause rule as processRosterEntry.
        while (!isUpdateResumed()) {
            if (isUpdateEnabled()) {
                try {
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    return false;
                }

            } else {
                return false;
            }
        }

        String findUser = (username + "@" + this.domainConfig.getXmppDomain()).toLowerCase(Locale.UK);

        if (!roster.contains(findUser)) {
            // With a filtered list, the entry is created and subscribed to without consulting the
            // directory.
            if (this.searchFallbackUsed) {
                roster.createEntry(findUser, findUser, null);
                sendSubscription(Presence.Type.subscribe, findUser);

            } else {
                XMPPConnection connection = this.xmppManager.getConnection();
                // The search form is fetched from the "vjud." sub-address of the connection's
                // service name and answered with a wildcard, e.g. bob*.
                Form searchForm = searchManager
                        .getSearchForm("vjud." + connection.getServiceName())
                        .createAnswerForm();

                searchForm.setAnswer("user", username + "*");
                ReportedData data = searchManager
                        .getSearchResults(searchForm, "vjud." + connection.getServiceName());

                List<ReportedData.Row> rows = data.getRows();

                // The wildcard can return other users, such as bobby. Only a row whose jid values
                // include the exact lowercased address leads to an entry and a subscribe request;
                // with no such row, the user is not added.
                if (rows != null && !rows.isEmpty()) {
                    for (ReportedData.Row row : rows) {
                        if (row.getValues("jid").contains(findUser)) {
                            roster.createEntry(findUser, findUser, null);
                            sendSubscription(Presence.Type.subscribe, findUser);
                        }
                    }
                }
            }

        } else {
            RosterEntry entry = roster.getEntry(findUser);

            // An existing entry of type from or none lacks our subscription, so subscribe is sent.
            // Entries of type to and both are left alone.
            if (entry.getType().equals(RosterPacket.ItemType.from)
                    || entry.getType().equals(RosterPacket.ItemType.none)) {
                sendSubscription(Presence.Type.subscribe, findUser);
            }
        }

        return isUpdateEnabled();
    }

    /**
     * Throws NotConnectedException when sending fails, and the callers' retry loops count that as
     * a failed try.
     */
    private void sendSubscription(Presence.Type type, String username) throws SmackException.NotConnectedException {
        Presence subscription = new Presence(type);
        subscription.setTo(username);
        this.xmppManager.getConnection().sendStanza(subscription);
    }

    /**
     * Called from the roster listener thread and from the sync worker. It strips from the last '@'
     * onward and maps the roster's presence type for the full address through toPresenceStatus.
     */
    private void reportPresence(String username) {
        int at = username.lastIndexOf("@");
        String name = at < 0 ? username : username.substring(0, at);

        presenceCallback.onPresenceUpdate(name, toPresenceStatus(roster.getPresence(username).getType()));
    }

    /**
     * Sends one callback per roster entry with its current status. An empty or missing roster
     * sends none.
     */
    public void reportAllPresence() {
        if (roster != null && !roster.getEntries().isEmpty()) {
            for (RosterEntry entry : roster.getEntries()) {
                reportPresence(entry.getUser());
            }
        }
    }

    /**
     * Looks the roster up from the manager's current connection, not from the stored field. The
     * argument must be the full address.
     */
    public RosterEntry getRosterEntry(String username) {
        Roster roster = Roster.getInstanceFor(xmppManager.getConnection());
        return roster.getEntry(username);
    }

    /**
     * Returns false when there is no manager; otherwise asks the roster of the current connection.
     */
    public boolean containsUser(String username) {
        if (xmppManager != null) {
            Roster roster = Roster.getInstanceFor(xmppManager.getConnection());
            return roster.contains(username);
        }
        return false;
    }

    /**
     * Types without a map entry, such as subscribe or probe, fall back to UNDEFINED's name.
     */
    private static String toPresenceStatus(Presence.Type type) {
        String status = PresenceStatus.UNDEFINED.toString();

        if (PresenceStatus.statusByType.containsKey(type)) {
            status = PresenceStatus.statusByType.get(type);
        }

        return status;
    }

    /**
     * Status names sent to the callback. Each constant is paired with one presence type, and the
     * lookup map is built from those pairs, e.g. unavailable maps to OFFLINE.
     */
    private enum PresenceStatus {
        ONLINE,
        OFFLINE,
        UNDEFINED,
        NOT_IN_LIST;

        private Presence.Type presenceType;
        static final Map<Presence.Type, String> statusByType = new HashMap<>();

        static {
            // Assigned in the static block because every constant already exists by then;
            // UNDEFINED stands for error as well as for the fallback.
            ONLINE.presenceType = Presence.Type.available;
            OFFLINE.presenceType = Presence.Type.unavailable;
            UNDEFINED.presenceType = Presence.Type.error;
            NOT_IN_LIST.presenceType = Presence.Type.unsubscribe;

            statusByType.put(ONLINE.getPresenceType(), ONLINE.toString());
            statusByType.put(OFFLINE.getPresenceType(), OFFLINE.toString());
            statusByType.put(NOT_IN_LIST.getPresenceType(), NOT_IN_LIST.toString());
            statusByType.put(UNDEFINED.getPresenceType(), UNDEFINED.toString());
        }

        Presence.Type getPresenceType() {
            return this.presenceType;
        }
    }
}
