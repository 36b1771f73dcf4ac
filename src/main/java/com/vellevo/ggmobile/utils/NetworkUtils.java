package com.vellevo.ggmobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

  public static final String POST_METHOD = "POST";
  /**
   * Milliseconds, used as both the connect and the read timeout by Downloader.
   */
  public static final int CONNECTION_TIMEOUT = 20000;
  public static final int SOCKET_TIMEOUT = 20000;

  private NetworkUtils() {
  }

  /**
   * Indicates whether the device is connected through its mobile
   * (cellular, not WiFi) connection.
   * @return Whether the device has a mobile connection.
   */
  public static boolean hasMobileConnection(final Context c) {
    final NetworkInfo mobileInfo = getNetworkInfo(c, ConnectivityManager.TYPE_MOBILE);
    // False when no info is found for the mobile type.
    return (When.notNull(mobileInfo) && mobileInfo != null && mobileInfo.isConnected());
  }
  
  /**
   * Indicates whether the device is connected through a WiFi connection.
   * @return Whether the device has a WiFi connection.
   */
  public static boolean hasWifiConnection(final Context c) {
    final NetworkInfo wifiInfo = getNetworkInfo(c, ConnectivityManager.TYPE_WIFI);
    // False when no info is found for the WiFi type.
    return ((When.notNull(wifiInfo)) ? (wifiInfo != null && wifiInfo.isConnected()) : false);
  }

  /**
   * Obtains the current connectivity information using the ConnectivityManager.
   * @param type A network type, as in ConnectivityManager.
   * @return A NetworkInfo instance, or null.
   */
  public static NetworkInfo getNetworkInfo(final Context c, final int type) {
    NetworkInfo info = null;
    // Null context or application context gives null rather than throwing.
    if (When.notNull(c) && When.notNull(c.getApplicationContext())) {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      info = connectivityManager.getNetworkInfo(type);
    }
    return info;
  }

  /**
   * Checks if there is either a mobile or a WiFi connection.
   * @return Existence of any network connection.
   */
  public static boolean hasNetworkConnection(final Context c) {
    // WiFi is checked first; a connection on either counts.
    return (hasWifiConnection(c) || hasMobileConnection(c));
  }

}
