/*
 * Copies Android assets into temporary files in the app's cache directory so other code can open
 * them by absolute path. cacheAsset looks the name up among the root asset entries, streams the
 * asset into a new temp file and records the file in a map, which getCachedPath reads. The
 * constructor must inject the Context first, because cacheAsset uses it.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;

public class AssetFileCache
{

  Context context;

  private final Logger logger = new AndroidLogger();
  private final String tag    = this.getClass().getSimpleName();

  /**
   * Maps an asset name to its copied temp file. An entry is added only after a full copy, and a
   * later call copies again if the file has since been deleted from disk.
   */
  private final HashMap<String, File> cachedFiles;

  public AssetFileCache()
  {
    ComponentHolder.INSTANCE.getComponent().inject(this);
    this.cachedFiles = new HashMap<>();
  }

  public void cacheAsset(String filename) {
    if (!cachedFiles.containsKey(filename) || !cachedFiles.get(filename).exists())
    {
      ReadableByteChannel readableByteChannel = null;
      FileChannel fileChannel = null;
      FileOutputStream fileOutputStream = null;
      try
      {
        // The filename becomes the temp-file prefix, so it must be at least three characters long.
        // The file is created before the asset is known to exist, and it is deleted again below
        // when the asset is not found.
        File file = File.createTempFile(filename, null, context.getCacheDir());
        AssetManager manager = context.getAssets();

        boolean didFindFile = false;
        // list("") returns only the root entries of the assets folder, so a name with a directory
        // part never matches and is never cached.
        for (String entry : manager.list(""))
        {
          if (entry.equals(filename))
          {
            didFindFile = true;
            break;
          }
        }
        if (didFindFile)
        {
          InputStream inputStream = manager.open(filename);
          readableByteChannel = Channels.newChannel(inputStream);
          fileOutputStream = new FileOutputStream(file);
          fileChannel = fileOutputStream.getChannel();
          long position = 0;
          long transferred;
          // transferFrom may copy less than requested, so the loop moves the write position
          // forward by each chunk. It stops when a call moves zero bytes at the end of the stream.
          while ((transferred = fileChannel.transferFrom(readableByteChannel, position, Long.MAX_VALUE)) > 0)
          {
            position += transferred;
          }

          cachedFiles.put(filename, file);
        }
        else
        {
          file.delete();
        }
      }
      catch (IOException e)
      {
      }
      finally
      {
        try
        {
          if (readableByteChannel != null)
          {
            readableByteChannel.close();
          }
          if (fileChannel != null)
          {
            fileChannel.close();
          }
          if (fileOutputStream != null)
          {
            fileOutputStream.close();
          }
        }
        catch (IOException e)
        {

        }
      }
    }
  }

  /**
   * Throws FileNotFoundException for a name that was never cached successfully. It does not check
   * that the file is still on disk.
   */
  public String getCachedPath(String filename) throws FileNotFoundException {
    if (cachedFiles.get(filename) == null)
    {
      throw new FileNotFoundException();
    }
    return cachedFiles.get(filename).getAbsolutePath();
  }

}
