/*
 * Reads an Android system property by calling the hidden android.os.SystemProperties.get through
 * reflection. Any failure, such as the class being absent off-device, is logged and yields
 * defaultValue.
 */
package org.cyveria.mirror.support.tool;

import android.util.Log;

import java.lang.reflect.Method;

public class MirrorSystemProperties {

    /**
     * 通过反射读取系统属性，失败时返回默认值
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, key, defaultValue);
        } catch (Exception e) {
            Log.d("wifi", "getSystemProperty exception: " + e.getMessage());
        }
        return defaultValue;
    }
}
