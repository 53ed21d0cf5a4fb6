/*
 * Two request paths share one helper that first applies for an access token and then fetches a bus
 * list as JSON. start posts a polling task on the main looper that runs a request on a new thread
 * every 5 s and reports each result to the listener on the main thread until stop.
 * requestStationBusInfo makes one such request on its own thread and hands the result to the
 * caller's Handler.
 */
package com.jalrivik.dctrail.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jalrivik.dctrail.model.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the bus API for the running buses of line 21, and asks it for the buses due at a station.
 */
public class RunningBusRequestor {
    /**
     * Milliseconds between polling ticks.
     */
    private static final int POLL_INTERVAL = 5000;
    private static final String TOKEN_URL = "https://bus.example:443/api/customer_api/v1/access_token/apply?develop_name=YOUR_DEVELOP_NAME&develop_key=YOUR_DEVELOP_KEY";
    private static final String BUSES_URL = "https://bus.example/api/customer_api/v1/line/buses?line_id=21&access_token=";
    private static final String STATION_BUSES_URL = "https://bus.example/api/customer_api/v1/station/buses?line_id=21&access_token=";

    public interface RunningBusRequestorListener {
        void onSuccess(List<Bus> list);

        void onFailed();
    }

    private final RunningBusRequestorListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isRunning;

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    final List<Bus> buses = requestBuses(BUSES_URL, "");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A result that arrives after stop is dropped, since a request already
                            // under way is not cancelled.
                            if (!isRunning) return;
                            if (buses != null) {
                                listener.onSuccess(buses);
                            } else {
                                listener.onFailed();
                            }
                        }
                    });
                }
            }.start();
            // The next tick is booked at once rather than when the request returns, so a request
            // slower than 5 s overlaps the next one.
            mainHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    public RunningBusRequestor(RunningBusRequestorListener listener) {
        this.listener = listener;
    }

    public void start() {
        // A second start while polling does nothing, so only one polling chain exists.
        if (isRunning) return;
        isRunning = true;
        mainHandler.post(pollRunnable);
    }

    public void stop() {
        isRunning = false;
        // Removes the pending tick. A request thread that has already started still runs to its
        // end.
        mainHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Sends message 1 with the buses due at the station, each with its eta in seconds, under
     * "list"; the list is empty when none is known.
     */
    public void requestStationBusInfo(final String stationId, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                List<Bus> buses = requestBuses(STATION_BUSES_URL, "&station_id=" + stationId);
                Message message = handler.obtainMessage(Constants.HANDLER_MSG_RECEIVE_RUNNING_BUSES_STATION);
                Bundle data = new Bundle();
                // The Bundle takes an ArrayList, so the result is copied into one, and a failed
                // request becomes an empty list rather than null.
                data.putParcelableArrayList("list", buses == null ? new ArrayList<Bus>() : new ArrayList<>(buses));
                message.setData(data);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Applies for a token, then asks for the buses; null when either call fails.
     */
    private List<Bus> requestBuses(String url, String query) {
        HttpRequestor httpRequestor = new HttpRequestor();
        // A new token is applied for on every request.
        String data = httpRequestor.doGet(TOKEN_URL);
        if (TextUtils.isEmpty(data)) return null;
        String token = JSON.parseObject(data).getString("accessToken");
        if (TextUtils.isEmpty(token)) return null;
        data = httpRequestor.doGet(url + token + query);
        if (data == null) return null;
        JSONArray buses = JSON.parseObject(data).getJSONArray("buses");
        // A reply without a "buses" array counts as failure. An empty array gives an empty list,
        // which the poller reports as success.
        return buses == null ? null : buses.toJavaList(Bus.class);
    }
}
