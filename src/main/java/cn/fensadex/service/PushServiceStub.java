/*
 * Server side of a hand-written binder interface under the descriptor
 * "cn.fensadex.service.IPushService". onTransact maps codes 1 to 5 to getStatus, getDeviceId,
 * subscribe, updateUnread and getToken. Each call reads its arguments from the parcel in
 * declaration order and writes an exception-free reply; subclasses provide the methods.
 */
package cn.fensadex.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PushServiceStub extends Binder implements PushServiceInterface {
    public PushServiceStub() {
        // Registering under the descriptor lets in-process callers get this object back directly
        // through queryLocalInterface.
        attachInterface(this, "cn.fensadex.service.IPushService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
        case INTERFACE_TRANSACTION:
            reply.writeString("cn.fensadex.service.IPushService");
            return true;
        case 1:
            {
                // The call is rejected unless the caller wrote this same descriptor into the
                // parcel.
                data.enforceInterface("cn.fensadex.service.IPushService");
                int result = this.getStatus();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
        case 2:
            {
                data.enforceInterface("cn.fensadex.service.IPushService");
                String deviceId = getDeviceId();
                reply.writeNoException();
                reply.writeString(deviceId);
                return true;
            }
        case 3:
            {
                data.enforceInterface("cn.fensadex.service.IPushService");
                // Read as application, version and icon, so a client must write them in that
                // order.
                boolean result = this.subscribe(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                // The boolean crosses as 1 or 0.
                reply.writeInt((result)?1:0);
                return true;
            }
        case 4:
            {
                data.enforceInterface("cn.fensadex.service.IPushService");
                updateUnread(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            }
        case 5:
            {
                data.enforceInterface("cn.fensadex.service.IPushService");
                String token = getToken();
                reply.writeNoException();
                reply.writeString(token);
                return true;
            }
        default:
            // Any other code, including the platform's own, falls through to Binder.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
