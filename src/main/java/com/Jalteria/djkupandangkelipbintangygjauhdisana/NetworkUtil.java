/*
 * Finds the process's Application by reflection and asks its ConnectivityManager for the active
 * network. A missing application, manager or network counts as offline.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: the running application's is used.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	/** The application of this process, as Android's ActivityThread knows it. */
	static Application getApplication() {
		try {
			// ActivityThread is a hidden framework class, so its static currentApplication is
			// reached by reflection with a null receiver. Any reflective failure yields null,
			// which isAvailable reads as no network.
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** True when the device has a connected network. */
	public static boolean isAvailable() {
		Application app = getApplication();
		if (app == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
