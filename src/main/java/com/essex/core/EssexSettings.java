/*
 * Holds key/value settings in memory, loaded once from a properties file when built, and rewrites
 * the whole file after each set, so reads never touch the disk and every change is saved at once.
 */
package com.essex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings, kept in a properties file and written on every set.
 */
public class EssexSettings {
    private final File file;
    private final Properties properties = new Properties();

    public EssexSettings(File file)
    {
        this.file = file;
        // A missing file, or a directory at that path, leaves the settings empty; a load failure
        // is logged rather than thrown, so construction goes on either way.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                EssexApp.logger.error(EssexApp.getStackTrace(e));
            }
        }
    }

    public String get(String key)
    {
        return properties.getProperty(key);
    }

    public Boolean getBoolean(String key)
    {
        String value = get(key);
        // An absent key gives null, not false, so callers can tell "never set" from false; any
        // stored text other than "true", ignoring case, reads as false.
        return value == null ? null : Boolean.valueOf(value);
    }

    public synchronized void set(String key, Object value)
    {
        properties.setProperty(key, String.valueOf(value));
        // Creates missing parent folders first; the store then writes every property held, not
        // only the one just set.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            EssexApp.logger.error(EssexApp.getStackTrace(e));
        }
    }
}
