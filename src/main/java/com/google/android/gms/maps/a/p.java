/*
 * Client-side Binder proxy for the remote map fragment delegate interface named in the
 * constructor. Each method gets a parcel from c_(), writes its arguments with ag.a and sends it
 * under a fixed transaction code. Calls that expect an answer go through a(code, parcel) and read
 * the returned parcel before recycling it. Calls with no answer go through b(code, parcel). The
 * codes must match those the remote side dispatches on.
 */
package com.google.android.gms.maps.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.b.ae;
import com.google.android.gms.b.ag;
import com.google.android.gms.maps.GoogleMapOptions;

public final class p extends ae implements c_2 {
  p(IBinder binder) {
    super(binder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
  }
  
  @Override
  public final com.google.android.gms.a.a_2 a(com.google.android.gms.a.a_2 wrapper, com.google.android.gms.a.a_2 otherWrapper, Bundle bundle) throws RemoteException {
    Parcel parcel = c_();
    ag.a(parcel, wrapper);
    ag.a(parcel, otherWrapper);
    ag.a(parcel, bundle);
    // The reply replaces the request in the same variable, so only the reply is recycled below,
    // and the binder must be read out before that recycle.
    parcel = a(4, parcel);
    wrapper = com.google.android.gms.a.a_2.a_3.a(parcel.readStrongBinder());
    parcel.recycle();
    return wrapper;
  }
  
  @Override
  public final void a() throws RemoteException {
    b(5, c_());
  }
  
  @Override
  public final void a(Bundle bundle) throws RemoteException {
    Parcel parcel = c_();
    ag.a(parcel, bundle);
    b(3, parcel);
  }
  
  @Override
  public final void a(com.google.android.gms.a.a_2 wrapper, GoogleMapOptions options, Bundle bundle) throws RemoteException {
    Parcel parcel = c_();
    ag.a(parcel, wrapper);
    ag.a(parcel, options);
    ag.a(parcel, bundle);
    b(2, parcel);
  }
  
  @Override
  public final void a(f callback) throws RemoteException {
    Parcel parcel = c_();
    ag.a(parcel, callback);
    b(12, parcel);
  }
  
  @Override
  public final void b() throws RemoteException {
    b(6, c_());
  }
  
  @Override
  public final void b(Bundle bundle) throws RemoteException {
    Parcel parcel = c_();
    ag.a(parcel, bundle);
    parcel = a(10, parcel);
    // A nonzero leading int marks that the remote side wrote a bundle; only then is the caller's
    // bundle filled in place, and with a zero flag it is left unchanged.
    if (parcel.readInt() != 0) {
      bundle.readFromParcel(parcel);
    }
    parcel.recycle();
  }
  
  @Override
  public final void c() throws RemoteException {
    b(7, c_());
  }
  
  @Override
  public final void d() throws RemoteException {
    b(8, c_());
  }
  
  @Override
  public final void e() throws RemoteException {
    b(9, c_());
  }
  
  @Override
  public final void f() throws RemoteException {
    b(15, c_());
  }
  
  @Override
  public final void g() throws RemoteException {
    b(16, c_());
  }
}
