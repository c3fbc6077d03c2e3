/*
 * A PaymentAbstract subclass that adds only a message string, stored by the constructor and
 * returned by getEmptyMessage.
 */
package com.evneto.android.domain;

public class EmptyPaymentAbstract extends PaymentAbstract {
    String emptyMessage;

    public EmptyPaymentAbstract(String emptyMessage) {
        super();
        this.emptyMessage = emptyMessage;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }
}
