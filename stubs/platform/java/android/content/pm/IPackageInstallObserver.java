/*
 * Stand-in for the removed hidden framework interface android.content.pm.IPackageInstallObserver
 * (android-all 15 only has IPackageInstallObserver2): the callback that ApkInstaller reports to.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no asInterface or onTransact, so calls arriving
     * over Binder are never dispatched to packageInstalled.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
