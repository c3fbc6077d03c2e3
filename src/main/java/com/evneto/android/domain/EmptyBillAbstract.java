/*
 * A BillAbstract with every bill field left at its default that carries only a message, returned
 * by getEmptyMessage.
 */
package com.evneto.android.domain;

public class EmptyBillAbstract extends BillAbstract {
    String emptyMessage;

    public EmptyBillAbstract(String emptyMessage) {
        super();
        this.emptyMessage = emptyMessage;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }
}
