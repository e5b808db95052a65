/*
 * Declares a final class named VideoUtils that has no members.
 */
package com.zensario.video;

public final class VideoUtils {
    
}
