/*
 * Renders HTML text, styled by a root Style, to a PNG file for a theme preview. The constructor
 * converts the text with TextMode.HTML and builds a ComputedStyle whose font registry comes from a
 * new PdfDocumentBuilder. renderToImage lays out lines at the width converted to points and sizes
 * the panel from the line heights. It then paints into an ARGB image, writes it to the preview
 * directory and closes the font registry. paintComponent reads the lines field set there, so
 * renderToImage must run before any paint.
 */
package com.zensario.pdf.preview;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.pdf.PdfDocumentBuilder;
import com.zensario.pdf.element.Line;
import com.zensario.pdf.element.LineItem;
import com.zensario.pdf.element.Paragraph;
import com.zensario.pdf.element.TextLine;
import com.zensario.pdf.element.TextRun;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.font.StyleWrapperFont;
import com.zensario.theme.Style;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public final class PreviewPanel extends JPanel {

	private static final long serialVersionUID = -5010503625070436757L;

	private final String html;
	private final ComputedStyle layout;

	public PreviewPanel(final String text, final Style rootStyle) {
		html = TextMode.HTML.get(text);

		final PdfDocumentBuilder documentBuilder = new PdfDocumentBuilder();
		// The root style is passed as both constructor arguments.
		layout = new ComputedStyle(rootStyle, rootStyle);
		layout.setFontRegistry(documentBuilder.getLayout());
	}

	public final String renderToImage(final float width, final String fileName) {
		try {
		    String filePath = null;

		    final Paragraph paragraph = new Paragraph(html, layout);
			// screen pixels to points
			lines = paragraph.layoutLines(width * 72.0F / 96.0F);
			// The first line counts the font size and each later line its ascent height. Example:
			// font 12 and two more lines of ascent 14 give 40 points.
			float height = 0;
			for (int i = 0; i < lines.size(); i++) {
				final TextLine line = lines.get(i);
				if (i == 0)
					height += layout.getFontSize();
				else
					height += line.ascentHeight();
			}

			// The descent is subtracted before converting: (40 - 3) * 96 / 72 = 49.33, truncated
			// to 49 px.
			setSize((int) width, (int) ((height - layout.getDescent())
					* 96.0F / 72.0F));

			Graphics g = null;
			try {
				final BufferedImage image = new BufferedImage(getWidth(),
						getHeight(), BufferedImage.TYPE_INT_ARGB);

				g = image.getGraphics();
				// paint drives Swing's painting into the image's graphics, which reaches
				// paintComponent below.
				paint(g);

				final File file = new File(Preference.THEME_PREVIEW_DIR
						.getDirectory(), fileName + ".png");
				ImageIO.write(image, "png", file);
				// Only the file name is returned, not the directory.
				filePath = file.getName();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (g != null)
					g.dispose();
			}

		    return filePath;
		} finally {
			// Runs even when layout or writing throws, so the registry is closed on every exit
			// from this method.
			layout.getFontRegistry().close();
		}
	}

	@Override
	protected final void paintComponent(final Graphics g) {
		final Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(layout.getColor());

		final PdfFont pdfFont = layout.getFont();
		// The AWT font is derived to bold, italic or both only when the PDF font is a
		// StyleWrapperFont carrying those flags.
		Font encoding = ThemePreviewPanel.loadFont(pdfFont);
		if (pdfFont instanceof StyleWrapperFont) {
			final StyleWrapperFont styleWrapper = (StyleWrapperFont) pdfFont;
			if (styleWrapper.isBold() && styleWrapper.isItalic())
				encoding = encoding.deriveFont(Font.BOLD | Font.ITALIC);
			else if (styleWrapper.isBold())
				encoding = encoding.deriveFont(Font.BOLD);
			else if (styleWrapper.isItalic())
				encoding = encoding.deriveFont(Font.ITALIC);
		}
		g2.setFont(encoding.deriveFont(layout.getFontSize()
				* 96.0F / 72.0F));

		float x;
		final int s = lines.size();
		for (int i = 0; i < s; i++) {
			final TextLine line = lines.get(i);
			x = 0;
			// the first line advances by the font size instead of its ascent
			float lineHeight = line.ascentHeight();
			if (i == 0)
				lineHeight = layout.getFontSize();
			// yOffset is a field that accumulates line by line, starting from its value when
			// painting begins, zero on the first paint.
			yOffset += lineHeight * 96.0F / 72.0F;
			for (final Line segment : line.getSegments())
				for (final LineItem el : segment.getItems()) {
					// Only text runs are drawn; any other item just advances x by its width in
					// pixels.
					if (el instanceof TextRun)
						g2.drawString(el.toString(), x, yOffset);
					x += el.getWidth() * 96.0F / 72.0F;
				}
		}
	}

	private float yOffset;
	private List<TextLine> lines;
}
