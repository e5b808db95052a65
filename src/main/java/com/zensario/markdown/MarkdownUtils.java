/*
 * An empty, non-extendable class that declares no members.
 */
package com.zensario.markdown;

public final class MarkdownUtils
{
}
