/*
 * Kinds of bill, identified by their constant names; getImageResource maps a type name to its list
 * icon.
 */
package com.evneto.android;

public enum BillType {
    EMAIL,
    LINK,
    BANK_ACCOUNT_VERIFICATION,
    INSTANT,
    POS,
    FROM_PAYER,
    RECHARGE,
    CONTRACT;

    public String value() {
        return name();
    }

    public static BillType fromValue(String v) {
        // valueOf throws for a name that matches no constant, including null.
        return valueOf(v);
    }
    
    /**
     * Null, unknown names, BANK_ACCOUNT_VERIFICATION and CONTRACT all fall back to ic_type_ok, and
     * EMAIL and FROM_PAYER share one icon; calling equals on the constant keeps null input from
     * throwing.
     */
    public static int getImageResource(String billType) {
    	int billTypeIcon = R.drawable.ic_type_ok;
        if (LINK.value().equals(billType)) {
        	billTypeIcon = R.drawable.ic_type_link;
        } else if (EMAIL.value().equals(billType) || FROM_PAYER.value().equals(billType)) {
        	billTypeIcon = R.drawable.ic_type_email;
        } else if (INSTANT.value().equals(billType)) {
        	billTypeIcon = R.drawable.ic_type_cart;
        } else if (RECHARGE.value().equals(billType)) {
        	billTypeIcon = R.drawable.ic_type_recharge;
        } else if (POS.value().equals(billType)) {
        	billTypeIcon = R.drawable.ic_type_pos;
        }
        return billTypeIcon;
    }

}
