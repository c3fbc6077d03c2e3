/*
 * Holds one page of BillAbstract entries with a timestamp, a hasMore flag and a Merchant. It does
 * not extend AppResponse, so it has no success flag or error text and cannot be the type argument
 * of AppRunnable.
 */
package com.evneto.android.response;

import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.Merchant;

import java.util.List;

public class BillsResponse {
	
	/**
	 * This is a boxed Long, so it is null when absent, whereas the primitive hasMore defaults to
	 * false.
	 */
	private Long lastInfoDate;
	private List<BillAbstract> bills;
	private boolean hasMore;
	private Merchant merchant;
	
	public Long getLastInfoDate() {
		return lastInfoDate;
	}


	public void setLastInfoDate(Long lastInfoDate) {
		this.lastInfoDate = lastInfoDate;
	}


	public List<BillAbstract> getBills() {
		return bills;
	}


	public void setBills(List<BillAbstract> bills) {
		this.bills = bills;
	}


	public boolean hasMore() {
		return hasMore;
	}


	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}


	public Merchant getMerchant() {
		return merchant;
	}


	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}


	@Override
	public String toString() {
		return "BillsResponse{" +
				"lastInfoDate=" + lastInfoDate +
				", bills=" + bills +
				", hasMore=" + hasMore +
				", merchant=" + merchant +
				'}';
	}
}
