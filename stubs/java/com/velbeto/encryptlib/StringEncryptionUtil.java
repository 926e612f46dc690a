package com.velbeto.encryptlib;

/**
 * Stand-in for the maker's string encryption library, which can't be had. It decodes nothing:
 * decrypt hands its input back, so the settings and the stand-in server hand out plain values.
 */
public final class StringEncryptionUtil {

    public static String decrypt(String value) {
        return value;
    }
}
