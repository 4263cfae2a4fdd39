/*
 * Loads mqtt.properties from the classpath once during class initialization and serves lookups
 * from it; absent keys give null.
 */
package com.taldelor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取配置文件 mqtt.properties
 */
public class PropertyUtil {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream("mqtt.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Any read failure then fails every use of this class.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
