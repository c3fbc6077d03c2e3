package com.evneto.android.response;

/**
 * Answer to updating a POS payment with the chosen bank and email. Only its success flag and error
 * are used; the automaton keeps it as appendix info.
 */
public class UpdatePosResponse extends AppResponse {

}
