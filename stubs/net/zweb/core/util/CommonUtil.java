// Stand-in for the host framework's CommonUtil: the helpers the plug-in calls.
package net.zweb.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CommonUtil {

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static int toInt(String s) {
		return Integer.parseInt(s.trim());
	}

	/**
	 * A plain number of seconds: "5" gives 5.
	 */
	public static Long toSeconds(String s) {
		return Long.valueOf(s.trim());
	}

	/**
	 * A date from "yyyy-MM-dd HH:mm:ss".
	 */
	public static Date parse(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new map from key, value pairs.
	 */
	public static Map<String, Object> arrayToMap(Object... args) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			map.put(String.valueOf(args[i]), args[i + 1]);
		}
		return map;
	}
}
