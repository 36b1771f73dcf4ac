package com.vellevo.ggmobile.utils;

import android.util.Log;
import android.widget.ImageButton;

/**
 * Utilities for working more easily on buttons.
 */
public class ButtonUtils {

  private static String LOG_TAG = "ButtonUtils";

  /**
   * Enable or disable an image button. Its opacity will be used to signal its state.
   *
   * @param button The imageButton to enable or disable.
   * @param enabled True if it should be enabled, false if disabled.
   */
  public static void enableImageButtonWithAlpha(final ImageButton button, final boolean enabled) {
    if (button != null) {
      // Disabled buttons are drawn at half opacity, enabled ones at full.
      button.setAlpha(enabled ? 1f : 0.5f);
      button.setEnabled(enabled);
    } else
      Log.e(LOG_TAG, "Aborting attempt to change state of a null button.", new NullPointerException());
  }

}
