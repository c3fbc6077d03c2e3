/*
 * Serializable summary of one bill: amounts, payment counters, timestamps and a type string, all
 * filled through plain setters. Three methods derive display state from those fields. isCompleted
 * compares the amount with the payed and rejected totals, isExpired builds on it with the expiry
 * time, and getStatusImageResource maps both, plus the type, onto a bullet drawable.
 */
package com.evneto.android.domain;

import com.evneto.android.BillType;
import com.evneto.android.R;

import java.io.Serializable;
import java.util.Date;

public class BillAbstract implements Serializable {

    private String externalId;
    private String subject;
    private String participants;
    private Long paymentCount;
    private Double amount;
    private String currency;
    private Long paymentsReady;
    private Double payed;
    private Long updated;
    private Long lastUpdated;
    /**
     * expiresDate is compared with new Date().getTime() in isExpired, so it must hold epoch
     * milliseconds.
     */
    private Long expiresDate;
    private String type;
    private boolean archived;
    private String warning;
    private Long paymentsRejected;
    private Double rejected;

    public void setPaymentsRejected(Long paymentsRejected) {
        this.paymentsRejected = paymentsRejected;
    }

    public void setRejected(Double rejected) {
        this.rejected = rejected;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public Long getPaymentsRejected() {
        return paymentsRejected;
    }

    public Double getRejected() {
        return rejected;
    }

    public String getWarning() {
        return warning;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public Long getPaymentCount() {
        return paymentCount;
    }

    public void setPaymentCount(Long paymentCount) {
        this.paymentCount = paymentCount;
    }

    public Long getPaymentsReady() {
        return paymentsReady;
    }

    public void setPaymentsReady(Long paymentsReady) {
        this.paymentsReady = paymentsReady;
    }

    public Double getPayed() {
        return payed;
    }

    public void setPayed(Double payed) {
        this.payed = payed;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getLastUpdated() {
        return this.lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Long getUpdated() {
        return this.updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public Long getExpiresDate() {
        return this.expiresDate;
    }

    public void setExpiresDate(Long expiresDate) {
        this.expiresDate = expiresDate;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isArchived() {
        return this.archived;
    }


    public boolean isCompleted(){
        // A LINK-type bill is never completed. Otherwise it is completed when amount equals payed,
        // or when amount numerically equals payed plus rejected: amount 100, payed 60 and rejected
        // 40 give 60+40=100, so true. The second test unboxes all three values, so payed and
        // rejected must be set whenever the first test fails, and amount must always be set.
        return !BillType.LINK.value().equals(getType()) && (amount.equals(payed) || amount == payed + rejected);
    }

    public boolean isExpired(){
        // Only an incomplete bill can be expired; expiresDate is unboxed here, so it must be set
        // for any incomplete bill.
        return !isCompleted() && expiresDate < new Date().getTime();
    }

    public int getStatusImageResource() {
        if (isCompleted())
            return R.drawable.ic_bullet_green;
        if (isExpired())
            return R.drawable.ic_bullet_red;

        // LINK bills are never completed, so they reach the expiry check first. A LINK bill whose
        // expiresDate has passed shows red, and otherwise green; any other unfinished, unexpired
        // bill shows yellow.
        if(BillType.LINK.value().equals(getType())) {
            return R.drawable.ic_bullet_green;
        }

        return R.drawable.ic_bullet_yellow;
    }
}
