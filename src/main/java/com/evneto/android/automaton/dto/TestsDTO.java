/*
 * A typed ArrayList of TestDTO entries; ActionDTO holds one as its tests.
 */
package com.evneto.android.automaton.dto;

public class TestsDTO extends java.util.ArrayList<TestDTO> {

	private static final long serialVersionUID = 1L;

}
