/*
 * Holds one shared instance whose getIMEI reads a SIM slot's IMEI through TelephonyManager and
 * turns any exception, such as a refused permission, into null.
 */
package com.lenovo.lsf.account.sdac;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceDataImpl {
	private static final DeviceDataImpl INSTANCE = new DeviceDataImpl();

	public static DeviceDataImpl getInstance() {
		return INSTANCE;
	}

	/** The IMEI of the given SIM slot, or null when there is none or it may not be read. */
	public String getIMEI(Context context, int slot) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getImei(slot);
		} catch (Exception e) {
			return null;
		}
	}
}
