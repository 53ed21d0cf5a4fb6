package com.jalrivik.dctrail.utils;

public class GoogleStaticMapUrlSigner {

    /**
     * A Static Maps image centred on the station and marked with its stop number.
     */
    public static String generateStationMapUrl(String id, String lat, String lon, String key) {
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lon
                + "&zoom=16&size=640x320&markers=color:red%7Clabel:" + id + "%7C" + lat + "," + lon
                + "&key=" + key;
    }
}
