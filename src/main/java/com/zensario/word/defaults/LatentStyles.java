/*
 * Writes the fixed w:latentStyles table of a Word styles part. It first sets document-wide
 * defaults for styles that are not defined, then writes one w:lsdException for each named built-in
 * style that overrides some of those defaults. The list is constant and takes no input. write
 * emits it in one pass between the opening tag and its slash-prefixed closing tag, and
 * writeException turns each call into one empty element.
 */
package com.zensario.word.defaults;

import com.zensario.base.tool.text.XmlWriter;

/**
 * Stateless: one instance can write the table any number of times, and each call produces
 * identical output.
 */
public final class LatentStyles {
  public final void write(XmlWriter writer) {
    // Under the WordprocessingML schema, these attributes apply to every latent style without its
    // own exception: not locked, UI priority 99, semi-hidden, unhidden once used, and not a
    // primary (quick) style. w:count declares how many latent styles the table covers.
    writer.openTag(
        "w:latentStyles",
        "w:defLockedState",
        "0",
        "w:defUIPriority",
        "99",
        "w:defSemiHidden",
        "1",
        "w:defUnhideWhenUsed",
        "1",
        "w:defQFormat",
        "0",
        "w:count",
        "267");
    // The arguments after the name are, in order, semiHidden, uiPriority, unhideWhenUsed and
    // qFormat. Normal sets both hide flags to 0 so it stays visible, priority 0 sorts it first,
    // and qFormat 1 makes it a primary style.
    writeException(writer, "Normal", "0", "0", "0", "1");
    writeException(writer, "heading 1", "0", "9", "0", "1");
    // A null argument passes no value for that attribute; where the writer leaves it out, the
    // matching w:def* default above applies. For heading 2 that means semi-hidden until used,
    // priority 9, and primary.
    writeException(writer, "heading 2", null, "9", null, "1");
    writeException(writer, "heading 3", null, "9", null, "1");
    writeException(writer, "heading 4", null, "9", null, "1");
    writeException(writer, "heading 5", null, "9", null, "1");
    writeException(writer, "heading 6", null, "9", null, "1");
    writeException(writer, "heading 7", null, "9", null, "1");
    writeException(writer, "heading 8", null, "9", null, "1");
    writeException(writer, "heading 9", null, "9", null, "1");
    // The nine toc levels share priority 39 and keep all other defaults, so they stay hidden until
    // used and are not primary.
    writeException(writer, "toc 1", null, "39", null, null);
    writeException(writer, "toc 2", null, "39", null, null);
    writeException(writer, "toc 3", null, "39", null, null);
    writeException(writer, "toc 4", null, "39", null, null);
    writeException(writer, "toc 5", null, "39", null, null);
    writeException(writer, "toc 6", null, "39", null, null);
    writeException(writer, "toc 7", null, "39", null, null);
    writeException(writer, "toc 8", null, "39", null, null);
    writeException(writer, "toc 9", null, "39", null, null);
    // caption differs from the toc entries only in its priority of 35 and qFormat 1.
    writeException(writer, "caption", null, "35", null, "1");
    writeException(writer, "Title", "0", "10", "0", "1");
    // Only the priority is overridden here, so the entry stays hidden until used.
    writeException(writer, "Default Paragraph Font", null, "1", null, null);
    writeException(writer, "Subtitle", "0", "11", "0", "1");
    writeException(writer, "Strong", "0", "22", "0", "1");
    writeException(writer, "Emphasis", "0", "20", "0", "1");
    // Table Grid is visible from the start, with both hide flags at 0 and priority 59. Because
    // qFormat is null, it is not a primary style.
    writeException(writer, "Table Grid", "0", "59", "0", null);
    // Placeholder Text, like Revision below, overrides only unhideWhenUsed. It therefore stays
    // semi-hidden and keeps the default priority, but is not revealed by use.
    writeException(writer, "Placeholder Text", null, null, "0", null);
    writeException(writer, "No Spacing", "0", "1", "0", "1");
    // The fourteen base table styles take priorities 60 through 73 in this order. Each accent
    // variant below repeats the same priority for the same base name, always visible and never
    // primary.
    writeException(writer, "Light Shading", "0", "60", "0", null);
    writeException(writer, "Light List", "0", "61", "0", null);
    writeException(writer, "Light Grid", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2", "0", "64", "0", null);
    writeException(writer, "Medium List 1", "0", "65", "0", null);
    writeException(writer, "Medium List 2", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3", "0", "69", "0", null);
    writeException(writer, "Dark List", "0", "70", "0", null);
    writeException(writer, "Colorful Shading", "0", "71", "0", null);
    writeException(writer, "Colorful List", "0", "72", "0", null);
    writeException(writer, "Colorful Grid", "0", "73", "0", null);
    // The Accent 1 entries are split: the first six come here, then four non-table styles, then
    // the remaining eight. Their priorities still match the base names.
    writeException(writer, "Light Shading Accent 1", "0", "60", "0", null);
    writeException(writer, "Light List Accent 1", "0", "61", "0", null);
    writeException(writer, "Light Grid Accent 1", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1 Accent 1", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2 Accent 1", "0", "64", "0", null);
    writeException(writer, "Medium List 1 Accent 1", "0", "65", "0", null);
    writeException(writer, "Revision", null, null, "0", null);
    // List Paragraph, Quote and Intense Quote are visible primary styles at priorities 34, 29 and
    // 30.
    writeException(writer, "List Paragraph", "0", "34", "0", "1");
    writeException(writer, "Quote", "0", "29", "0", "1");
    writeException(writer, "Intense Quote", "0", "30", "0", "1");
    writeException(writer, "Medium List 2 Accent 1", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1 Accent 1", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2 Accent 1", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3 Accent 1", "0", "69", "0", null);
    writeException(writer, "Dark List Accent 1", "0", "70", "0", null);
    writeException(writer, "Colorful Shading Accent 1", "0", "71", "0", null);
    writeException(writer, "Colorful List Accent 1", "0", "72", "0", null);
    writeException(writer, "Colorful Grid Accent 1", "0", "73", "0", null);
    // Accents 2 to 6 each list all fourteen table styles in one contiguous run, with priorities 60
    // to 73 as in the base block.
    writeException(writer, "Light Shading Accent 2", "0", "60", "0", null);
    writeException(writer, "Light List Accent 2", "0", "61", "0", null);
    writeException(writer, "Light Grid Accent 2", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1 Accent 2", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2 Accent 2", "0", "64", "0", null);
    writeException(writer, "Medium List 1 Accent 2", "0", "65", "0", null);
    writeException(writer, "Medium List 2 Accent 2", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1 Accent 2", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2 Accent 2", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3 Accent 2", "0", "69", "0", null);
    writeException(writer, "Dark List Accent 2", "0", "70", "0", null);
    writeException(writer, "Colorful Shading Accent 2", "0", "71", "0", null);
    writeException(writer, "Colorful List Accent 2", "0", "72", "0", null);
    writeException(writer, "Colorful Grid Accent 2", "0", "73", "0", null);
    writeException(writer, "Light Shading Accent 3", "0", "60", "0", null);
    writeException(writer, "Light List Accent 3", "0", "61", "0", null);
    writeException(writer, "Light Grid Accent 3", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1 Accent 3", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2 Accent 3", "0", "64", "0", null);
    writeException(writer, "Medium List 1 Accent 3", "0", "65", "0", null);
    writeException(writer, "Medium List 2 Accent 3", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1 Accent 3", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2 Accent 3", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3 Accent 3", "0", "69", "0", null);
    writeException(writer, "Dark List Accent 3", "0", "70", "0", null);
    writeException(writer, "Colorful Shading Accent 3", "0", "71", "0", null);
    writeException(writer, "Colorful List Accent 3", "0", "72", "0", null);
    writeException(writer, "Colorful Grid Accent 3", "0", "73", "0", null);
    writeException(writer, "Light Shading Accent 4", "0", "60", "0", null);
    writeException(writer, "Light List Accent 4", "0", "61", "0", null);
    writeException(writer, "Light Grid Accent 4", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1 Accent 4", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2 Accent 4", "0", "64", "0", null);
    writeException(writer, "Medium List 1 Accent 4", "0", "65", "0", null);
    writeException(writer, "Medium List 2 Accent 4", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1 Accent 4", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2 Accent 4", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3 Accent 4", "0", "69", "0", null);
    writeException(writer, "Dark List Accent 4", "0", "70", "0", null);
    writeException(writer, "Colorful Shading Accent 4", "0", "71", "0", null);
    writeException(writer, "Colorful List Accent 4", "0", "72", "0", null);
    writeException(writer, "Colorful Grid Accent 4", "0", "73", "0", null);
    writeException(writer, "Light Shading Accent 5", "0", "60", "0", null);
    writeException(writer, "Light List Accent 5", "0", "61", "0", null);
    writeException(writer, "Light Grid Accent 5", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1 Accent 5", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2 Accent 5", "0", "64", "0", null);
    writeException(writer, "Medium List 1 Accent 5", "0", "65", "0", null);
    writeException(writer, "Medium List 2 Accent 5", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1 Accent 5", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2 Accent 5", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3 Accent 5", "0", "69", "0", null);
    writeException(writer, "Dark List Accent 5", "0", "70", "0", null);
    writeException(writer, "Colorful Shading Accent 5", "0", "71", "0", null);
    writeException(writer, "Colorful List Accent 5", "0", "72", "0", null);
    writeException(writer, "Colorful Grid Accent 5", "0", "73", "0", null);
    writeException(writer, "Light Shading Accent 6", "0", "60", "0", null);
    writeException(writer, "Light List Accent 6", "0", "61", "0", null);
    writeException(writer, "Light Grid Accent 6", "0", "62", "0", null);
    writeException(writer, "Medium Shading 1 Accent 6", "0", "63", "0", null);
    writeException(writer, "Medium Shading 2 Accent 6", "0", "64", "0", null);
    writeException(writer, "Medium List 1 Accent 6", "0", "65", "0", null);
    writeException(writer, "Medium List 2 Accent 6", "0", "66", "0", null);
    writeException(writer, "Medium Grid 1 Accent 6", "0", "67", "0", null);
    writeException(writer, "Medium Grid 2 Accent 6", "0", "68", "0", null);
    writeException(writer, "Medium Grid 3 Accent 6", "0", "69", "0", null);
    writeException(writer, "Dark List Accent 6", "0", "70", "0", null);
    writeException(writer, "Colorful Shading Accent 6", "0", "71", "0", null);
    writeException(writer, "Colorful List Accent 6", "0", "72", "0", null);
    writeException(writer, "Colorful Grid Accent 6", "0", "73", "0", null);
    // These five styles are visible primary styles with priorities 19, 21, 31, 32 and 33.
    writeException(writer, "Subtle Emphasis", "0", "19", "0", "1");
    writeException(writer, "Intense Emphasis", "0", "21", "0", "1");
    writeException(writer, "Subtle Reference", "0", "31", "0", "1");
    writeException(writer, "Intense Reference", "0", "32", "0", "1");
    writeException(writer, "Book Title", "0", "33", "0", "1");
    // Bibliography keeps the hidden defaults with priority 37 and no qFormat. TOC Heading matches
    // it except for priority 39 and qFormat 1.
    writeException(writer, "Bibliography", null, "37", null, null);
    writeException(writer, "TOC Heading", null, "39", null, "1");
    // Closing tags are produced by calling openTag with a slash-prefixed name. This call must
    // follow the last exception so the element nests correctly.
    writer.openTag("/w:latentStyles");
  }

  /**
   * Emits one w:lsdException for the named style, mapping each argument to the attribute of the
   * same meaning. It holds no state, so the order of calls is simply the order of the elements in
   * the output.
   */
  private static void writeException(
      XmlWriter writer,
      String name,
      String semiHidden,
      String uiPriority,
      String unhideWhenUsed,
      String qFormat) {
    writer.emptyTag(
        "w:lsdException",
        "w:name",
        name,
        "w:semiHidden",
        semiHidden,
        "w:uiPriority",
        uiPriority,
        "w:unhideWhenUsed",
        unhideWhenUsed,
        "w:qFormat",
        qFormat);
  }
}
