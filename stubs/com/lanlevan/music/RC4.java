package com.lanlevan.music;

/**
 * Stand-in for the app's RC4 helper. It passes its input through unchanged: by the owner's rule
 * the strings and resources that the app hides with it are not decoded here.
 */
public class RC4 {

    public static byte[] rc4(byte[] data, String key) {
        return data;
    }

    public static String decry_RC4(String data, String key) {
        return data;
    }
}
