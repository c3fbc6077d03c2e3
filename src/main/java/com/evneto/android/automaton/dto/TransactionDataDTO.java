package com.evneto.android.automaton.dto;

/**
 * Payee and amount of the payment; the amount is a whole number.
 */
public class TransactionDataDTO {

	private String destination;

	private Integer amount;

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}
}
