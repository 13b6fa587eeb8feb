/*
 * Maps a small integer index to a colour resource id, and supplies one fixed scrim colour
 * resource. Indexes 0 through 13 each have an entry, and several share a colour. Any other index,
 * including a negative one, falls back to blue.
 */
package com.mivetor.anchor.views.sqrActivities.createaccount.fragments;

import com.mivetor.anchor.R;

public abstract class ColorPalette {
  public static int colorForIndex(int index) {
    switch (index) {
      case 0:
        return R.color.yellow_0;
      case 1:
        return R.color.blue_0;
      case 2:
        return R.color.green_0;
      case 3:
        return R.color.purple_0;
      case 4:
        return R.color.purple_0;
      case 5:
        return R.color.orange_0;
      case 6:
        return R.color.violet_0;
      case 7:
        return R.color.yellow_0;
      case 8:
        return R.color.blue_0;
      case 9:
        return R.color.green_0;
      case 10:
        return R.color.green_0;
      case 11:
        return R.color.red_0;
      case 12:
        return R.color.red_0;
      case 13:
        return R.color.purple_0;
      // Example: indexes 3 and 4 both give purple_0, while 14 or -1 lands here and gives blue_0.
      default:
        return R.color.blue_0;
    }
  }

  /**
   * Returns black_30op for every argument.
   */
  public static int getScrimColor(int colorRes) {
    return R.color.black_30op;
  }
}
