/*
 * One static helper for finally blocks that close several streams at once.
 */
package com.jalrivik.dctrail.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

    /**
     * Closes each non-null stream and ignores the errors.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            // Each close has its own try, so one failing stream does not stop the others from
            // closing.
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
