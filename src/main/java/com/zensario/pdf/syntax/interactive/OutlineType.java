package com.zensario.pdf.syntax.interactive;

/**
 * Defines the type of an outline entry in the table-of-contents.
 */
public enum OutlineType {

   FRONT_MATTER,
   PART,
   CHAPTER,
   CHAPTER_ALWAYS_TOP,
   BACK_MATTER,
   APPENDIX,
   APPENDIX_IN_PART,
   HEADING1,
   HEADING2,
   HEADING3,
   HEADING4,
   HEADING5,
   FIGURE,
   TABLE,
   CODE;

   /**
    * Whether this type is a title-level entry (front matter, part, chapter, appendix or back matter).
    *
    * @return True if entries of this type are treated as titles.
    */
   public final boolean isTitle() {
      // Title types: formatted through the title text modes instead of plain heading text;
      // figures, tables, code and headings are not titles.
      return (this == PART || this == CHAPTER || this == CHAPTER_ALWAYS_TOP || this == APPENDIX || this == APPENDIX_IN_PART || this == FRONT_MATTER || this == BACK_MATTER);
   }

}
