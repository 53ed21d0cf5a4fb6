/*
 * Holds one vehicle's reported position, next stop, status and timing values, and can be passed
 * between Android components inside a Parcel. Values go in through the setters and come out
 * through the getters. The Parcel constructor reads the ten values back in exactly the order
 * writeToParcel writes them, because a Parcel carries no field names. CREATOR is how Android
 * rebuilds an instance, or an array of them, from that stream.
 */
package com.jalrivik.dctrail.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Bus implements Parcelable {
    private int id;
    private String code;
    private double lat;
    private double lng;
    /**
     * Kept as the raw string; nothing here parses it.
     */
    private String updateTime;

    private int nextStationNumber;
    private String nextStationName;
    private int status;

    private int scheduleDeptTime;
    private int eta;

    /**
     * Leaves numeric fields at 0 and strings null until the setters fill them.
     */
    public Bus() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getNextStationNumber() {
        return nextStationNumber;
    }

    public void setNextStationNumber(int nextStationNumber) {
        this.nextStationNumber = nextStationNumber;
    }

    public String getNextStationName() {
        return nextStationName;
    }

    public void setNextStationName(String nextStationName) {
        this.nextStationName = nextStationName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getScheduleDeptTime() {
        return scheduleDeptTime;
    }

    public void setScheduleDeptTime(int scheduleDeptTime) {
        this.scheduleDeptTime = scheduleDeptTime;
    }

    public int getEta() {
        return eta;
    }

    public void setEta(int eta) {
        this.eta = eta;
    }


    /**
     * Returns 0 because none of the fields is a file descriptor, so no special contents flags
     * apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(code);
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        parcel.writeString(updateTime);
        parcel.writeInt(nextStationNumber);
        parcel.writeString(nextStationName);
        parcel.writeInt(status);
        parcel.writeInt(scheduleDeptTime);
        parcel.writeInt(eta);
    }

    /**
     * Reads in the same order writeToParcel wrote. For example, swapping the lat and lng reads
     * would silently exchange the coordinates. A new field must be added at the same position in
     * both methods, or every later value shifts into the wrong field.
     */
    public Bus(Parcel parcel) {
        id = parcel.readInt();
        code = parcel.readString();
        lat = parcel.readDouble();
        lng = parcel.readDouble();
        updateTime = parcel.readString();
        nextStationNumber = parcel.readInt();
        nextStationName = parcel.readString();
        status = parcel.readInt();
        scheduleDeptTime = parcel.readInt();
        eta = parcel.readInt();
    }

    /**
     * Android looks up this static field by name to unparcel the class; newArray lets it build
     * typed Bus arrays.
     */
    public static final Creator<Bus> CREATOR = new Creator<Bus>() {
        @Override
        public Bus createFromParcel(Parcel parcel) {
            return new Bus(parcel);
        }

        @Override
        public Bus[] newArray(int i) {
            return new Bus[i];
        }
    };
}
