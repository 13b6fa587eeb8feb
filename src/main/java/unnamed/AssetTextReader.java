/*
 * Reads text files bundled under the assets/ path through the class loader, decodes them as UTF-8
 * and returns the whole content as one string.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetTextReader
{

  private final String tag    = this.getClass().getSimpleName();
  private final Logger logger = new AndroidLogger();

  /**
   * Does the same as readAssetText, with the terms dialog HTML file name fixed.
   */
  public String readTermsHtml()
  {
    StringBuilder stringBuilder = new StringBuilder("");
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new InputStreamReader(this.getClass().getClassLoader()
                                                            .getResourceAsStream("assets/terms_dialog.html"), "UTF-8"));
      String textLine;
      while ((textLine = reader.readLine()) != null)
      {
        // readLine strips each line ending, so every line, the last one included, gets a single
        // \n. An empty file yields an empty string.
        stringBuilder.append(textLine).append("\n");
      }
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        if (reader != null)
        {
          reader.close();
        }
      }
      catch (IOException e)
      {
      }
    }
    // If reading fails partway, the lines read so far are returned.
    return stringBuilder.toString();
  }

  public String readAssetText(String fileName)
  {
    StringBuilder stringBuilder = new StringBuilder("");
    BufferedReader reader = null;
    try
    {
      // fileName is relative to the assets/ directory on the class path, so "a.txt" resolves to
      // "assets/a.txt".
      reader = new BufferedReader(new InputStreamReader(this.getClass().getClassLoader()
                                                            .getResourceAsStream("assets/" + fileName), "UTF-8"));
      String textLine;
      while ((textLine = reader.readLine()) != null)
      {
        stringBuilder.append(textLine).append("\n");
      }
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        if (reader != null)
        {
          reader.close();
        }
      }
      catch (IOException e)
      {
      }
    }
    return stringBuilder.toString();
  }

}
