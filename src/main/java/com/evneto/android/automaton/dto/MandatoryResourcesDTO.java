/*
 * A typed ArrayList of MandatoryResourceDTO entries with no added members.
 */
package com.evneto.android.automaton.dto;

import java.util.ArrayList;

public class MandatoryResourcesDTO extends ArrayList<MandatoryResourceDTO> {
}
