/*
 * Turns an HTML fragment into plain text. Characters outside angle brackets are copied, and each
 * tag's inner text is collected until its '>' arrives. finishTag then either adds a space before
 * item and cell tags or skips a whole title span. The output and tag buffers are reused by every
 * call.
 */
package com.zensario.search;

import java.util.HashSet;
import java.util.Set;

public final class HtmlStripper {

    /**
     * Bare tag names that get a space written before them, so neighbouring cell or item texts stay
     * apart.
     */
    private static final Set< String > listTags;

    static {
        listTags = new HashSet<> ();
        listTags.add ("li");
        listTags.add ("dt");
        listTags.add ("dd");
        listTags.add ("th");
        listTags.add ("td");
    }

    //__________________________________________________________________________

    private static final Set< String > titleSpans;

    static {
        // Whole tag texts, attributes included, matched exactly; extra attributes or other spacing
        // would not match.
        titleSpans = new HashSet<> ();
        titleSpans.add ("span class=\"part_title_n\"");
        titleSpans.add ("span class=\"chapter_title_n\"");
        titleSpans.add ("span class=\"appendix_title_n\"");
        titleSpans.add ("span class=\"heading1_n\"");
        titleSpans.add ("span class=\"heading2_n\"");
        titleSpans.add ("span class=\"heading3_n\"");
        titleSpans.add ("span class=\"heading4_n\"");
        titleSpans.add ("span class=\"heading5_n\"");
        titleSpans.add ("span class=\"image_caption_n\"");
        titleSpans.add ("span class=\"table_caption_n\"");
        titleSpans.add ("span class=\"code_caption_n\"");
        titleSpans.add ("span class=\"mark index\"");
        titleSpans.add ("span class=\"callout\"");
        titleSpans.add ("span class=\"callout bullet\"");
    }

    //__________________________________________________________________________

    private final StringBuilder output = new StringBuilder ();
    private final StringBuilder tag = new StringBuilder ();

    public final String strip (String html) {

        // Both buffers persist between calls, so they are cleared first.
        this.output.setLength (0);
        this.tag.setLength (0);

        boolean inTag = false;

        char c = 0;

        for (int j = 0; j < html.length (); j ++) {

            if ((c = html.charAt (j)) == '<')
                inTag = true;

            else if (inTag == true && c == '>') {
                inTag = false;
                // j may come back past a skipped span; the loop's j++ then moves beyond it.
                j = this.finishTag (html, j);
            }

            else if (inTag == true)
                this.tag.append (c);

            else
                this.output.append (c);
        }
        return this.output.toString ();
    }

    //__________________________________________________________________________

    // handles a finished tag; returns the position to continue from,
    // skipping the whole content of title spans
    private final int finishTag (String html, int j) {

        final boolean listItem = this.isListTag ();

        if (listItem)
            this.output.append (' ');

        else if (HtmlStripper.titleSpans.contains (this.tag.toString ())) {
            final int end = html.indexOf ("</span>", j);
            // end + 6 is the final '>' of the 7-character "</span>", which j++ then steps over;
            // with no closing span the rest of the input is dropped.
            j = (end == -1) ? html.length () : end + 6;
        }

        this.tag.setLength (0);

        return j;
    }

    private final boolean isListTag () {

        // Closing tags, empty tags and an output still empty get no space.
        if (this.tag.length() == 0 || this.tag.charAt (0) == '/' || this.output.length() == 0)
            return false;

        String t = this.tag.toString ();

        int i;

        if ((i = t.indexOf (' ')) != -1)
            t = t.substring (0, i);

        return HtmlStripper.listTags.contains (t);
    }
}
