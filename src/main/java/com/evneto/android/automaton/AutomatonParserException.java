package com.evneto.android.automaton;

/**
 * Exception from AutomatonParser
 */
public class AutomatonParserException extends Exception {

	/**
	 * Fixed serial version for this exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of AutomatonParserException
	 */
	public AutomatonParserException() {
		super();
	}

	/**
	 * Constructor of exception
	 * 
	 * @param detailMessage
	 *            Detail message of exception
	 */
	public AutomatonParserException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor of AutomatonParserException
	 * 
	 * @param throwable
	 *            Original throwable
	 */
	public AutomatonParserException(Throwable throwable) {
		// Keeps the underlying cause available through getCause.
		super(throwable);
	}

	/**
	 * Constructor of AutomatonParserException
	 * 
	 * @param detailMessage
	 *            Detail message of exception
	 * @param throwable
	 *            Original throwable
	 */
	public AutomatonParserException(String detailMessage, Throwable throwable) {
		// Carries both a message and the underlying cause.
		super(detailMessage, throwable);
	}

}
