package unnamed;

/**
 * A person from the phone's address book, keyed by phone number. Two contacts are equal when
 * their numbers are equal, so the list adapters can find a contact again after a reload even
 * though the reload created new objects.
 */
public class Contact
{
    /**
     * Keys for contact values passed in Intents and Bundles; toString() is the key.
     */
    public enum ContactField
    {
        NAME,
        NUMBER,
        IMAGE_URI
    }

    /**
     * Presence of the contact as last reported by the messaging server.
     */
    public enum PresenceStatus
    {
        ONLINE,
        OFFLINE
    }

    private String displayName;
    private final String number;
    /** A content: URI of the address book photo, or empty when the contact has none. */
    private String photoUri = "";
    private boolean inRoster = false;
    private boolean unknown = false;
    private PresenceStatus status = PresenceStatus.OFFLINE;

    public Contact(String displayName, String number)
    {
        this.displayName = displayName;
        this.number = number;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getNumber()
    {
        return number;
    }

    public String getPhotoUri()
    {
        return photoUri;
    }

    /**
     * A null URI is stored as empty, the value the adapters read as "no photo".
     */
    public void setPhotoUri(String photoUri)
    {
        this.photoUri = (photoUri != null) ? photoUri : "";
    }

    /**
     * True when the number is in the user's messaging roster, i.e. the contact uses the app.
     */
    public boolean isInRoster()
    {
        return inRoster;
    }

    public void setInRoster(boolean inRoster)
    {
        this.inRoster = inRoster;
    }

    public void setStatus(PresenceStatus status)
    {
        this.status = status;
    }

    /**
     * True for a placeholder made for a number that is not among the stored contacts.
     */
    public boolean isUnknown()
    {
        return unknown;
    }

    public void setUnknown(boolean unknown)
    {
        this.unknown = unknown;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;

        Contact other = (Contact) o;
        return (number != null) ? number.equals(other.number) : other.number == null;
    }

    @Override
    public int hashCode()
    {
        return (number != null) ? number.hashCode() : 0;
    }

    /**
     * The display name, or the number when there is no name. The fast scroller shows the first
     * character of this text.
     */
    @Override
    public String toString()
    {
        return (displayName != null && !displayName.isEmpty()) ? displayName : String.valueOf(number);
    }
}
