/*
 * Kinds of clip; getName turns each constant into a display label.
 */
package com.zensario.video.domain;

import com.zensario.base.tool.text.TextUtils;

public enum ClipType {

    CLIP, MAIN_CLIP, AUDIO, GROUP, OTHER;

    public final String getName() {
        return TextUtils.enumLabel(this);
    }

}
