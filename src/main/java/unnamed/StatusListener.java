package unnamed;

// Represents a means of delivering asynchronous status updates to clients
public abstract interface StatusListener
{
        public abstract boolean isLoaded();
        public abstract void onStatusChanged();
}
