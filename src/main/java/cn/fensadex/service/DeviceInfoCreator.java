/*
 * Rebuilds DeviceInfo objects from a Parcel for the platform's Parcelable machinery; both
 * interface methods delegate to helpers that call the parcel constructor or allocate an empty
 * array.
 */
package cn.fensadex.service;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceInfoCreator implements Parcelable.Creator<DeviceInfo>
{
    public DeviceInfo newDeviceInfo(Parcel parcel)
    {
        return new DeviceInfo(parcel);
    }

    public DeviceInfo[] newDeviceInfoArray(int size)
    {
        return new DeviceInfo[size];
    }

    @Override
    public DeviceInfo createFromParcel(Parcel parcel)
    {
        return newDeviceInfo(parcel);
    }

    @Override
    public DeviceInfo[] newArray(int size)
    {
        return newDeviceInfoArray(size);
    }
}
