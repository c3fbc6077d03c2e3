/*
 * Holds the data read for one automaton: its identifying fields, bank, user agent, transaction,
 * parameters, global tests and its actions. Each plain field has a getter and setter pair and no
 * checks. The actions have no setter and only grow through addAction, kept in the order of its
 * calls.
 */
package com.evneto.android.automaton.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One automaton of the list, keyed by its type. The action list is never null.
 */
public class AutomatonDTO {

	/**
	 * Boxed, so it reads null until setId is called; bankId works the same way.
	 */
	private Long id;

	private String type;

	private String bankName;

	private Long bankId;

	private String userAgent;

	private TransactionDataDTO transactionData;

	private ParametersDTO params;

	private TestsDTO globalTests;

	/**
	 * getActions returns this same list, not a copy, so anything a caller adds or removes through
	 * it shows here too.
	 */
	private List<ActionDTO> actions = new ArrayList<ActionDTO>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public Long getBankId() {
		return bankId;
	}

	public void setBankId(Long bankId) {
		this.bankId = bankId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public TransactionDataDTO getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(TransactionDataDTO transactionData) {
		this.transactionData = transactionData;
	}

	public ParametersDTO getParams() {
		return params;
	}

	public void setParams(ParametersDTO params) {
		this.params = params;
	}

	public TestsDTO getGlobalTests() {
		return globalTests;
	}

	public void setGlobalTests(TestsDTO globalTests) {
		this.globalTests = globalTests;
	}

	public List<ActionDTO> getActions() {
		return actions;
	}

	public void addAction(ActionDTO action) {
		actions.add(action);
	}
}
