package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Activation and the latest version, asked of the licence server at the base URL of the system
 * property essex.server. The program counts as activated only after the server has answered
 * "valid" for the key in this run.
 */
public class EssexLicense {
    private static final String keyProp = "licenseKey";
    private static EssexLicense instance;
    private volatile boolean activated = false;

    public static synchronized EssexLicense getInstance()
    {
        if (instance == null) {
            instance = new EssexLicense();
        }
        return instance;
    }

    public boolean isActivated()
    {
        return activated;
    }

    /**
     * The key stored after a successful activation, else null.
     */
    public String getWorkingKey()
    {
        return EssexApp.settings.get(keyProp);
    }

    public boolean doActivation(String key)
    {
        try {
            if (isValid(key)) {
                EssexApp.settings.set(keyProp, key);
                activated = true;
                return true;
            }
        } catch (IOException e) {
            EssexApp.logger.error("The licence server can't be reached: " + EssexApp.getStackTrace(e));
        }
        return false;
    }

    /**
     * Asks the server about the stored key, if any, and sets the activated state from the answer.
     */
    public void checkValidate()
    {
        String key = getWorkingKey();
        if (key == null) {
            return;
        }
        try {
            activated = isValid(key);
        } catch (IOException e) {
            activated = false;
            EssexApp.logger.error("The licence server can't be reached: " + EssexApp.getStackTrace(e));
        }
    }

    public String getLatestVersion() throws IOException
    {
        String version = request("/version");
        return version.isEmpty() ? null : version;
    }

    private boolean isValid(String key) throws IOException
    {
        return "valid".equals(request("/activate?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)));
    }

    private String request(String path) throws IOException
    {
        URL url = new URL(System.getProperty("essex.server", "http://toolsite.example") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }
}
