/*
 * Unchecked exception type for the model layer; it adds no members of its own.
 */
package com.zensario.model;

public final class ModelException extends RuntimeException {

	private static final long	serialVersionUID	= 125300231398222850L;

}
