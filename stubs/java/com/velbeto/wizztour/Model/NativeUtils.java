package com.velbeto.wizztour.Model;

/**
 * Stand-in for the app's native library, which can't be built or loaded here. It hands out the
 * server's base address and API key from the Java system properties wizztour.url and
 * wizztour.apiKey, so every run points at this machine.
 */
public final class NativeUtils {

    public static String getWebsiteURL() {
        return System.getProperty("wizztour.url", "http://127.0.0.1:8080");
    }

    public static String getApiKey() {
        return System.getProperty("wizztour.apiKey", "");
    }
}
