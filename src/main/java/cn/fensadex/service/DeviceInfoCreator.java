package cn.fensadex.service;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceInfoCreator implements Parcelable.Creator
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
    public Object createFromParcel(Parcel parcel)
    {
        return newDeviceInfo(parcel);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newDeviceInfoArray(size);
    }
}
