/*
 * Callback for contact changes; isLoaded gates whether notifications get delivered.
 */
package unnamed;

public abstract interface ContactListener
{
    public abstract boolean isLoaded();
    public abstract void onContactsChanged();
}
