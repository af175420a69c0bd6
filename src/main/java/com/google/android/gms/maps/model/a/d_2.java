/*
 * Declares the marker delegate calls that the f proxy sends across a binder and that e_2.a hands
 * out; every method can throw RemoteException when the remote call fails.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public abstract interface d_2 extends IInterface
{
  public abstract LatLng a()
    throws RemoteException;
  
  public abstract boolean a(d_2 other)
    throws RemoteException;
  
  public abstract String b()
    throws RemoteException;
  
  public abstract void c()
    throws RemoteException;
  
  public abstract void d()
    throws RemoteException;
  
  public abstract boolean e()
    throws RemoteException;
  
  public abstract int f()
    throws RemoteException;
}
