/*
 * Loads fileCenter.properties from the classpath once, when the class initialises, and serves its
 * keys with JVM system properties taking precedence. If the file is absent the set stays empty,
 * and a read failure fails class initialisation.
 */
package com.alnerex.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    public static final String SETTINGS = "fileCenter.properties";

    private static final Properties properties = new Properties();

    static {
        InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(SETTINGS);
        try {
            if (in != null) {
                properties.load(in);
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + SETTINGS, e);
        }
    }

    public static String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        // A blank or absent value gives the default, and other text is trimmed and parsed, so
        // "yes" gives false and " TRUE " gives true.
        return value == null || value.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
