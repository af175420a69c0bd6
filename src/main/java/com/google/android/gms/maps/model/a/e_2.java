/*
 * Turns a raw binder for the marker delegate into a d_2: a null binder yields null, a local object
 * of the interface in the same process is returned as is, and any other binder is wrapped in the f
 * proxy.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.b.af;

public abstract class e_2 extends af implements d_2 {
	public static d_2 a(IBinder binder) {
		d_2 delegate;
		if (binder == null)
			delegate = null;
		else {
			IInterface iInterface = binder
					.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
			if (iInterface instanceof d_2)
				delegate = (d_2) iInterface;
			else
				delegate = new f(binder);
		}
		return delegate;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	  {
	    throw new NoSuchMethodError();
	  }
}
