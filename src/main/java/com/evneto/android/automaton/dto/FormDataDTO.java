/*
 * A typed ArrayList of DataDTO entries, one for each page value to read.
 */
package com.evneto.android.automaton.dto;

public class FormDataDTO extends java.util.ArrayList<DataDTO> {

	private static final long serialVersionUID = 1L;

 
}
