/*
 * Proxy for the marker delegate: each method gets a parcel from c_() and sends it under its own
 * transaction code. Calls with results read the reply (a LatLng, a string, a boolean or an int)
 * and recycle it before returning.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.ae;
import com.google.android.gms.b.ag;
import com.google.android.gms.maps.model.LatLng;

public final class f extends ae
  implements d_2
{
  f(IBinder binder)
  {
    super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
  }
  
  @Override
  public final LatLng a()
    throws RemoteException
  {
    Parcel parcel = a(4, c_());
    // The LatLng is rebuilt from the reply through its CREATOR via ag.a.
    LatLng latLng = ag.a(parcel, LatLng.CREATOR);
    parcel.recycle();
    return latLng;
  }
  
  @Override
  public final boolean a(d_2 other)
    throws RemoteException
  {
    Parcel parcel = c_();
    // The other delegate travels in the request parcel; the remote side's boolean answer is read
    // back with ag.a before the reply is recycled.
    ag.a(parcel, other);
    parcel = a(16, parcel);
    boolean result = ag.a(parcel);
    parcel.recycle();
    return result;
  }
  
  @Override
  public final String b()
    throws RemoteException
  {
    Parcel parcel = a(6, c_());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }
  
  @Override
  public final void c()
    throws RemoteException
  {
    b(11, c_());
  }
  
  @Override
  public final void d()
    throws RemoteException
  {
    b(12, c_());
  }
  
  @Override
  public final boolean e()
    throws RemoteException
  {
    Parcel parcel = a(13, c_());
    boolean result = ag.a(parcel);
    parcel.recycle();
    return result;
  }
  
  @Override
  public final int f()
    throws RemoteException
  {
    Parcel parcel = a(17, c_());
    int value = parcel.readInt();
    parcel.recycle();
    return value;
  }
}
