/*
 * Saves one map screenshot for each entry of a JSON array. For each entry, the map is cleared, the
 * camera is moved to the entry's lat/lng at zoom 15, and shotView is captured to a file. Work
 * starts when both the map is ready and data has been given, whichever comes last. Then a map from
 * id to file path goes to the listener.
 */
package com.jalrivik.dctrail.view.component;

import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalrivik.dctrail.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class MapShotUtils implements OnMapReadyCallback {

    private JSONArray dataList;

    // 需要截图的view
    private View shotView;

    // 缓存map引用
    private SupportMapFragment mapFragment;

    // 缓存map引用
    GoogleMap googleMap;

    MapShotListener listener;

    public MapShotUtils(View shotView, SupportMapFragment mapFragment) {
        this.shotView = shotView;
        this.mapFragment = mapFragment;
        // The map arrives later through onMapReady, so startShot before then only stores the data.
        mapFragment.getMapAsync(this);
    }

    /**
     * 开始截图
     *
     * @param dataList
     */
    public void startShot(JSONArray dataList) {
        this.dataList = dataList;
        shotMap();
    }

    private void shotStation(JSONObject jsonObject, String savePath) {
        // Clearing before each move keeps overlays from the previous capture out of the next
        // image.
        googleMap.clear();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(jsonObject.getFloatValue("lat"),
                                                                          jsonObject.getFloat("lng")), 15f));
        CommonUtil.getInstance().getScreenShot(shotView, savePath);
    }

    private void shotMap() {
        // Both the map and the data must be present; the second of onMapReady and startShot to run
        // starts the work.
        if (googleMap != null && dataList != null) {
            Map<Integer, String> locationMap = new HashMap<Integer, String>();

            // The raw cast means every array element must be a JSONObject, or the loop throws a
            // ClassCastException.
            for (JSONObject jsonObject : (Iterable<JSONObject>) (Iterable) dataList) {
                Integer id = jsonObject.getInteger("id");
                // For id 7 the file is "/storage/sdcard0/map_7.png".
                String savePath = "/storage/sdcard0/map_" + id + ".png";
                shotStation(jsonObject, savePath);
                // Entries with the same id write to the same path, and the later one stays in the
                // map.
                locationMap.put(id, savePath);
            }

            if (listener != null) {
                listener.onShotFinish(locationMap);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        shotMap();
    }

    public interface MapShotListener {
        public void onShotFinish(Map<Integer, String> locations);
    }
}
