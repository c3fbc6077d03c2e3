/*
 * Callback that receives a Bill to save; the boolean result is up to the implementer.
 */
package com.evneto.android.view;

import com.evneto.android.Bill;

public interface OnSaveDataListener {

	boolean onSaveData(Bill bill);
}
