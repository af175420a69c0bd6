/*
 * Turns a raw binder for the bitmap descriptor factory delegate into an a_2: a null binder gives
 * null, an object of the interface in the same process is used directly, and any other binder is
 * wrapped in the c_2 proxy.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.b.af;

public abstract class b_2 extends af implements a_2 {
	public static a_2 a(IBinder binder) {
		a_2 delegate;
		if (binder == null)
			delegate = null;
		else {
			IInterface iInterface = binder
					.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
			if (iInterface instanceof a_2)
				delegate = (a_2) iInterface;
			else
				delegate = new c_2(binder);
		}
		return delegate;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	{
		throw new NoSuchMethodError();
	}
}
