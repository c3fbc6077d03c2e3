/*
 * A typed ArrayList of BlockedResourceDTO entries with no added members.
 */
package com.evneto.android.automaton.dto;

import java.util.ArrayList;

public class BlockedResourcesDTO extends ArrayList<BlockedResourceDTO> {
}
