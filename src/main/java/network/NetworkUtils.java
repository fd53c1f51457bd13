/*
 * Static network-state helpers that depend on values cached by init: the application context, the
 * ACCESS_NETWORK_STATE permission status and the ConnectivityManager. init must run before
 * getNetworkType or isConnected. It returns null when no ConnectivityManager is available. A null
 * context returns the instance without caching anything. While no permission status has been
 * recorded, permissionStatus stays -1, which never equals PERMISSION_GRANTED, so both queries
 * report no network.
 */
package network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkUtils {
	private static NetworkUtils instance = new NetworkUtils();
	private static Context appContext = null;

	private static ConnectivityManager connectivityManager = null;

	/**
	 * -1 marks a status not yet checked, and it is treated the same as a denied permission.
	 */
	private static int permissionStatus = -1;

	public static NetworkUtils init(Context context) {
		NetworkUtils.appContext = context;

		if (NetworkUtils.appContext != null) {
			PackageManager pm = context.getPackageManager();
			permissionStatus = pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, NetworkUtils.appContext.getPackageName());

			connectivityManager = (ConnectivityManager) NetworkUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				// The context and permission status are already stored at this point, even though
				// null is returned.
				return null;
			}
		}
		return instance;
	}

	/**
	 * Returns 1 for Wi-Fi, 2 for 2G mobile, 3 for 3G mobile, -1 otherwise.
	 */
	public static int getNetworkType() {
		NetworkInfo info = null;
		// Remains -1 without the permission, with no active network, or for network types not
		// mapped below.
		int netType = -1;

		if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
			info = connectivityManager.getActiveNetworkInfo();
		} else {
			// The missing-permission warning is logged only when logging is enabled, and the
			// result is then -1.
			if (LogConfig.loggingEnabled) {
				Log.w(NetworkUtils.class.getName(), "Application does not have ACCESS_NETWORK_STATE Permission");
			}
		}

		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = 1;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				int subType = info.getSubtype();
				// There is no default branch, so a mobile subtype outside these lists, such as
				// LTE, leaves the result at -1.
				switch (subType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
						netType = 2;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
						netType = 3;
						break;
				}
			}
		}
		return netType;
	}

	/**
	 * Without the permission this returns false, as getNetworkType returns -1.
	 */
	public static boolean isConnected() {
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		// Looks up a fresh ConnectivityManager from the cached context rather than using the one
		// cached by init.
		ConnectivityManager connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts a network that is still connecting as connected.
		return connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
