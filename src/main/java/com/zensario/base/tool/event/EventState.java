package com.zensario.base.tool.event;

/**
 * Read/unread state of an in-app {@link Event} notification.
 *
 * <ul>
 *   <li>{@link #UNREAD} — default state after the notification is created.</li>
 *   <li>{@link #READ} — set when the notification is marked read.</li>
 *   <li>{@link #NONE} — excluded from the periodic event cleanup.</li>
 * </ul>
 */
public enum EventState {
    
    /** Notification has been read by the recipient. */
    READ,
    
    /** Notification has not been read yet (default). */
    UNREAD,
    
    /** Not removed by the periodic event cleanup. */
    NONE

}
