package com.zensario.pdf.preview;

import com.zensario.base.domain.Preference;
import com.zensario.font.FontFace;
import com.zensario.font.FontRegistry;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.element.Badge;
import com.zensario.pdf.element.Line;
import com.zensario.pdf.element.LineItem;
import com.zensario.pdf.element.PageLabelElement;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.element.TextLine;
import com.zensario.pdf.element.TextRun;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.font.StyleWrapperFont;
import com.zensario.pdf.syntax.font.type0.Type0Font;
import com.zensario.pdf.syntax.font.simple.StandardType1Font;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;
import com.zensario.theme.Border;
import com.zensario.theme.BorderRadius;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.StyleType;
import com.zensario.theme.html.LocalizedPoemText;
import com.zensario.util.AppUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a preview image of a theme's styles (paragraphs, labels, boxes) on a JPanel
 */
public class ThemePreviewPanel extends JPanel {

    /**
     * Serial Version ID
     */
    private static final long serialVersionUID = -7290369109560163214L;

    /**
     * Cache fonts
     */
    private static final Map<String, java.awt.Font> fontCache = new HashMap<String, java.awt.Font>();

    /**
     * Load the AWT font for a PDF font, cached by font file path
     */
    static Font loadFont(final PdfFont f) {

        // font file
        File fontFile = null;

        // standard
        if (f instanceof StandardType1Font) {

            // standard
            final StandardType1Font s = (StandardType1Font) f;

            // retrieve type
            StandardType1FontType sf = s.getFontType();

            // map to name
            if (sf == StandardType1FontType.HELVETICA) {
                // The standard Type 1 fonts are drawn with Liberation files from the registry. A
                // standard type not listed here leaves fontFile null, because this branch has no
                // embedded-file fallback.
                fontFile = FontRegistry.getInstance().findFace("LiberationSans").getFile();
            } else if (sf == StandardType1FontType.HELVETICA_OBLIQUE) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSans-Italic").getFile();
            } else if (sf == StandardType1FontType.HELVETICA_BOLD) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSans-Bold").getFile();
            } else if (sf == StandardType1FontType.HELVETICA_BOLD_OBLIQUE) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSans-BoldItalic").getFile();
            } else if (sf == StandardType1FontType.TIMES_ROMAN) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSerif").getFile();
            } else if (sf == StandardType1FontType.TIMES_ITALIC) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSerif-Italic").getFile();
            } else if (sf == StandardType1FontType.TIMES_BOLD) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSerif-Bold").getFile();
            } else if (sf == StandardType1FontType.TIMES_BOLD_ITALIC) {
                fontFile = FontRegistry.getInstance().findFace("LiberationSerif-BoldItalic").getFile();
            } else if (sf == StandardType1FontType.COURIER) {
                fontFile = FontRegistry.getInstance().findFace("LiberationMono").getFile();
            } else if (sf == StandardType1FontType.COURIER_OBLIQUE) {
                fontFile = FontRegistry.getInstance().findFace("LiberationMono-Italic").getFile();
            } else if (sf == StandardType1FontType.COURIER_BOLD) {
                fontFile = FontRegistry.getInstance().findFace("LiberationMono-Bold").getFile();
            } else if (sf == StandardType1FontType.COURIER_BOLD_OBLIQUE) {
                fontFile = FontRegistry.getInstance().findFace("LiberationMono-BoldItalic").getFile();
            }

        } else {

            // base font
            if (f instanceof Type0Font) {

                // base font
                final Type0Font t = (Type0Font) f;

                // font name
                String fontName = t.getFontProgram().getName();

                // check usual dirs
                final FontRegistry r;
                final FontFace m;
                // A fallback file is used only when the registry knows this font, that font names
                // a non-blank fallback, and the fallback also resolves. In every other case the
                // PDF font's own file is used below.
                if ((m = (r = FontRegistry.getInstance()).findFace(fontName)) != null) {

                    // fallback?
                    String fallback;
                    if (StringUtils.isNotBlank(fallback = m.getFallbackName())) {

                        // check fall
                        final FontFace fallbackFont;
                        if ((fallbackFont = r.findFace(fallback)) != null) {
                            fontFile = fallbackFont.getFile();
                        }

                    }

                }

            }

            // not found?
            if (fontFile == null) {

                // embedded
                fontFile = f.getFile();
            }

        }

        java.awt.Font font;
        // The cache is static, so all panels share it. It is keyed by font file path, so each file
        // is parsed once no matter how many styles use it.
        if ((font = fontCache.get(fontFile.getPath())) == null) {

            // attempt load
            InputStream i1 = null;
            // Every file is read as TrueType. Any read or parse failure is rethrown unchecked, and
            // the stream is closed in the finally block whether or not loading succeeded.
            try {

                // load font
                i1 = Files.newInputStream(fontFile.toPath());

                // font
                font = java.awt.Font.createFont(Font.TRUETYPE_FONT, i1);

                // store in cache
                fontCache.put(fontFile.getPath(), font);

            } catch (Exception ex) {

                // +
                throw new RuntimeException(ex);

            } finally {

                // close
                AppUtils.textHelper.closeQuietly(i1);

            }

        }

        // return instance
        return font;

    }

    /**
     * Locale
     */
    private Locale textLocale = Locale.KOREAN;

    /**
     * Rendering styles
     */
    PdfDocumentBuilder styles;

    /**
     * Style name
     */
    private final String styleName;

    /**
     * Current line position
     */
    float cursorY;

    /**
     * Current horizontal position
     */
    private float cursorX;

    /**
     * Current font size
     */
    private float fontSize;

    /**
     * Color override
     */
    private Color colorOverride;

    /**
     * Draw text
     */
    protected boolean drawText = true;

    /**
     * Constructor
     */
    protected ThemePreviewPanel() {
        // The default constructor uses the "normal" style for the middle sample paragraph.
        this("normal");
    }

    /**
     * Constructor
     *
     * @param styleName style used for the sample paragraph
     */
    public ThemePreviewPanel(String styleName) {

        // style name
        this.styleName = styleName;

    }

    /**
     * This is the locale used to choose the sample verses.
     */
    public final Locale getTextLocale() {
        return this.textLocale;
    }

    /**
     * This override only stores the text locale and does not pass the value on to JPanel.
     */
    @Override
    public void setLocale(final Locale l) {
        this.textLocale = l;
    }

    public final float getCursorX() {
        return this.cursorX;
    }

    public final void setCursorX(final float f) {
        this.cursorX = f;
    }

    public final String renderPreviewFile() {

        // size
        final int l;
        // Only these exact classes get the taller 1000 pt canvas, because getClass is compared
        // directly and subclasses do not match. For example, 1000 * 96 / 72 gives 1333 px and 800
        // pt gives 1066 px.
        if (this.getClass() == HeadingBlock.class || this.getClass() == TableOfContentsPreview.class) {
            l = (int) (1000 * (float) 96 / (float) 72);
        } else {
            l = (int) (800 * (float) 96 / (float) 72);
        }

        // generate
        return this.renderPreviewImage(l);

    }

    /**
     * Render image to file system
     *
     * @return name of the written image file
     */
    private String renderPreviewImage(final int i1) {

        // panel size
        this.setSize((int) (600 * (float) 96 / (float) 72), i1);

        // reset offsets
        this.cursorY = 0;
        // The offsets are reset here, but paintComponent also resets them, so the retry starts
        // from a clean cursor.
        this.cursorX = 0;

        // render image
        BufferedImage image = null;
        Graphics g = null;

        // If painting moved cursorY past the image height, the preview is rendered again at
        // cursorY + 10 px. The finally block still disposes this attempt's graphics and image
        // before the retry result is returned.
        try {

            // render
            image = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);

            // generate image
            g = image.getGraphics();

            // render image
            this.paint(g);

            // check content
            if (this.cursorY > this.getHeight()) {

                // rerun
                return this.renderPreviewImage((int) this.cursorY + 10);

            }

            // create target file
            final File target = new File(Preference.THEME_PREVIEW_DIR.getDirectory(), AppUtils.generateRandomHex() + ".png");

            // write image
            ImageIO.write(image, "png", target);

            // return file
            return target.getName();

        } catch (IOException ioe) {

            // error
            throw new RuntimeException(ioe);

        } finally {

            // dispose
            if (g != null) {
                // The graphics context is disposed even when writing fails or a retry is returned.
                g.dispose();
            }

            // dispose
            if (image != null) {
                // flush releases the image's cached resources after every attempt.
                image.flush();
            }

        }

    }

    @Override
    protected void paintComponent(final Graphics g) {

        // graphics
        final Graphics2D g2 = (Graphics2D) g;

        // smooth text
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Shape antialiasing smooths the circles, borders and curved corners as well as the text.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // white background
        g2.setBackground(Color.WHITE);

        // clear
        g2.clearRect(0, 0, this.getWidth(), this.getHeight());

        // default left
        this.cursorX = 0;

        // start
        this.cursorY = 10;

        // draw content
        this.drawSamples(g2);

    }

    /**
     * Draw content
     */
    protected void drawSamples(final Graphics2D g) {

        // intro
        this.colorOverride = new Color(198, 198, 198);

        // draw intro
        this.drawParagraph(g, new Paragraph(LocalizedPoemText.getVerseOne(this.textLocale), this.styles.getRenderer().findFont("normal")));

        // disable
        this.colorOverride = null;

        // draw theme content
        this.drawParagraph(g, new Paragraph(LocalizedPoemText.getVerseTwo(this.textLocale), this.styles.getRenderer().findFont(this.styleName)));

        // closing paragraph
        this.colorOverride = new Color(198, 198, 198);

        // draw closing text
        final Paragraph p = new Paragraph(LocalizedPoemText.getYearningVerse(this.textLocale), this.styles.getRenderer().findFont("normal"));

        // top margin
        this.cursorY += p.getSpaceBefore() * 96 / 72;

        // text
        this.drawParagraph(g, p);

        // spacing
        this.cursorY += p.getSpaceAfter() * 96 / 72;

        // disable
        this.colorOverride = null;

    }

    /**
     * Draw text with a named style at standard width
     */
    protected final void drawLabel(final Graphics2D g, final String key, final String value) {
        this.drawLabel(g, key, value, 500F);
    }

    /**
     * Draw text with a named style
     */
    protected final void drawLabel(final Graphics2D g, final String key, final String value, final float size) {

        // draw content
        this.drawLineWrapped(g, key, value, size, false);

    }

    /**
     * Draw text with a resolved style
     */
    private void drawRun(final Graphics2D g, final String key1, final ComputedStyle value, final float size) {

        // draw content
        this.drawRunWrapped(g, key1, value, size, false);

    }

    /**
     * Draw text with a named style, optionally removing the first line's extent
     */
    protected final void drawLineWrapped(final Graphics2D g, final String key, final String value, final float size, final boolean indent) {

        // draw content
        this.drawRunWrapped(g, key, this.styles.getRenderer().findFont(value), size, indent);

    }

    /**
     * Draw text with a resolved style, optionally removing the first line's extent
     */
    private void drawRunWrapped(final Graphics2D g, final String key, final ComputedStyle value, final float size, final boolean indent) {

        // draw content
        this.drawParagraphLines(g, new Paragraph(key, value), size, indent);

    }

    /**
     * Draw paragraph at standard width
     */
    private void drawParagraph(final Graphics2D g, final Paragraph p) {

        // draw at standard paragraph width
        this.drawParagraphWidth(g, p, 500F);

    }

    /**
     * Draw paragraph
     */
    private void drawParagraphWidth(final Graphics2D g, final Paragraph p, final float width) {

        // the given width is not used; lines always wrap at 500
        this.drawParagraphLines(g, p, 500F, false);

    }

    /**
     * Draw paragraph line by line
     */
    private void drawParagraphLines(final Graphics2D g, final Paragraph p, final float width, final boolean indent) {

        // lines
        final List<TextLine> pLines = p.layoutLines(width);

        // line max width
        final int max1 = pLines.size();
        // Each line moves cursorY down by its ascent in px before drawing, so cursorY is the
        // baseline of the line being drawn.
        for (int i = 0; i < max1; i++) {

            // line
            TextLine l = pLines.get(i);

            // ascent (get minimum height for block type)
            float h = l.ascentHeight();

            // redo
            if (indent) {

                // first line
                if (i == 0) {
                    // With indent set, only the first line's advance is reduced by its largest
                    // extent, which pulls that line up.
                    h -= l.getMaxExtent();
                }

            }

            // advance position but convert height
            this.cursorY += (h * 96 / 72);

            // draw line content
            drawLineBoxes(g, l);

        }

    }

    /**
     * Draw text segments for each group
     *
     * @param line line to draw
     */
    private void drawLineBoxes(final Graphics2D g, final TextLine line) {

        // horizontal position within the line (the field itself is not advanced)
        float x = this.cursorX;

        // segments
        final List<Line> segments = line.getSegments();

        // loop
        final int max2 = segments.size();
        // Segments are laid out left to right from a local x. cursorX itself is never advanced, so
        // the next line starts at the same left edge.
        for (int j = 0; j < max2; j++) {

            // save
            final float startX = x;

            // font size (boxes and text)
            float fontWidth = segments.get(j).getWidth();
            // The segment width in px is kept separately because fontWidth is reused as the
            // per-item advance in the loops below. The background and the decorations both span
            // this full segment width.
            float fontWidth1 = (fontWidth * 96 / 72);

            // style
            final ComputedStyle computedStyle = segments.get(j).getContext();
            float computedSize = computedStyle.getFontSize();

            // update
            this.fontSize = (computedSize * 96 / 72);

            // draw item background
            this.drawBlockBackground(g, computedStyle, startX, fontWidth1);

            // font
            final PdfFont pdfFont = computedStyle.getFont();
            Font f = loadFont(pdfFont);
            // For a StyleWrapperFont, bold and italic come from deriving the style on the loaded
            // file's AWT font.
            if (pdfFont instanceof StyleWrapperFont) {

                // font
                final StyleWrapperFont swf = (StyleWrapperFont) pdfFont;

                // check bold/italic
                if (swf.isBold() && swf.isItalic()) {
                    // When both flags are set they are combined into one style; otherwise only one
                    // flag is applied.
                    f = f.deriveFont(java.awt.Font.BOLD | java.awt.Font.ITALIC);
                } else if (swf.isBold()) {
                    f = f.deriveFont(java.awt.Font.BOLD);
                } else if (swf.isItalic()) {
                    f = f.deriveFont(java.awt.Font.ITALIC);
                }

            }

            // apply
            g.setFont(f.deriveFont(this.fontSize));

            // color
            g.setColor((this.colorOverride != null) ? this.colorOverride : computedStyle.getColor());

            // spacing
            float spacing;

            // letter spacing
            float groupSpacing;
            // Only positive letter spacing is added to the line's spacing. Zero or negative letter
            // spacing leaves only the line spacing.
            if ((groupSpacing = computedStyle.getLetterSpacing()) > 0) {

                // larger
                spacing = groupSpacing + line.getSpacing();

            } else {

                // line spacing only
                spacing = line.getSpacing();

            }

            // spacing
            if (spacing > 0) {

                // apply
                spacing = (spacing * 96 / 72);

                // find all runs
                for (LineItem c : segments.get(j).getItems()) {

                    // ensure string
                    if (this.drawText && c instanceof TextRun) {

                        // text
                        String txt = c.toString();

                        // draw character by character
                        float x_letter = x;
                        // With extra spacing, glyphs are drawn one at a time. Each advance is 1.3
                        // times the style's character width plus the spacing in px. The item's own
                        // width still decides where the next item starts.
                        for (int m = 0; m < txt.length(); m++) {

                            // draw char
                            g.drawString(java.lang.Character.toString(txt.charAt(m)), x_letter, this.cursorY);

                            // width
                            final double w = 1.3D * computedStyle.getCharWidth(txt.charAt(m));

                            // advance
                            x_letter += (float) (w + (double) spacing);

                        }

                    } else if (c instanceof PageLabelElement) {

                        // draw bullet with label
                        this.drawBullet(g, x, c, computedStyle);

                    } else if (c instanceof Badge) {

                        // draw bullet (colored border)
                        this.drawIcon(g, x, c);
                    }

                    // advance
                    fontWidth = c.getWidth();
                    // Every item, drawn or not, advances x by its width converted to px. Skipped
                    // text therefore keeps its space when drawText is false.
                    fontWidth = (fontWidth * 96 / 72);

                    // advance
                    x += fontWidth;

                }

            } else {

                // find all runs
                for (LineItem e : segments.get(j).getItems()) {

                    // Ensure text only
                    if (this.drawText && e instanceof TextRun) {

                        // adjust y if within segment
                        float y = this.cursorY;
                        // Text in a segment that has a box is raised 7 px above the baseline.
                        if (segments.get(j).hasBox()) {
                            y -= 7;
                        }

                        // draw text
                        g.drawString(e.toString(), x, y);

                    } else if (e instanceof PageLabelElement) {

                        // draw bullet with label
                        this.drawBullet(g, x, e, computedStyle);

                    } else if (e instanceof Badge) {

                        // draw bullet with color
                        this.drawIcon(g, x, e);

                    }

                    // advance
                    fontWidth = e.getWidth();
                    // The advance matches the spaced branch, so both paths place items at the same
                    // positions.
                    fontWidth = (fontWidth * 96 / 72);

                    // advance
                    x += fontWidth;

                }

            }

            // decorations
            this.drawDecorationLines(g, computedStyle, startX, fontWidth1);

        }

    }

    /**
     * Draw filled circle with text
     */
    private void drawBullet(final Graphics2D g, final float x, final LineItem bullet, final ComputedStyle style) {

        // default
        Color color;
        // With no background color the circle is black, and with no text color the label is white.
        if ((color = style.getBackgroundColor()) == null) {
            color = Color.BLACK;
        }

        // color
        g.setColor(color);

        // draw filled circle
        g.fillOval((int) x, (int) this.cursorY - 12, 15, 15);

        // default
        Color color1;
        if ((color1 = style.getColor()) == null) {
            color1 = Color.WHITE;
        }

        // color
        g.setColor(color1);

        // smaller
        g.setFont(g.getFont().deriveFont((float) 10));

        // draw text
        g.drawString(bullet.toString(), x + 5, this.cursorY - 1);

    }

    /**
     * Draw outline circle with text
     */
    private void drawIcon(final Graphics2D g, final float x, final LineItem bullet) {

        // color
        g.setColor(new Color(66, 133, 244));

        // draw circle outline
        g.drawOval((int) x, (int) this.cursorY - 15, 24, 24);

        // text color
        Color color1 = new Color(66, 133, 244);

        // color
        g.setColor(color1);

        // smaller
        g.setFont(g.getFont().deriveFont((float) 13));

        // draw text
        g.drawString(bullet.toString(), x + 8, this.cursorY + 1);

    }

    /**
     * Draw segment only
     */
    protected final void drawStyledText(final Graphics2D g, final String key, final float x, final float y, final ComputedStyle style) {

        // font
        final PdfFont pdfFont = style.getFont();
        // This resolves the font the same way as segment drawing, so standalone text matches the
        // wrapped paragraphs.
        Font f = loadFont(pdfFont);
        if (pdfFont instanceof StyleWrapperFont) {

            // font
            final StyleWrapperFont swf = (StyleWrapperFont) pdfFont;

            // check bold/italic
            if (swf.isBold() && swf.isItalic()) {
                f = f.deriveFont(java.awt.Font.BOLD | java.awt.Font.ITALIC);
            } else if (swf.isBold()) {
                f = f.deriveFont(java.awt.Font.BOLD);
            } else if (swf.isItalic()) {
                f = f.deriveFont(java.awt.Font.ITALIC);
            }

        }

        // apply
        g.setFont(f.deriveFont(style.getFontSize() * 96 / 72));

        // color
        g.setColor((this.colorOverride != null) ? this.colorOverride : style.getColor());

        // run
        g.drawString(key, x, y);

    }

    /**
     * Draw a filled tile with background color
     */
    private void drawBlockBackground(final Graphics2D g, final ComputedStyle style, final float x, final float width) {

        // exists?
        if ((style.getBackgroundColor() == null) || style.getStyle().getType() == StyleType.CALLOUT) {
            // No tile is painted when there is no background color or the style is a callout.
            return;
        }

        // Position block background to accommodate text descent
        final float yPos = this.cursorY - (style.getDescent() * 96 / 72) - this.fontSize - 1;

        // background rectangle
        final Rectangle2D.Float tile = new Rectangle2D.Float(x, yPos, width, this.fontSize + 2);

        // paint
        g.setColor(style.getBackgroundColor());

        // draw rectangle
        g.fill(tile);

    }

    /**
     * Draw text-decoration lines (underline, overline, line-through)
     */
    private void drawDecorationLines(final Graphics2D g, final ComputedStyle style, final float x, final float width) {

        // skip?
        if (!style.hasTextDecoration()) {
            return;
        }

        // convert metrics to pixels
        final float ascentPt = style.getAscent() * 96 / 72;
        // Font metrics are converted from pt to px before being offset from the baseline.
        final float descentPt = style.getDescent() * 96 / 72;
        final float lineGapPt = style.getLineGap() * (float) 96 / (float) 72;

        // end x
        final float endX = x + width;

        // underline
        if (style.hasUnderline()) {

            // position below baseline
            final float underlineY = this.cursorY - lineGapPt;
            // The underline is placed at cursorY minus the line gap.
            g.draw(new Line2D.Float(x, underlineY, endX, underlineY));

        }

        // overline
        if (style.hasOverline()) {

            // position above ascent
            final float overlineY = this.cursorY - ascentPt;
            g.draw(new Line2D.Float(x, overlineY, endX, overlineY));

        }

        // line-through
        if (style.hasLineThrough()) {

            // position at middle of text
            final float strikeY = this.cursorY - descentPt - (ascentPt - descentPt) / 2;
            // The strike line sits between the descent and ascent offsets, measured up from the
            // baseline.
            g.draw(new Line2D.Float(x, strikeY, endX, strikeY));

        }

    }

    /**
     * Retrieve style by name
     */
    protected final ComputedStyle getStyle(final String key) {

        // retrieve style
        return this.styles.getRenderer().findFont(key);

    }

    /**
     * Convert pt to px
     */
    protected static float toPixels(final float pt) {
        // For example 12 pt becomes 16 px.
        return pt * 96 / 72;
    }

    /**
     * Draw text with a named style and its horizontal margins at standard width
     */
    protected final void drawBoxed(final Graphics2D g, final String key, final String value) {
        // This uses the standard 500 pt width, the same as plain paragraphs.
        this.drawRunStyled(g, key, value, 500F);
    }

    /**
     * Draw text with a style overlay and its horizontal margins at standard width
     */
    protected final void drawLabelStyled(final Graphics2D g, final String key, final StyleOverlay style) {
        // This is the overlay variant and also uses the fixed 500 pt width.
        this.drawBlock(g, key, style, 500F);
    }

    /**
     * Draw text with a named style and its horizontal margins
     */
    protected final void drawRunStyled(final Graphics2D g, final String key, final String style, final float size) {

        // draw content
        this.drawBlock(g, key, this.getStyle(style), size);

    }

    /**
     * Draw text inside the style's horizontal margins
     */
    private void drawBlock(final Graphics2D g, final String key, final ComputedStyle block, final float width) {

        // total insets
        final float insets = width - block.getMarginLeft() - block.getMarginRight();

        // safe
        final float saved = this.cursorX;

        // margin
        this.cursorX += ThemePreviewPanel.toPixels(block.getMarginLeft());

        // draw with size
        this.drawRun(g, key, block, insets);

        // restore
        this.cursorX = saved;

    }

    /**
     * Draw text inside the style's horizontal margins, removing the first line's extent
     */
    private void drawBlockIndented(final Graphics2D g, final String key, final ComputedStyle block, final float width, final boolean indent) {

        // total insets
        final float insets = width - block.getMarginLeft() - block.getMarginRight();

        // safe
        final float saved = this.cursorX;

        // margin
        this.cursorX += ThemePreviewPanel.toPixels(block.getMarginLeft());

        // draw with size
        this.drawRunWrapped(g, key, block, insets, true);

        // restore
        this.cursorX = saved;

    }

    /**
     * Shift the start position right when any of the styles would start left of zero
     */
    protected final void applyNegativeMargin(final String... style) {

        // least amount of indent
        float px = 0;
        // px starts at 0, so only negative margin plus indent totals count. The smallest one sets
        // cursorX outright instead of adding to it.
        for (String s : style) {

            // negative margin
            px = Math.min(px, this.getStyle(s).getMarginLeft() + this.getStyle(s).getTextIndent());

        }

        // margin
        if (px < 0) {
            this.cursorX = -ThemePreviewPanel.toPixels(px);
        }

    }

    /**
     * Advance by the larger of the first style's bottom margin and the second style's top margin
     */
    protected final void advanceByMax(final String style1, final String style2) {

        // styles
        final ComputedStyle up = this.getStyle(style1);
        // Only the larger of the two margins is added, so the adjoining margins collapse into one
        // gap.
        final ComputedStyle down = this.getStyle(style2);

        // margins
        final float maxMargin = Math.max(up.getMarginBottom(), down.getMarginTop());

        // add height
        this.cursorY += ThemePreviewPanel.toPixels(maxMargin);

    }

    /**
     * Advance vertically by the given height in points
     */
    protected final void advanceBy(final float height) {

        // add height
        this.cursorY += ThemePreviewPanel.toPixels(height);

    }

    /**
     * Draw box without header
     */
    protected final void drawBoxed2(final Graphics2D g, final String header, final String contents) {

        // draw content
        this.drawBox(g, null, null, header, contents);

    }

    /**
     * Draw box with optional background and border support
     */
    protected final void drawBox(final Graphics2D g, final String header, final String headerStyle, final String contents, final String textStyle) {

        // style
        final ComputedStyle style = this.getStyle(textStyle);

        // apply ascent (for box)
        this.cursorY += style.getAscent();

        // internal margin
        final float marginTop = ThemePreviewPanel.toPixels(style.getPaddingTop());
        // Padding is converted to px once here and reused by both content passes.
        final float marginBottom = ThemePreviewPanel.toPixels(style.getPaddingBottom());
        // Only the left padding moves cursorX. Right padding only narrows innerWidth.
        final float marginLeft = ThemePreviewPanel.toPixels(style.getPaddingLeft());

        // draw segments
        final Rectangle2D.Float box = new Rectangle2D.Float();

        // store original x
        final float original = cursorX;

        // initialize
        box.x = this.cursorX + ThemePreviewPanel.toPixels(style.getMarginLeft());
        // The box top is taken after the raw ascent has been added to cursorY.
        box.y = this.cursorY;
        // The box width is 500 pt minus the horizontal margins, converted to px.
        box.width = ThemePreviewPanel.toPixels((500.0F - style.getMarginLeft() - style.getMarginRight()));

        // apply
        this.cursorX = box.x + marginLeft;

        // margins
        if (marginTop > 0) {
            // Top padding is skipped when it is zero or negative.
            this.cursorY += marginTop;
        }

        // inner width
        float innerWidth = 500.0F - style.getMarginLeft() - style.getMarginRight() - style.getPaddingLeft() - style.getPaddingRight();

        // content
        this.drawBoxContent(g, header, headerStyle, contents, textStyle, innerWidth);

        // restore original margin
        this.cursorX = original;

        // bottom padding
        if (marginBottom > 0) {
            // The box height covers everything from its top down through the bottom padding, so it
            // has to be computed after the content is drawn.
            this.cursorY += marginBottom;
        }

        // size
        box.height = this.cursorY - box.y;

        // border
        final Border border;

        // check radius
        final BorderRadius radius = (border = style.getBorders()).getRadius();

        // line width
        final Stroke originalStroke = g.getStroke();

        // background fill
        if (border.hasColors()) {

            // background color
            Color c = style.getBackgroundColor();

            // paint
            g.setColor(c);

            // fill
            g.fill(this.createBorderShape(box.x, box.y, box.width, box.height, radius));

        }

        // CHECK BACKGROUND IMAGE
        final BackgroundImage image = new BackgroundImage(style);

        // draw background
        image.draw(g, box.x, box.y, box.width, box.height);

        // TOP
        if (border.hasTop()) {

            // TOP
            this.drawTopBorder(g, box, border, radius);

        }

        // BOTTOM
        if (border.hasBottom()) {

            // draw bottom
            this.drawBottomBorder(g, box, border, radius);

        }

        // RIGHT
        if (border.hasRight()) {

            // draw right side
            this.drawLeftBorder(g, box, border, radius);

        }

        // LEFT
        if (border.hasLeft()) {

            // draw left side
            this.drawRightBorder(g, box, border, radius);

        }

        // restore line width
        g.setStroke(originalStroke);

        // draw the content again on top of the filled background
        if (border.hasColors()) {

            // reset y
            this.cursorY = box.y;

            // apply
            this.cursorX = box.x + marginLeft;

            // margins
            if (marginTop > 0) {
                // When a background is filled, it paints over the first pass. The content is
                // therefore drawn again from the same start, and cursorY ends at the same bottom
                // as the first pass.
                this.cursorY += marginTop;
            }

            // content
            this.drawBoxContent(g, header, headerStyle, contents, textStyle, innerWidth);

            // restore original margin
            this.cursorX = original;

            // correct bottom only
            if (marginBottom > 0) {
                this.cursorY += marginBottom;
            }

        }

    }

    /**
     * Draw box content (isolated for re-use)
     */
    private void drawBoxContent(final Graphics2D g, final String header, final String headerStyle, final String contents, final String textStyle, final float innerWidth) {

        // header
        if (StringUtils.isNotBlank(header) && StringUtils.isNotBlank(headerStyle)) {

            // style
            final ComputedStyle style2 = this.getStyle(headerStyle);

            // top margin
            this.advanceBy(style2.getMarginTop());

            // draw
            this.drawBlockIndented(g, header, style2, innerWidth, true);

            // close margin
            this.advanceBy(style2.getMarginBottom());

        }

        // draw label
        this.drawLineWrapped(g, contents, textStyle, innerWidth, true);

    }

    /**
     * Draw top border line
     */
    private void drawTopBorder(final Graphics2D g, final Rectangle2D.Float box, final Border border, final BorderRadius radius) {

        // side
        final BorderSide top;

        // line width
        float lineWidth = (top = border.getTop()).getWidth();

        // top y
        float sx = box.x;
        // ex is the box width, not an end x. Lines run from sx to sx + ex.
        float sy = box.y;
        float ex = box.width;

        // double borders use two lines of a third of the width each
        if (top.isDouble()) {

            // new width
            lineWidth /= 3;

            // correct start y
            sy -= lineWidth;

        }

        // apply width
        g.setStroke(ThemePreviewPanel.createBorderStroke(top));

        // paint
        g.setColor(top.getColor());

        // double uses 2 lines
        if (top.isDouble()) {

            // single line
            g.draw(new Line2D.Float(sx, sy, sx + ex, sy));

            // second line
            float startXActual = sx;
            // The inner line of a double border starts at the full width.
            float lineWidthActual = ex;

            // shorten the inner line where the sides are double too
            final BorderSide left, right;
            // The inner line is shortened by two thirds of the width of any double side border, so
            // it stays inside that side's outer line.
            if (border.hasLeft() && (left = border.getLeft()).isDouble()) {

                // delta
                float delta = (2 * left.getWidth() / 3);

                // updated
                startXActual += delta;
                // Shortening at the left both moves the start right and reduces the length.
                lineWidthActual -= delta;

            }

            if (border.hasRight() && (right = border.getRight()).isDouble()) {

                // delta
                float delta = (2 * right.getWidth() / 3);

                // updated
                lineWidthActual -= delta;

            }

            // single line
            g.draw(new Line2D.Float(startXActual, sy + (2 * lineWidth), startXActual + lineWidthActual, sy + (2 * lineWidth)));

        } else {

            // emulate radius
            final float tl = ThemePreviewPanel.toPixels(radius.getTopLeft());
            final float tr = ThemePreviewPanel.toPixels(radius.getTopRight());

            // visual approximation if required (ex is width)
            final Path2D.Float p = new Path2D.Float();

            // approximate endpoint
            if (tl > 0) {
                
                // Start below the corner and curve into the top edge
                p.moveTo(sx, sy + tl);
                // The quadratic curve uses the corner as its control point to approximate the
                // rounded radius.
                p.quadTo(sx, sy, sx + tl, sy);
                
            } else {
                
                // Start at exact corner for square corners
                p.moveTo(sx, sy);
                
            }

            // right corner
            if (tr > 0) {
                
                // Line to before corner, then curve
                p.lineTo(sx + ex - tr, sy);
                p.quadTo(sx + ex, sy, sx + ex, sy + tr);
                
            } else {
                
                // Line straight to corner
                p.lineTo(sx + ex, sy);
                
            }

            // draw solid banner line
            g.draw(p);

        }

    }

    /**
     * Draw bottom border line
     */
    private void drawBottomBorder(final Graphics2D g, final Rectangle2D.Float box, final Border border, final BorderRadius radius) {

        // side
        final BorderSide bottom;

        // line width
        float lineWidth = (bottom = border.getBottom()).getWidth();

        // bottom y
        float sx = box.x;
        // The bottom edge lies at box.y + box.height, and the double-border offset moves it
        // downward.
        float sy = box.y + box.height;
        float ex = box.width;

        // double borders use two lines of a third of the width each
        if (bottom.isDouble()) {

            // new width
            lineWidth /= 3;

            // correct start y
            sy += lineWidth;

        }

        // apply width
        g.setStroke(ThemePreviewPanel.createBorderStroke(bottom));

        // paint
        g.setColor(bottom.getColor());

        // double uses 2 lines
        if (bottom.isDouble()) {

            // single line
            g.draw(new Line2D.Float(sx, sy, sx + ex, sy));

            // second line
            float startXActual = sx;
            float lineWidthActual = ex;

            // shorten the inner line where the sides are double too
            final BorderSide left, right;
            if (border.hasLeft() && (left = border.getLeft()).isDouble()) {

                // delta
                float delta = (2 * left.getWidth() / 3);

                // updated
                startXActual += delta;
                lineWidthActual -= delta;

            }

            if (border.hasRight() && (right = border.getRight()).isDouble()) {

                // delta
                float delta = (2 * right.getWidth() / 3);

                // updated
                lineWidthActual -= delta;

            }

            // draw
            g.draw(new Line2D.Float(startXActual, sy - (2 * lineWidth), startXActual + lineWidthActual, sy - (2 * lineWidth)));

        } else {

            // border-radius (simulated with quadratic curves)
            final float br = ThemePreviewPanel.toPixels(radius.getBottomRight());
            final float bl = ThemePreviewPanel.toPixels(radius.getBottomLeft());

            // visual approximation if required (ex is width)
            final Path2D.Float p = new Path2D.Float();

            // approximate endpoint
            if (br > 0) {
                
                // Start above the bottom right corner and curve into the bottom edge
                p.moveTo(sx + ex, sy - br);
                // The bottom path is traced right to left, starting above the bottom-right corner.
                p.quadTo(sx + ex, sy, sx + ex - br, sy);
                
            } else {
                
                // Start at exact corner for square corners
                p.moveTo(sx + ex, sy);
                
            }

            // left corner
            if (bl > 0) {
                
                // Line to after corner, then curve
                p.lineTo(sx + bl, sy);
                // The path ends above the bottom-left corner by the radius.
                p.quadTo(sx, sy, sx, sy - bl);
                
            } else {
                
                // Line straight to corner
                p.lineTo(sx, sy);
                
            }

            // draw
            g.draw(p);

        }

    }

    /**
     * Draw the right border line
     */
    private void drawLeftBorder(final Graphics2D g, final Rectangle2D.Float box, final Border border, final BorderRadius radius) {

        // side
        final BorderSide right;

        // line width
        float lineWidth = (right = border.getRight()).getWidth();

        // double borders use two lines of a third of the width each
        if (right.isDouble()) {

            // new width
            lineWidth /= 3;

        }

        // right x
        final float sx = box.x + box.width - (lineWidth / 2);

        // coordinates (all px)
        float sy = box.y;
        // The side line spans the box height, then is trimmed or extended where it meets the top
        // and bottom borders.
        float sh = box.height;

        // CHECK TOP
        if (border.hasTop()) {

            // coordinate
            final BorderSide top;

            // valid
            if ((top = border.getTop()).isDouble() && right.isDouble()) {

                // half of the thin line width
                float offset = (float) (0.5 * (top.getWidth() / 3));

                // new position
                sy -= offset;
                // When both meeting sides are double, the side line reaches half a thin line past
                // the box edge so the outer lines join up. Otherwise it stops half the top
                // border's width inside.
                sh += offset;

            } else {

                // normal
                sy += (top.getWidth() / 2);

                // intersection will cause overlap
                sh -= (top.getWidth() / 2);

            }

        }

        // FOR BOTTOM SUBTRACT THICKNESS FROM HEIGHT
        if (border.hasBottom()) {

            // use thickness
            final BorderSide bottom2;

            // both double?
            if ((bottom2 = border.getBottom()).isDouble() && right.isDouble()) {

                // last adjust
                sh += (float) (0.5 * (bottom2.getWidth() / 3));

            } else {

                // width
                sh -= (bottom2.getWidth() / 2);

            }

        }

        // corner radii
        final float topRight = ThemePreviewPanel.toPixels(radius.getTopRight()), bottomRight = ThemePreviewPanel.toPixels(radius.getBottomRight());

        // line to +topRight and stop at -bottomRight
        final Line2D.Float l = new Line2D.Float(sx, sy + topRight, sx, sy + sh - bottomRight);

        // set stroke
        g.setStroke(ThemePreviewPanel.createBorderStroke(right));

        // color
        g.setColor(right.getColor());

        // draw straight line
        g.draw(l);

        // if double, draw the inner line
        if (right.isDouble()) {

            // INNER ADJUSTMENTS
            float x1 = sx - (lineWidth * 2);
            // The inner line sits two thin-line widths inside the outer one. For a 6 pt double
            // border that is 2 * 2 = 4.
            float y1 = sy;
            float h1 = sh;

            // conditions
            final BorderSide top, bottom;
            if (border.hasTop() && (top = border.getTop()).isDouble()) {

                // adjust y and height
                float delta = (2 * top.getWidth() / 3);

                // recalculate
                y1 += delta;
                // The inner line starts below the top border's two thirds and loses that much
                // height.
                h1 -= delta;

            }

            if (border.hasBottom() && (bottom = border.getBottom()).isDouble()) {

                // height only
                float delta = (2 * bottom.getWidth() / 3);

                // subtract
                h1 -= delta;

            }

            // draw inner border line
            g.draw(new Line2D.Float(x1, y1 + topRight, x1, y1 + h1 - bottomRight));

        }

    }

    /**
     * Draw the left border line
     */
    private void drawRightBorder(final Graphics2D g, final Rectangle2D.Float box, final Border border, final BorderRadius radius) {

        // side
        final BorderSide left;

        // line width
        float lineWidth = (left = border.getLeft()).getWidth();

        // double borders use two lines of a third of the width each
        if (left.isDouble()) {

            // new width
            lineWidth /= 3;

        }

        // left x
        final float sx = box.x + (lineWidth / 2);

        // coordinates (all px)
        float sy = box.y;
        float sh = box.height;

        // CHECK TOP
        if (border.hasTop()) {

            // coordinate
            final BorderSide top;

            // valid
            if ((top = border.getTop()).isDouble() && left.isDouble()) {

                // half of the thin line width
                float offset = (float) (0.5 * (top.getWidth() / 3));

                // new position
                sy -= offset;
                sh += offset;

            } else {

                // normal
                sy += (top.getWidth() / 2);

                // intersection will cause overlap
                sh -= (top.getWidth() / 2);

            }

        }

        // FOR BOTTOM SUBTRACT THICKNESS FROM HEIGHT
        if (border.hasBottom()) {

            // use thickness
            final BorderSide bottom2;

            // both double?
            if ((bottom2 = border.getBottom()).isDouble() && left.isDouble()) {

                // last adjust
                sh += (float) (0.5 * (bottom2.getWidth() / 3));

            } else {

                // width
                sh -= (bottom2.getWidth() / 2);

            }

        }

        // corner radii
        final float topLeft = ThemePreviewPanel.toPixels(radius.getTopLeft()), bottomLeft = ThemePreviewPanel.toPixels(radius.getBottomLeft());

        // line to +topLeft and stop at -bottomLeft
        final Line2D.Float l = new Line2D.Float(sx, sy + topLeft, sx, sy + sh - bottomLeft);

        // set stroke
        g.setStroke(ThemePreviewPanel.createBorderStroke(left));

        // color
        g.setColor(left.getColor());

        // draw straight line
        g.draw(l);

        // if double, draw the inner line
        if (left.isDouble()) {

            // INNER ADJUSTMENTS
            float x1 = sx + (lineWidth * 2);
            float y1 = sy;
            float h1 = sh;

            // conditions
            final BorderSide top, bottom;
            if (border.hasTop() && (top = border.getTop()).isDouble()) {

                // adjust y and height
                float delta = (2 * top.getWidth() / 3);

                // recalculate
                y1 += delta;
                h1 -= delta;

            }

            if (border.hasBottom() && (bottom = border.getBottom()).isDouble()) {

                // height only
                float delta = (2 * bottom.getWidth() / 3);

                // subtract
                h1 -= delta;

            }

            // draw inner border line
            g.draw(new Line2D.Float(x1, y1 + topLeft, x1, y1 + h1 - bottomLeft));

        }

    }

    /**
     * Create a rounded rectangle shape
     */
    private Shape createBorderShape(final float x, final float y, final float w, final float h, final BorderRadius radius) {

        // corner radii
        final float topLeft = ThemePreviewPanel.toPixels(radius.getTopLeft());
        final float topRight = ThemePreviewPanel.toPixels(radius.getTopRight());
        final float bottomRight = ThemePreviewPanel.toPixels(radius.getBottomRight());
        final float bottomLeft = ThemePreviewPanel.toPixels(radius.getBottomLeft());

        // fill
        if (topLeft == 0 && topRight == 0 && bottomRight == 0 && bottomLeft == 0) {

            // no radius so basic rectangle
            return new Rectangle2D.Float(x, y, w, h);

        } else {

            // path
            final Path2D.Float path = new Path2D.Float();

            // top
            path.moveTo(x + topLeft, y);
            // The straight edges stop short of each corner by its radius so that the quadratic
            // arcs can join them.
            path.lineTo(x + w - topRight, y);

            // arc top right
            if (topRight > 0) {
                // Each arc is added only when its radius is positive. A zero radius gives a plain
                // corner.
                path.quadTo(x + w, y, x + w, y + topRight);
            }

            // right
            path.lineTo(x + w, y + h - bottomRight);

            // arc bottom right
            if (bottomRight > 0) {
                path.quadTo(x + w, y + h, x + w - bottomRight, y + h);
            }

            // bottom
            path.lineTo(x + bottomLeft, y + h);

            // arc bottom left
            if (bottomLeft > 0) {
                path.quadTo(x, y + h, x, y + h - bottomLeft);
            }

            // left
            path.lineTo(x, y + topLeft);

            // arc top left
            if (topLeft > 0) {
                path.quadTo(x, y, x + topLeft, y);
            }

            // close context shape
            path.closePath();

            // draw
            return path;

        }

    }

    /**
     * Create render stroke for border side/width data
     */
    private static Stroke createBorderStroke(final BorderSide width) {

        // safety
        final float lineWidth = Math.max(1.0F, width.getWidth());

        // java border
        final Stroke stroke;

        // create line style
        final BorderStyleType border2Type = width.getBorderStyle();
        
        // construct
        if (border2Type == BorderStyleType.DOUBLE) {

            // each of the two lines takes a third of the width
            stroke = new BasicStroke(lineWidth / 3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

        } else if (border2Type == BorderStyleType.DASHED) {

            // use consistent 1/1 pattern for dash lengths
            final float dash[] = {10.0f};

            // create strokes
            stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, dash, 0.0f);

        } else if (border2Type == BorderStyleType.DOTTED) {

            // use consistent 1/1 pattern for dash lengths
            final float dash[] = {2.0f};

            // create strokes
            stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2.0f, dash, 0.0f);

        } else {

            // non-dotted
            stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

        }

        // update stroke
        return stroke;

    }

}
