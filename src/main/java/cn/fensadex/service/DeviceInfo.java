/*
 * Holds the device details sent to the push server and carries them between components as a
 * Parcelable. loadSystemInfo fills every field except the id from Build and the default Locale,
 * and setDeviceId supplies the id. writeToParcel and the Parcel constructor handle the six strings
 * in one fixed order, which both must keep.
 */
package cn.fensadex.service;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * What the push server is told of this device: its id, type, model, brand, system version and
 * language.
 */
public class DeviceInfo implements Parcelable {
    /**
     * Android's Parcelable machinery looks up this static field by name to rebuild instances from
     * a parcel.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new DeviceInfoCreator();

    private String deviceId, type, model, brand, osVersion, languageId;

    public DeviceInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would shift every
     * value into the wrong field.
     */
    DeviceInfo(Parcel parcel) {
        deviceId = parcel.readString();
        type = parcel.readString();
        model = parcel.readString();
        brand = parcel.readString();
        osVersion = parcel.readString();
        languageId = parcel.readString();
    }

    public void loadSystemInfo() {
        type = "Android";
        model = Build.MODEL;
        brand = Build.BRAND;
        osVersion = Build.VERSION.RELEASE;
        // Locale.toString joins the language and country with an underscore, for example en_US.
        languageId = Locale.getDefault().toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLanguageId() {
        return languageId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(deviceId);
        parcel.writeString(type);
        parcel.writeString(model);
        parcel.writeString(brand);
        parcel.writeString(osVersion);
        parcel.writeString(languageId);
    }
}
