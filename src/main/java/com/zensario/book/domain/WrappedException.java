/*
 * Unchecked exception that carries another throwable as its cause; it can only be constructed
 * within this package.
 */
package com.zensario.book.domain;

public final class WrappedException extends RuntimeException {

	private static final long serialVersionUID = 513869533903278676L;

	WrappedException(Throwable cause) {
		super(cause);
	}

}
