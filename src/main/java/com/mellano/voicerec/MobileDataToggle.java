package com.mellano.voicerec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The phone's mobile data switch, which a voice text message (MMS) needs while WiFi is turned
 * off. Systems before Android 8 keep the switch on ConnectivityManager (getMobileDataEnabled /
 * setMobileDataEnabled, hidden, so reached by reflection); later ones on TelephonyManager, where
 * changing it needs a permission ordinary apps may lack.
 */
public class MobileDataToggle
{
	private static final String TAG = "MobileDataToggle";

	/**
	 * True when mobile data is switched on. When the switch can't be read, an active mobile
	 * connection counts as on.
	 */
	public boolean isEnabled(Context context)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 26)
			{
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				return telephony.isDataEnabled();
			}

			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method getter = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
			getter.setAccessible(true);
			return (Boolean) getter.invoke(connectivity);
		}
		catch (Exception exc)
		{
			Log.d(TAG, "mobile data switch not readable: " + exc);
		}

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
	}

	/**
	 * Switches mobile data on or off; false when the system refused the change.
	 */
	public boolean setEnabled(Context context, boolean enabled)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 26)
			{
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				telephony.setDataEnabled(enabled);
				return true;
			}

			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method setter = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			setter.setAccessible(true);
			setter.invoke(connectivity, enabled);
			return true;
		}
		catch (Exception exc)
		{
			Log.d(TAG, "mobile data switch refused: " + exc);
			return false;
		}
	}
}
