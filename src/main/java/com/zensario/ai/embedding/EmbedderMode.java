/*
 * Tells a provider whether text is a search query or an indexed document.
 */
package com.zensario.ai.embedding;

public enum EmbedderMode
{
    QUERY,
    INDEX
}
