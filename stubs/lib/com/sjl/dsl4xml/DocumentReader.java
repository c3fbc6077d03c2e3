/*
 * Stand-in for the com.sjl.dsl4xml library, which is served nowhere reachable. Written from the
 * calls the app makes (AutomatonParser); it is not that library's code.
 */
package com.sjl.dsl4xml;

import java.io.Reader;

/**
 * Reads a whole document into a new object. Any failure is thrown unchecked.
 */
public interface DocumentReader<T> {

	T read(Reader reader);
}
