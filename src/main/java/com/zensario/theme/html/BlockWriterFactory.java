/*
 * Picks the BlockWriter subclass that previews a given style. The style's own type is used, except
 * that a UserStyle is mapped from its name through UserStyleTypes. The resulting type is matched
 * against a fixed table, and unmatched types fall back to checks for admonition, box and character
 * types. When nothing matches, null is returned, so callers must expect no writer.
 */
package com.zensario.theme.html;

import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyle;
import com.zensario.theme.UserStyleTypes;

/** A BlockWriterFactory object encapsulates the logic for selecting the BlockWriter for a given Style type.
 */
public final class BlockWriterFactory {

    public static BlockWriter create(final Style style) {
        StyleType styleType = style.getType();
        // For user styles the type used for selection comes from their name rather than from
        // getType.
        if (style instanceof UserStyle) {
            styleType = UserStyleTypes.typeOf(style.getName());
        }
        BlockWriter writer = null;
        switch (styleType) {
            case GENERAL:
                writer = new ChapterOpening();
                break;
            case NORMAL:
                writer = new NormalWriter();
                break;
            // HEADING maps to the writer that renders all five heading levels in one preview.
            case HEADING:
                writer = new HeadingWriter();
                break;
            case HEADLINE:
                writer = new HeadlineWriter();
                break;
            case CODE:
                writer = new CodeBlock();
                break;
            case COMMAND:
                writer = new CommandBlock();
                break;
            case PRE:
                writer = new PreWriter();
                break;
            case BLOCKQUOTE:
                writer = new Blockquote();
                break;
            case EPIGRAPH:
                writer = new Epigraph();
                break;
            case ORDERED_LIST:
                writer = new OrderedListWriter();
                break;
            case UNORDERED_LIST:
                writer = new UnorderedLists();
                break;
            case DEFINITION_LIST:
                writer = new DefinitionList();
                break;
            case CALLOUT_LIST:
                writer = new CalloutList();
                break;
            case STEP1:
                writer = new TwoStepList();
                break;
            case IMAGE:
                writer = new ImageWriter();
                break;
            case TABLE:
                writer = new BrowserTable();
                break;
            case TOC:
                writer = new TableOfContents();
                break;
            case INDEX:
                writer = new IndexWriter();
                break;
            case FOOTNOTE:
                writer = new Footnotes();
                break;
            case SPACE:
                writer = new EmptyParagraph();
                break;
            case BLANK_PAGE:
                writer = new BlankPage();
                break;
            case HORIZONTAL_LINE:
                writer = new HorizontalLineWriter();
                break;
            // Types without a case leave writer null here and are handled below.
            default:
        }
        // Admonition types and BOX share one writer, character types get the sample-text writer,
        // and any other type stays null.
        if (writer == null) {
            if (styleType.isAdmonition() || styleType == StyleType.BOX) {
                writer = new Admonition();
            } else if (styleType.isCharacter()) {
                writer = new SampleText();
            }
        }
        return writer;
    }
}
