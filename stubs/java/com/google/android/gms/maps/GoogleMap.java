// Stand-in for Google Maps' GoogleMap. Not a renderer: it keeps the markers, polylines, camera and
// listeners the app sets, so a test playing the map's user can click markers or the map. Camera
// changes run synchronously on the calling thread: move-started, new position, callback, idle.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps in memory the markers, polylines, camera and listeners the app sets, so tests can act as
 * the map's user. Camera changes, clicks and info windows all finish before the call returns,
 * through changeCamera and MarkerHost.
 */
public class GoogleMap {
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Marker.Host host = new MarkerHost();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * Finishes the move and calls onFinish before returning, while Google Maps animates and calls
     * back later.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * durationMs is ignored here, while Google Maps animates over that many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        if (callback != null) callback.onFinish();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public void clear() {
        hideInfoWindow();
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        polylines.clear();
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    // ---- accessors for a run or test playing the map's user ----

    /** Live markers (not removed), in adding order. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }
    public CameraPosition getCameraPosition() { return camera; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    /** The View the adapter gave for the info window now shown (null if none is shown or no adapter). */
    public View getShownInfoWindow() { return infoWindowView; }

    /** The user taps a marker; a removed or invisible marker can't be tapped (ignored). */
    public void click(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return;
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        // Opens only the info window. Google Maps' default on an unconsumed click also centres the
        // camera on the marker.
        if (!consumed) marker.showInfoWindow();
    }

    /** The user taps the map outside markers: closes any info window, then calls the map-click listener. */
    public void click(LatLng latLng) {
        hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private class MarkerHost implements Marker.Host {
        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) return;
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                // If both adapter methods return null, the shown view stays null. Google Maps
                // instead falls back to its default window with the title and snippet.
                if (view == null) view = infoWindowAdapter.getInfoContents(marker);
            }
            infoWindowMarker = marker;
            infoWindowView = view;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) GoogleMap.this.hideInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            markers.remove(marker);
        }
    }
}
