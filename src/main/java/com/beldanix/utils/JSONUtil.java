/*
 * Parses JSON text into an instance of a given class with one shared Jackson mapper, returning
 * null on any failure.
 */
package com.beldanix.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	// JSON 文本转为对象；文本为空或与类型不符时返回 null
	public static Object JSONToObj(String jsonStr, Class<?> cls) {
		try {
			return MAPPER.readValue(jsonStr, cls);
		} catch (Exception e) {
			// The failure is written to the log only while debug logging is on.
			LogUtils.e("JSONUtil", "JSONToObj " + cls.getSimpleName() + "：" + e.getMessage());
			return null;
		}
	}
}
