/*
 * Holds four permission flags, set only by the constructor, with one getter for each.
 */
package unnamed;

public class PermissionState
{
    private final String tag = this.getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private boolean hasContacts = false;
    private boolean hasAccount = false;
    private boolean hasPhone = false;
    private boolean hasNetwork = false;

    public PermissionState(boolean hasContacts, boolean hasAccount, boolean hasPhone, boolean hasNetwork)
    {
        this.hasContacts = hasContacts;
        this.hasAccount = hasAccount;
        this.hasPhone = hasPhone;
        this.hasNetwork = hasNetwork;
    }

    public boolean getHasContacts()
    {
        return hasContacts;
    }

    public boolean getHasAccount()
    {
        return hasAccount;
    }

    public boolean getHasPhone()
    {
        return hasPhone;
    }

    public boolean getHasNetwork()
    {
        return hasNetwork;
    }

    /**
     * True only when all four flags are true. A single false flag, such as no network, makes it
     * false.
     */
    public boolean areAllGranted()
    {
        return (hasContacts && hasAccount && hasPhone && hasNetwork);
    }
}
