package unnamed;

/**
 * Told about the post-quantum key exchange of a one-to-one chat.
 */
public interface EncryptionListener
{
    /**
     * The key exchange finished; secure texts can be sent.
     */
    void onSendComplete();

    /**
     * A key exchange was started and is not finished yet.
     */
    void onSessionEstablishing();
}
