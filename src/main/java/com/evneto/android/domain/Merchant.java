/*
 * Serializable data holder for a merchant's identity, picture, bank details, tip settings and
 * transaction-id rules, read and written only through plain getters and setters. No field is
 * derived from another, and toString lists every field, which is what MerchantItem's debug log
 * prints.
 */
package com.evneto.android.domain;

import java.io.Serializable;

public class Merchant implements Serializable {

    private Long id;
    private String name;
    /**
     * Starts as a new Picture rather than null, so getPicture is non-null until setPicture is
     * called with null; MerchantItem reads getPicture().getMedium() without a check.
     */
    private Picture picture = new Picture();
    private String bankAccountNumber;
    private String bankName;
    /**
     * hasBankAccount is a separate flag, not computed from bankAccountNumber or bankName, so
     * callers must keep them consistent.
     */
    private boolean hasBankAccount;
    private boolean hasAcceptedTerms;
    private boolean hasStarted;
    private boolean useTip;
    /**
     * A primitive double, so an unset default tip reads as 0.0 whether or not useTip is on.
     */
    private double defaultTip;
    private boolean merchantTransactionIdMandatory;
    private String merchantTransactionIdLabel;

    public boolean isMerchantTransactionIdMandatory() {
        return merchantTransactionIdMandatory;
    }

    public void setMerchantTransactionIdMandatory(boolean merchantTransactionIdMandatory) {
        this.merchantTransactionIdMandatory = merchantTransactionIdMandatory;
    }

    public String getMerchantTransactionIdLabel() {
        return merchantTransactionIdLabel;
    }

    public void setMerchantTransactionIdLabel(String merchantTransactionIdLabel) {
        this.merchantTransactionIdLabel = merchantTransactionIdLabel;
    }

    public boolean isUseTip() {
        return useTip;
    }

    public void setUseTip(boolean useTip) {
        this.useTip = useTip;
    }

    public double getDefaultTip() {
        return defaultTip;
    }

    public void setDefaultTip(double defaultTip) {
        this.defaultTip = defaultTip;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public boolean isHasBankAccount() {
        return hasBankAccount;
    }

    public void setHasBankAccount(boolean hasBankAccount) {
        this.hasBankAccount = hasBankAccount;
    }

    /**
     * The accepted-terms and started flags use hasX accessor names rather than the isX form the
     * other booleans use.
     */
    public boolean hasAcceptedTerms() {
        return hasAcceptedTerms;
    }

    public void setHasAcceptedTerms(boolean hasAcceptedTerms) {
        this.hasAcceptedTerms = hasAcceptedTerms;
    }

    public void setHasStarted(boolean hasStarted) {
        this.hasStarted = hasStarted;
    }

    public boolean hasStarted() {
        return this.hasStarted;
    }

    @Override
    public String toString() {
        // Concatenates every field, including picture through its own toString; a null string
        // prints as null inside the quotes, e.g. name='null'.
        return "Merchant{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", picture=" + picture +
                ", bankAccountNumber='" + bankAccountNumber + '\'' +
                ", bankName='" + bankName + '\'' +
                ", hasBankAccount=" + hasBankAccount +
                ", hasAcceptedTerms=" + hasAcceptedTerms +
                ", hasStarted=" + hasStarted +
                ", useTip=" + useTip +
                ", defaultTip=" + defaultTip +
                ", merchantTransactionIdMandatory=" + merchantTransactionIdMandatory +
                ", merchantTransactionIdLabel='" + merchantTransactionIdLabel + '\'' +
                '}';
    }
}
