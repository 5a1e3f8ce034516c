// Stand-in for Google Cast SDK (com.google.android.gms.cast.CastDevice, play-services-cast): the
// Cast device behind a media route, carried in the route's extras. MediaRouter.addRoute (the test
// hook that plays a device) builds one and puts it in the route's extras with putInBundle.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CastDevice implements Parcelable {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(CastDevice.class.getClassLoader());
        Parcelable device = extras.getParcelable(EXTRA_CAST_DEVICE);
        return device instanceof CastDevice ? (CastDevice) device : null;
    }

    public void putInBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putParcelable(EXTRA_CAST_DEVICE, this);
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(friendlyName);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel source) {
            return new CastDevice(source.readString(), source.readString());
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
