/*
 * Two states telling whether work runs inside a transaction or not.
 */
package com.zensario.base.tool.sql;

public enum TransactionStatus
{
	TRANSACTION,
	NO_TRANSACTION
}
