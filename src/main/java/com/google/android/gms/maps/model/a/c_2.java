/*
 * Proxy for the bitmap descriptor factory delegate with a single call: it writes one int argument,
 * sends transaction 1, and returns the binder from the reply wrapped as an a_2.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.ae;

public final class c_2 extends ae
  implements a_2
{
  c_2(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
  }
  
  @Override
  public final com.google.android.gms.a.a_2 a(int value)
    throws RemoteException
  {
    Parcel parcel = c_();
    parcel.writeInt(value);
    parcel = a(1, parcel);
    com.google.android.gms.a.a_2 wrapper = com.google.android.gms.a.a_2.a_3.a(parcel.readStrongBinder());
    parcel.recycle();
    return wrapper;
  }
}
