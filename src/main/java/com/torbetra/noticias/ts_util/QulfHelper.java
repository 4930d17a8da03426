/*
 * Reversibly scrambles strings. encode XORs the text bytes with a repeating key and then
 * Base64-encodes the result with the URL-safe alphabet. decode reverses both steps with the same
 * key. Both directions use the platform default charset, so they match on the same device.
 */
package com.torbetra.noticias.ts_util;

import android.util.Base64;

public class QulfHelper {
    public static String encode(String plainStr,String hatetStr){
        byte plainBytes[] = plainStr.getBytes();
        byte hatetBytes[]  = hatetStr.getBytes();
        return base64Encode(xorWithKey(plainBytes,hatetBytes));
    }
    public static String decode(String codedStr,String hatetStr){
        byte codedText[] = base64Decode(codedStr);
        byte hatetBytes[]  = hatetStr.getBytes();
        String unCodedStr = new String(xorWithKey(codedText,hatetBytes));
        return unCodedStr;
    }
    // repeating-key XOR
    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ key[i%key.length]);
        }
        return out;
    }

    private static byte[] base64Decode(String s) {

        return Base64.decode(s,Base64.URL_SAFE);
    }

    /**
     * The NO_WRAP flag is not set, so Android's encoder may add line breaks; base64Decode accepts
     * them.
     */
    private static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes,Base64.URL_SAFE);
    }
}
