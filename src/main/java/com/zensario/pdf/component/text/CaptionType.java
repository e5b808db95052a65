package com.zensario.pdf.component.text;

/**
 Defines the type of this caption:
 <ul>
 <li/> {@code IMAGE} - a caption used for an image
 <li/> {@code TABLE} - a caption used for a table
 <li/> {@code CODE} - a caption used for a code block
 </ul>
 */
public enum CaptionType {
  /** image caption */
  IMAGE,
  /** table caption */
  TABLE,
  /** code caption */
  CODE
}  // end enum CaptionType
