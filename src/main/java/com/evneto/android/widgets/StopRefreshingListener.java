/*
 * Single callback, setRefreshCompleted, that tells a listener a refresh has finished.
 */
package com.evneto.android.widgets;

public interface StopRefreshingListener {
  public void setRefreshCompleted();
}
