package com.zensario.system;

/**
 * Holds no members.
 */
public final class SystemConstants {
}
