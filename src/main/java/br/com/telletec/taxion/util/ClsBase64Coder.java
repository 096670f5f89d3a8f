/*
 * Encodes bytes to Base64 as a char array, on one line with no trailing newline.
 */
package br.com.telletec.taxion.util;

import android.util.Base64;

/**
 * Standard Base64 (no line breaks), handed on to the platform's android.util.Base64.
 */
public class ClsBase64Coder {

    public static char[] encode(byte[] in) {
        return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
    }
}
