/*
 * Resolves the base server URL for a service id and caches results in the "ldsCache"
 * SharedPreferences. queryServerUrl first reconciles the stored lookup-server address ("lds") with
 * an override read from another package's file, and clears the whole cache whenever that address
 * changes. It then returns a cached URL that is still within its TTL. Otherwise it queries the
 * lookup server up to three times, parses Address and TTL from the XML reply, and stores them with
 * a timestamp in seconds. mErrorCode keeps the last HTTP status for getLastError, and a built-in
 * default URL is used when every attempt fails.
 */
package com.lenovo.lsf.payment.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewPsServerInfo {

	/**
	 * Static and shared by all callers; it holds the status of the most recent lookup attempt as
	 * text, or null before any attempt.
	 */
	private static String mErrorCode = null;

	// 默认lds地址
	private static String defLds = "https://lds.payment.example/";

	/**
	 * A single request object shared by every lookup.
	 */
	private static PsPushHttpRequest mRequest = new PsPushHttpRequest(false);

	/**
	 * Maps "pay" to "rpay001"; any other id passes through unchanged and becomes the prefix of its
	 * cache keys.
	 */
	private static String getSid(String sid) {
		if ("pay".equals(sid)) {
			return "rpay001";
		}

		return sid;
	}

	// regin服务器宕机时使用的默认地址
	private static String getDefalutUrl(String sid) {
		// Only "rpay001" has a fallback; every other id gets null.
		String url = null;
		if ("rpay001".equals(sid)) {
			url = "https://pay.payment.example/";
		}
		return url;
	}

	public static String queryServerUrl(Context context, String sid) {
		String RemoteLds = getChangeServerAddress(context);
		String LocalLds = getValue(context, "lds");
		// No stored lookup-server address, as on first run, leads to a wiped cache with the
		// default address stored.
		if (LocalLds == null) {
			LocalLds = defLds;
			delAllValues(context);
			setValue(context, "lds", LocalLds);
		}
		if (RemoteLds != null) {
			// Cached URLs were resolved through the previous lookup server, so a changed override
			// discards them all before storing the new address.
			if (!RemoteLds.equals(LocalLds)) {
				delAllValues(context);
				setValue(context, "lds", RemoteLds);
			}
		}
		String serviceid = getSid(sid);
		// Keys are the service id plus a suffix; for example, "pay" reads "rpay001url",
		// "rpay001time" and "rpay001ttl".
		String oldUrl = getValue(context, serviceid + "url");
		String soldtime = getValue(context, serviceid + "time");
		String soldttl = getValue(context, serviceid + "ttl");
		String url = getOldUrl(context, serviceid, oldUrl, soldtime, soldttl);
		if (null == url) {
			String didt = "unknown";
			String did = "unknown";
			try {
				didt = PsDeviceInfo.getDeviceidType(context);
				did = PsDeviceInfo.getDeviceId(context);
			} catch (Exception e) {
				// If getDeviceId throws after getDeviceidType succeeded, both values still end up
				// as "unknown".
				didt = "unknown";
			}
			String ldsServer = getValue(context, "lds");
			url = ldsServer;
			// For example, "<lds>addr/1.0/query?sid=rpay001&didt=<type>&did=<id>". The double 1.0
			// prints as "1.0", and the device values are not URL-encoded.
			url = url + "addr/" + 1.0 + "/query?" + "sid=" + serviceid
					+ "&didt=" + didt + "&did=" + did;
			// Makes at most three attempts and sleeps 1000 ms and then 2000 ms between them, so
			// this blocks the calling thread for at least 3 s when every attempt fails.
			for (int i = 0; i < 3; i++) {
				PsPushHttpReturn ret = mRequest.executeHttpGet(context,
						url);
				mErrorCode = String.valueOf(ret.code);
				if (ret.code == 200) {
					// A 200 reply is returned as parsed even when parsing yields null, so the
					// default fallback below is reached only after three non-200 replies.
					return parseServerUrl(context, ret.reader, serviceid);
				}
				if (i == 2) {
					break;
				}
				long sleepInterval = 1000 * (i + 1); // 递增休眠
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					// An interrupt only shortens the wait; the loop continues.
					;
				}
			}

			// regin服务器宕机时，使用本地默认地址
			url = getDefalutUrl(serviceid);
		}
		return url;
	}

	private static String parseServerUrl(Context context, Reader reader,
			String sid) {
		// If the XML repeats an element, the last Address or TTL wins; tag names match ignoring
		// case.
		String url = null;
		String ttl = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xp = factory.newPullParser();
			xp.setInput(reader);
			int eventType = xp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xp.getName().equalsIgnoreCase("Address")) {
						url = xp.nextText();
					} else if (xp.getName().equalsIgnoreCase("TTL")) {
						ttl = xp.nextText();
					}
				}
				eventType = xp.next();
			}
			// The cache is written only when both values are present, so a URL is never stored
			// without its TTL. The time is stored in seconds.
			if ((null != url) && (null != ttl)) {
				Time time = new Time();
				time.setToNow();
				setValue(context, sid + "url", url);
				setValue(context, sid + "ttl", ttl);
				setValue(context, sid + "time",
						String.valueOf(time.toMillis(false) / 1000));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 如果LDS的url查询或解析失败，就找本地保存的url，没有就返回null
		if (url == null) {
			// Falls back to the stored URL even if it has expired, or to null when none was
			// stored.
			url = getValue(context, sid + "url");
		}
		return url;
	}

	public static String getLastError() {
		return mErrorCode;
	}

	/**
	 * Returns the first line of files/lds.cfg in that package's data directory, but only when the
	 * package's signature matches this app. A missing package, a missing file or an empty file
	 * gives null; an empty first line gives "".
	 */
	private static String getChangeServerAddress(Context context) {
		String filepath = null;
		BufferedReader reader = null;
		try {
			PackageManager pm = context.getPackageManager();
			// 只认与本应用签名相同的改地址应用
			if (pm.checkSignatures(context.getPackageName(), "com.lenovo.pay.ChangeServerAddress")
					!= PackageManager.SIGNATURE_MATCH) {
				return null;
			}
			ApplicationInfo mAppInfo = pm.getApplicationInfo(
					"com.lenovo.pay.ChangeServerAddress",
					PackageManager.GET_META_DATA);
			filepath = mAppInfo.dataDir + "/files/lds.cfg";
		} catch (Exception e) {
			return null;
		}

		File f = new File(filepath);
		try {
			if (f.exists()) {
				String adress;
				reader = new BufferedReader(new FileReader(f));
				if (null != (adress = reader.readLine())) {
					return adress;
				}
			}
		} catch (Exception e3) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
		}

		return null;
	}

	/**
	 * Returns null both for an absent key and on error, so callers cannot tell the two apart.
	 */
	public static String getValue(Context context, String sid) {
		String s = null;
		try {
			SharedPreferences sp = context.getSharedPreferences("ldsCache",
					Context.MODE_PRIVATE);
			if (sp.contains(sid)) {
				s = sp.getString(sid, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static boolean setValue(Context context, String serviceid,
			String value) {
		boolean ok = false;
		try {
			SharedPreferences sp = context.getSharedPreferences("ldsCache",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(serviceid, value);
			// commit writes synchronously and reports whether the write succeeded.
			ok = editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Removes every key, including "lds"; callers that need the address write it back afterwards.
	 */
	private static boolean delAllValues(Context context) {
		boolean ok = false;
		Map all = null;
		try {
			SharedPreferences sp = context.getSharedPreferences("ldsCache",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			all = sp.getAll();
			if ((all == null) || (all.isEmpty())) {
				ok = true;
			} else {
				Iterator it = all.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String key = entry.getKey().toString();
					editor.remove(key);
				}
				ok = editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * The cached URL stays valid while now < time + ttl - 60. For example, time=1000 and ttl=3600
	 * stay valid until second 4540. A missing or non-numeric time or ttl throws inside the try,
	 * and the method returns null.
	 */
	public static String getOldUrl(Context context, String serviceid,
			String oldUrl, String soldtime, String soldttl) {
		String url = null;
		try {
			if ((null != oldUrl) && (!"".equals(oldUrl))) {
				long ttltime = Long.valueOf(soldtime).longValue()
						+ Long.valueOf(soldttl).longValue();
				ttltime -= 60;
				Time newtime = new Time();
				newtime.setToNow();
				long curtime = newtime.toMillis(false) / 1000;
				if (curtime < ttltime) {
					url = oldUrl;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
}
