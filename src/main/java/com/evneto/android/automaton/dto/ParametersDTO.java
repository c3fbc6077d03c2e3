/*
 * A typed ArrayList of ParameterDTO entries; AutomatonsDTO holds one as its debug parameters.
 */
package com.evneto.android.automaton.dto;

public class ParametersDTO extends java.util.ArrayList<ParameterDTO> {

	private static final long serialVersionUID = 1L;

}
