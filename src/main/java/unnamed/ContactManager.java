/*
 * Keeps an in-memory map of the user's preferred contacts, keyed by phone number. The map is built
 * from the phone's contact store and filtered by the number list saved in ContactPrefs for the
 * configured username. connect loads the user's profile contact and builds the map, reload
 * rebuilds it, and reset empties it and marks the manager disconnected. For sync, the phone's
 * current numbers are compared with the list that saveContacts stored, and the new numbers are
 * handed to the registered ResultCallback listeners on a background thread. Single-contact
 * lookups, creates, updates and deletes pass straight through to ContactsHelper.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

import com.mivetor.anchor.R;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactManager
{
    private final String tag = this.getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();
    /**
     * Package-private so ContactManagerMembersInjector can assign it. Every method that reads the
     * username depends on it being set.
     */
    SettingsStore config;

    /**
     * Only ever replaced as a whole (by connect, reload and reset), never changed in place.
     * getContacts, getContact and hasContact read it without taking any lock.
     */
    private Map<String, Contact> contactsByNumber = new HashMap<>();
    private Contact currentUser = null;
    private Context context;
    private ArrayList<ResultCallback> listeners = new ArrayList<>();
    /**
     * Volatile as well as guarded by synchronized, so unsynchronized readers see the latest value.
     */
    private volatile boolean connected = false;
    private ContactsHelper store = null;

    /**
     * Used only by getContactOrUnknown. It is separate from the object monitor that the
     * synchronized methods take, so that lookup does not wait on them.
     */
    private final Object lock = new Object();

    public ContactManager(Context context)
    {
        // Injection runs before anything else, so config is set before connect or any ContactPrefs
        // use.
        ComponentHolder.INSTANCE.getComponent().inject(this);
        this.context = context;
        this.contactsByNumber = new HashMap<>();
        this.store = new ContactsHelper();
    }

    public synchronized void connect(String username)
    {
        connected = true;
        currentUser = loadUser(username);
        currentUser.setStatus(Contact.PresenceStatus.ONLINE);

        // filterAccountContacts reads the previous contactsByNumber to carry roster flags over.
        // The field is therefore replaced only after the filtering has finished.
        contactsByNumber = filterAccountContacts(store.getPhoneContacts(currentUser));
    }

    /**
     * Keeps only the numbers that are both in the saved preferred list and in allContacts. For
     * example, a preferred list [A, B] with phone contacts {A, C} gives {A}. A null or empty
     * preferred list gives an empty map.
     */
    private Map<String, Contact> filterAccountContacts(Map<String, Contact> allContacts)
    {
        ContactPrefs prefs = new ContactPrefs(context, config.getUsername());
        ArrayList<String> contacts = prefs.getPreferredContacts();
        Map<String, Contact> verifiedContacts = new HashMap<>();
        if (contacts != null && contacts.size() > 0)
        {
            for (int i = 0; i < contacts.size(); i++)
            {
                String number = contacts.get(i);
                if (allContacts.containsKey(number))
                {
                    Contact contact = allContacts.get(number);
                    // A contact that was already in the old map keeps its roster flag. A contact
                    // new to the map keeps whatever flag the phone store gave it.
                    if (this.contactsByNumber != null)
                    {
                        if (contactsByNumber.containsKey(number))
                        {
                            // Carry the roster flag over from the previously loaded contact
                            boolean inRoster = contactsByNumber.get(number).isInRoster();
                            contact.setInRoster(inRoster);
                        }
                    }

                    verifiedContacts.put(number, contact);
                }
            }
        }
        return verifiedContacts;
    }

    public synchronized boolean isConnected()
    {
        return this.connected;
    }

    /**
     * Returns a new list on each call. Its order follows HashMap iteration, which is not stable.
     */
    public ArrayList<Contact> getContacts()
    {
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.addAll(contactsByNumber.values());

        return contacts;
    }

    /**
     * Unknown numbers throw ContactManagerException rather than returning null.
     */
    public Contact getContact(String number) throws ContactManagerException
    {
        if (!contactsByNumber.containsKey(number))
        {
            throw new ContactManagerException("Could not find contact: " + number);
        }

        return contactsByNumber.get(number);
    }

    /**
     * Joins four pieces into one char array. The first and fourth pieces are used as they are, the
     * second is reversed, and in the third the characters at indexes 1 and 2 are replaced by
     * another literal.
     */
    public static char[] buildCharKey()
    {
        char[] part1 = String.valueOf("KEY_PART_1".toCharArray()).toCharArray();
        char[] part2 = new StringBuilder("KEY_PART_2").reverse().toString().toCharArray();
        char[] part3 = new StringBuilder("KEY_PART_3").replace(1, 3, "KEY_PART_4").toString().toCharArray();
        char[] part4 = String.valueOf("KEY_PART_5".toCharArray()).toCharArray();
        return (String.valueOf(part1) + String.valueOf(part2) + String.valueOf(part3) + String.valueOf(part4)).toCharArray();
    }

    /**
     * Searches the whole phone store, not the filtered map. When nothing matches, it returns a new
     * Contact named with the localized unknown string, so the result is never null.
     */
    public Contact getContactOrUnknown(String number)
    {
        synchronized(lock)
        {
            Contact contact = store.findContactByNumber(number);
            if (contact == null)
            {
                contact = new Contact(context.getString(R.string.unknown), number);
            }
            return contact;
        }
    }

    public boolean hasContact(String number)
    {
        // Returns false for an empty map or an empty number before any key lookup is made.
        return !contactsByNumber.isEmpty() && !number.isEmpty() && contactsByNumber.keySet().contains(number);
    }

    /**
     * Each call starts a new thread, so listeners are called on that thread and not on the
     * caller's.
     */
    public void startSync()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs at background priority so the contact query does not compete with the UI
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ArrayList<String> newNumbers = getNewContactNumbers();
                notifyListeners(newNumbers);
            }
        }).start();
    }

    /**
     * Returns the numbers on the phone now that were not in the list saved by saveContacts. For
     * example, phone numbers {A, B, C} and a saved list [A, B] give [C]. Before connect (no
     * current user) the result is empty.
     */
    public synchronized ArrayList<String> getNewContactNumbers()
    {
        ArrayList<String> numbers = new ArrayList<>();
        if (store != null && this.currentUser != null)
        {
            ContactPrefs prefs = new ContactPrefs(context, config.getUsername());
            ArrayList<String> contacts = prefs.getSystemContacts();
            Map<String, Contact> map = store.getPhoneContacts(this.currentUser);
            numbers.addAll(map.keySet());
            numbers.removeAll(contacts);
        }

        return numbers;
    }

    /**
     * Holds the monitor while calling listeners, so addListener and removeListener cannot change
     * the list during the loop. Null entries are skipped.
     */
    private synchronized void notifyListeners(ArrayList<String> key)
    {
        if (!this.listeners.isEmpty())
        {
            for (ResultCallback listener : this.listeners)
            {
                if (listener != null)
                {
                    listener.onResult(key);
                }
            }
        }
    }

    /**
     * Reports whether the saved preferred list differs from the in-memory map's keys. Different
     * sizes count as a change. With equal sizes, each saved number is checked for membership. For
     * example, map {A, B} and saved [A, C], with C still on the phone, gives true. Before connect
     * it returns false.
     */
    public synchronized boolean hasContactsChanged()
    {
        boolean signal = false;

        if (this.store != null && this.currentUser != null)
        {
            ContactPrefs prefs = new ContactPrefs(context, config.getUsername());
            ArrayList<String> current = new ArrayList<>(this.contactsByNumber.keySet());
            ArrayList<String> previous = prefs.getPreferredContacts();

            // Numbers no longer on the phone are dropped, and the pruned list is written back to
            // prefs. Calling this check therefore changes the stored preferences.
            previous = filterKnownNumbers(previous);
            prefs.savePreferredContacts(previous);

            //If they're the same size, check each element
            if (current.size() == previous.size())
            {
                for (int i = 0; i < previous.size(); i++)
                {
                    String value = previous.get(i);
                    if (!current.contains(value))
                    {
                        signal = true;

                        break;
                    }
                }
            }
            else
            {
                //Different sizes means at least 1 will be discovered different
                signal = true;
            }
        }

        return signal;
    }

    /**
     * Assumes connect has already set currentUser; this method has no not-connected guard.
     */
    public synchronized void reload()
    {
        Map<String, Contact> contact = store.getPhoneContacts(this.currentUser);
        contactsByNumber = filterAccountContacts(contact);
    }

    /**
     * Stores every phone number, unfiltered, as the baseline that getNewContactNumbers compares
     * against.
     */
    public synchronized void saveContacts()
    {
        if (this.store != null && this.currentUser != null)
        {
            Map<String, Contact> current = store.getPhoneContacts(this.currentUser);
            ArrayList<String> allNumbers = new ArrayList<>(current.keySet());

            ContactPrefs prefs = new ContactPrefs(context, config.getUsername());
            prefs.saveSystemContacts(allNumbers);
        }
    }

    /**
     * Keeps the stored numbers that still exist on the phone, in their original order. A null or
     * empty list gives an empty list.
     */
    private ArrayList<String> filterKnownNumbers(ArrayList<String> stored)
    {
        Map<String, Contact> contacts = this.store.getPhoneContacts(this.currentUser);

        ArrayList<String> freshStored = new ArrayList<>();
        if (stored != null && stored.size() > 0)
        {
            for (int i = 0; i < stored.size(); i++)
            {
                String number = stored.get(i);
                if (contacts.containsKey(number))
                {
                    freshStored.add(number);
                }
            }
        }
        return freshStored;
    }

    public Contact getCurrentUser()
    {
        return currentUser;
    }

    private Contact loadUser(String username)
    {
        return store.getProfileContact(username, "CONTACTNAME");
    }

    /**
     * Duplicate registrations are kept, so that listener is notified once per registration.
     */
    public synchronized void addListener(ResultCallback listener)
    {
        this.listeners.add(listener);
    }

    /**
     * Removes only the first matching entry.
     */
    public synchronized void removeListener(ResultCallback listener)
    {
        this.listeners.remove(listener);
    }

    /**
     * Returns the phone's display name for the number, or the normalized number when the phone
     * has no contact for it.
     */
    public String getContactName(String username)
    {
        Contact contact = store.findContactByNumber(username);
        return (contact != null) ? contact.getDisplayName() : store.normalizePhoneNumber(username);
    }

    public synchronized void reset()
    {
        // currentUser and the listeners are kept, so reload or sync still have a user to query
        // after a reset.
        this.connected = false;
        this.contactsByNumber = new HashMap<>();
    }

    /**
     * Queries the phone store afresh on each call and returns every phone contact, not only the
     * preferred ones that getContacts returns.
     */
    public ArrayList<Contact> getCurrentContacts()
    {
        Map<String, Contact> numberMap = store.getPhoneContacts(currentUser);
        ArrayList<Contact> current = new ArrayList<>();
        current.addAll(numberMap.values());

        return current;
    }

    public boolean hasLocalContact(String usernameOrPhoneNumber)
    {
        return (store.findContactByNumber(usernameOrPhoneNumber) != null);
    }

    public Long getContactId(String number)
    {
        return store.lookupContactId(number);
    }

    /**
     * Passes the caller's Context to the store rather than the one kept in the field.
     */
    public boolean updateContact(Context context, Long id, String name, String number, byte[] photo)
    {
        return store.updateContact(context, id, name, number, photo);
    }

    /**
     * The store's result is returned unchanged as the new contact's id.
     */
    public Long addContact(Context context, String name, String number, byte[] photo)
    {
        return store.createContact(context, name, number, photo);
    }

    public boolean removeContact(Context context, String contactId)
    {
        return store.deleteContact(context, contactId);
    }

    /**
     * Removes only the photo, through removePhoto; the contact itself stays.
     */
    public boolean removeContactPhoto(Context context, Long id)
    {
        return store.removePhoto(context, id);
    }
}
