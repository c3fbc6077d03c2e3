/*
 * Reuses the text field's cell setup but swaps in a RutCell through the createCell factory hook.
 */
package com.evneto.android.automaton.dto;

import com.evneto.android.widgets.RutCell;
import com.evneto.android.widgets.TextCell;

public class RutFieldDTO extends TextFieldDTO {

	@Override
	protected TextCell createCell() {
		return new RutCell();
	}
}
