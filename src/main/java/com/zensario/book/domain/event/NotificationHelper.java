/*
 * Empty subclass whose instances and static calls give notification code EventMessageBuilder's
 * text helpers.
 */
package com.zensario.book.domain.event;

public final class NotificationHelper extends EventMessageBuilder {
	
}
