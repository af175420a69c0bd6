/*
 * Single callback that hands back a result as a plain Object, which receivers must cast.
 */
package com.talvero.rmappsuite.callbacks;

public interface ResultCallback {
    void onResult(Object results);
}
