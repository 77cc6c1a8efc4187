/*
 * Builds the device-specific sync folder prefix from the secure ANDROID_ID, which is read once and
 * cached.
 */
package com.weldabex.ttssetup.artstates;

import android.annotation.SuppressLint;
import android.provider.Settings;

import com.weldabex.ttssetup.AndyUtil;

public class SyncSupport {
  static public final String EXT_SYNC_PATH = ".sExt/";
  /**
   * Evaluated at class load through getDeviceId; myDevId has no initializer, so the value cached
   * then is not reset.
   */
  static public final String DEV_EXT_SYNC_PATH = EXT_SYNC_PATH + getDeviceId();

  static private String myDevId;
	@SuppressLint("HardwareIds")
	static public String getDeviceId() {
    if (myDevId == null) {
	    myDevId = Settings.Secure.getString(AndyUtil.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    return myDevId;
	}

}
