/*
 * A typed ArrayList of AppVersionDTO entries with no added members.
 */
package com.evneto.android.automaton.dto;

public class AppVersionsDTO extends java.util.ArrayList<AppVersionDTO> {

	private static final long serialVersionUID = 1L;

}
