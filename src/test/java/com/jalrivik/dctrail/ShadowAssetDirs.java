package com.jalrivik.dctrail;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric lists an asset folder with every file below it ("html/ticket/a.html"); a device
 * lists only the names directly in it ("ticket"). This gives the device's answer.
 */
@Implements(value = AssetManager.class, minSdk = 35, isInAndroidSdk = false)
public class ShadowAssetDirs extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) return null;
        Set<String> names = new LinkedHashSet<>();
        for (String name : all) {
            int slash = name.indexOf('/');
            names.add(slash < 0 ? name : name.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }
}
