/*
 * Stores byte arrays under a file name, either saving whole or appending.
 */
package unnamed;

public abstract interface BinaryStore
{
    public abstract void saveBytes(byte[] data, String filename);

    public abstract void appendBytes(byte[] data, String filename);
}
