package cn.org.bjca.signet.helper.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** JSON keys are the bean field names. */
public class JSONUtils {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	public static String Object2JSON(Object o) {
		return GSON.toJson(o);
	}

	/** Null for null, empty or malformed input. */
	public static <T> T JSON2Object(String json, Class<T> cls) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		try {
			return GSON.fromJson(json, cls);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
