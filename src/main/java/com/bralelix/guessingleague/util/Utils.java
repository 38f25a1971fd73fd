/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text.
 */
package com.bralelix.guessingleague.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * Reads the raw resource with the given id as UTF-8 text.
     */
    public static String readTextFromAssets(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1, copying only the count actually read,
            // since the last chunk is usually partial.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding happens once all bytes are collected, so a multi-byte character split
            // across two chunks still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed in finally, whether reading succeeds or throws.
            in.close();
        }
    }
}
