/*
 * Plain holder for one payment row, with a getter and setter for each field and no checks when
 * values are set. getStatusImageResource turns status and expiresDate into a bullet drawable.
 * Boxed fields read null until set, and archived starts false.
 */
package com.evneto.android.domain;

import com.evneto.android.Evneto;
import com.evneto.android.R;

import java.util.Date;

/**
 * A row of the payments list: what the user has to pay, to whom and in which state.
 */
public class PaymentAbstract {

    private String externalId;
    private String subject;
    private String to;
    /**
     * Both amount and payed are Double and may be null; nothing here ties payed to amount or to
     * the status.
     */
    private Double amount;
    private Double payed;
    private String currency;
    private String status;
    private Long updated;
    private Long lastUpdated;
    /**
     * Must be set before getStatusImageResource runs on any status but conciliated, because the
     * comparison there unboxes it and a null throws NullPointerException.
     */
    private Long expiresDate;
    private boolean archived;
    private String billType;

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

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * As in BillAbstract: a conciliated payment shows green, an unpaid one past its expiry date
     * (epoch milliseconds) shows red, and anything else shows yellow.
     */
    public int getStatusImageResource() {
        // Conciliated is checked first, so a conciliated payment whose expiresDate has passed
        // still shows green. Calling equals on the constant lets a null status fall through
        // instead of throwing.
        if (Evneto.PAYMENT_STATUS_CONCILIATED.equals(status))
            return R.drawable.ic_bullet_green;
        // Strictly less than now: with now at 1000, an expiresDate of 999 gives red, while 1000
        // gives yellow.
        if (expiresDate < new Date().getTime())
            return R.drawable.ic_bullet_red;

        return R.drawable.ic_bullet_yellow;
    }
}
