/*
 * A typed ArrayList of OptionalResourceDTO entries with no added members.
 */
package com.evneto.android.automaton.dto;

import java.util.ArrayList;

public class OptionalResourcesDTO extends ArrayList<OptionalResourceDTO> {
}
