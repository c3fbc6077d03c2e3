/*
 * Pairs a form's messages with its ordered list of fields; either may be null until set.
 */
package com.evneto.android.automaton.dto;

public class FormDTO {

	private MessagesDTO messages;
	
	private FieldsDTO fields;

	public MessagesDTO getMessages() {
		return messages;
	}

	public void setMessages(MessagesDTO messages) {
		this.messages = messages;
	}

	public FieldsDTO getFields() {
		return fields;
	}

	public void setFields(FieldsDTO fields) {
		this.fields = fields;
	}
}
