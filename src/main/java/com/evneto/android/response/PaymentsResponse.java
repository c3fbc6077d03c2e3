/*
 * Holds one page of PaymentAbstract entries with their User, a timestamp and a hasMore flag. It
 * does not extend AppResponse, so it has no success flag or error text. Like BillsResponse, its
 * flag getter is named hasMore(), and the list and timestamp stay null until set.
 */
package com.evneto.android.response;

import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.domain.User;

import java.util.List;

public class PaymentsResponse {

    private User user;
    private List<PaymentAbstract> payments;
    private Long lastInfoDate;
    private boolean hasMore;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<PaymentAbstract> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentAbstract> payments) {
        this.payments = payments;
    }

    public Long getLastInfoDate() {
        return lastInfoDate;
    }

    public void setLastInfoDate(Long lastInfoDate) {
        this.lastInfoDate = lastInfoDate;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
