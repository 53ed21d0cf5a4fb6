// Stand-in for Google Maps' OnMapReadyCallback (see GoogleMap.java).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
