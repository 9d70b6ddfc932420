package com.drabevia.bedtimenow;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (force-lock policy, res/xml/device_admin.xml). While it is active,
 * LockScreenActivity can call lockNow.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
