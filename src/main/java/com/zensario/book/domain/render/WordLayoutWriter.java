/*
 * Exports a single-page free-layout design to Word by parsing the element content into layout
 * items and writing each as a page-anchored DrawingML object (text box, picture, horizontal or
 * vertical line) inside one shared body paragraph. writeWordContent prepares the document and
 * stores the east-Asia font and image relations in fields that the text-run and image writers
 * read, so those fields are valid only during and after that call. Every object is framed by
 * writeAnchor and closeAnchor around type-specific graphic XML, with writeShapeGeometry supplying
 * size and preset shape. A static counter gives each drawing a unique id and a rising stacking
 * order. The editor view shows only a label, an edit link and an optional description.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.book.domain.layout.PageLayoutReader;
import com.zensario.util.UnitConverter;
import com.zensario.word.writer.ImageRelations;
import com.zensario.word.writer.WordWriter;

import java.awt.Color;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * 单页设计 Word导出实现类<br>
 * 使用 DrawingML anchor 定位元素，实现自由布局
 */
public class WordLayoutWriter extends BaseElement {

	private static final Logger logger = Logger.getLogger(WordLayoutWriter.class.getName());

	// ===== DrawingML shape ID 计数器 =====
	private static int docPrIdCounter = 100000;

	@Override
	protected final void writeContent(ChapterElement element, XmlWriter html) {
		html.appendText(I18n.translate("label.single_design_page"));
		html.openTag("a", "class", "edit_single_page_design", "href", "#")
				.appendText(I18n.translate("label.edit") + "...")
				.openTag("/a");

		// The description is optional; a blank one adds neither the line break nor the parameter
		// span.
		String description = element.getConfigString("description", null);
		if (StringUtils.isNotBlank(description)) {
			html.openTag("br");
			html.openTag("span", "class", "parameter")
					.appendText(description)
					.openTag("/span");
		}
	}

	@Override
	public final void writeWordContent(WordWriter word) {
		ChapterElement element = this.getElement();
		String content = element.getContent();

		List<PageLayoutItem> items = PageLayoutReader.parse(content);
		// With no items nothing is written and prepareDocument is not called.
		if (items == null || items.isEmpty()) {
			return;
		}

		// prepareDocument runs before the font and image relations are fetched, and both are
		// stored before any item is written because writeRunProperties and writeImageAnchor read
		// these fields.
		word.prepareDocument();
		this.eastAsiaFont = word.getEastAsiaFont();
		this.imageRelations = word.getImageRelations();

		XmlWriter out = word.getBodyWriter();
		// 使用一个包含所有浮动元素的段落
		out.openTag("w:p");

		// Items are written in list order; since each anchor's relativeHeight rises with the
		// counter, later items stack above earlier ones. Item types without a case are skipped.
		for (PageLayoutItem item : items) {
			switch (item.getType()) {
				case TEXT:
					writeTextBoxAnchor(out, item);
					break;
				case IMAGE:
					writeImageAnchor(out, item);
					break;
				case HORIZONTAL:
					writeLine(out, item, true);
					break;
				case VERTICAL:
					writeLine(out, item, false);
					break;
			}
		}
		out.openTag("/w:p");
	}

	// private fields
	private ImageRelations imageRelations;
	private String eastAsiaFont;

	/**
	 * 写入文本框浮动元素
	 * 结构：
	 * w:r > w:drawing > wp:anchor > wps:wsp > wps:txbx > w:txbxContent
	 */
	private void writeTextBoxAnchor(XmlWriter out, PageLayoutItem item) {
		// Unlike images, text boxes take left and top as numeric EMU values from getLongProperty
		// instead of converting strings; a missing height falls back to 914400 EMU, one inch.
		long leftEmu = item.getLongProperty("left");
		long topEmu = item.getLongProperty("top");
		long widthEmu = getItemWidth(item);
		long heightEmu = item.getLongProperty("height", 914400L);

		// w:r > w:rPr(w:noProof) > w:drawing
		writeNoProofRun(out);
		writeAnchor(out, leftEmu, topEmu, widthEmu, heightEmu);

		out.openTag("a:graphic", "xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		out.openTag("a:graphicData", "uri", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
		out.openTag("wps:wsp");
		// txBox=1 marks the shape as a text box so its wps:txbx content is shown.
		out.emptyTag("wps:cNvSpPr", "txBox", 1);

		out.openTag("wps:spPr");
		writeShapeGeometry(out, widthEmu, heightEmu, "rect");

		// 背景色（如有）
		String bgColor = item.getProperty("background-color");
		// Without a background colour the box gets noFill and stays transparent over the page.
		if (StringUtils.isNotBlank(bgColor)) {
			out.openTag("a:solidFill");
			out.emptyTag("a:srgbClr", "val", toHexColor(bgColor));
			out.openTag("/a:solidFill");
		} else {
			out.emptyTag("a:noFill");
		}

		// 无描边
		out.openTag("a:ln");
		out.emptyTag("a:noFill");
		out.openTag("/a:ln");
		out.openTag("/wps:spPr");

		// 文本内容
		out.openTag("wps:txbx");
		out.openTag("w:txbxContent");
		out.openTag("w:p");

		// 段落格式
		out.openTag("w:pPr");
		String fontSize = item.getProperty("font-size");
		String lineHeight = item.getProperty("line-height");
		// 计算行距因子
		int lineSpacing = 240;
		if (StringUtils.isNoneBlank(fontSize, lineHeight)) {
			float fs = UnitConverter.toPoints(fontSize);
			float lh = UnitConverter.toPoints(lineHeight);
			// 默认行高比约 1.2, lineSpacing = 240 * (lh / 1.2) / fs
			float defaultLineRatio = 1.2f;
			// With lineRule auto, w:line is in 240ths of a line; e.g. 12pt font with 18pt line
			// height gives 240 × (18 / 1.2) / 12 = 300, i.e. 1.25 lines, clamped to at least 1.
			lineSpacing = Math.max(1, (int) (240 * (lh / defaultLineRatio) / fs));
		}
		out.emptyTag("w:spacing", "w:line", lineSpacing, "w:lineRule", "auto");

		// 对齐方式
		String textAlign = item.getProperty("text-align");
		if (StringUtils.isNotBlank(textAlign)) {
			// Maps CSS alignment to Word values: justify becomes "both", and any value other than
			// center, right or justify becomes left.
			out.emptyTag("w:jc", "w:val",
					"center".equals(textAlign) ? "center"
							: "right".equals(textAlign) ? "right"
							: "justify".equals(textAlign) ? "both" : "left");
		}
		out.openTag("/w:pPr");

		// 文本运行
		String text = item.getContent();
		// Blank text leaves a paragraph holding only its properties, with no run.
		if (!StringUtils.isBlank(text)) {
			out.openTag("w:r");
			writeRunProperties(out, item);
			// 按行拆分写入 w:t
			String[] lines = text.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					out.emptyTag("w:br");
				}
				out.openTag("w:t", "xml:space", "preserve")
						.appendText(lines[i])
						.openTag("/w:t");
			}
			out.openTag("/w:r");
		}

		out.openTag("/w:p");
		out.openTag("/w:txbxContent");
		out.openTag("/wps:txbx");

		// bodyPr + padding
		long padLeft = item.getLongProperty("padding-left");
		long padTop = item.getLongProperty("padding-top");
		long padRight = item.getLongProperty("padding-right");
		long padBottom = item.getLongProperty("padding-bottom");
		out.openTag("wps:bodyPr", "wrap", "square",
				"lIns", padLeft, "tIns", padTop,
				"rIns", padRight, "bIns", padBottom,
				"anchor", "t");
		// spAutoFit lets Word resize the shape to fit its text, so the given height acts as a
		// starting size.
		out.emptyTag("a:spAutoFit");
		out.openTag("/wps:bodyPr");

		out.openTag("/wps:wsp");
		out.openTag("/a:graphicData");
		out.openTag("/a:graphic");

		// Closes the tags in the reverse of the order writeNoProofRun and writeAnchor opened them;
		// the run is closed last.
		closeAnchor(out);
		out.openTag("/w:r");
	}

	/**
	 * 写入图片浮动元素
	 * 结构：
	 * w:r > w:drawing > wp:anchor > a:graphic > a:graphicData > pic:pic
	 */
	private void writeImageAnchor(XmlWriter out, PageLayoutItem item) {
		String src = item.getContent();
		// An image with no relation id is skipped entirely, leaving no empty anchor behind.
		String rId = imageRelations.getRelationId(src);
		if (rId == null) {
			return;
		}

		long leftEmu = UnitConverter.toEmu(item.getProperty("left"));
		long topEmu = UnitConverter.toEmu(item.getProperty("top"));
		long widthEmu = getItemWidth(item);
		String heightValue = item.getProperty("height");
		// A blank or "auto" height becomes 0 to trigger the size lookup below; getItemWidth never
		// returns 0 for blank or auto width, so the lookup is mostly driven by height.
		long heightEmu = StringUtils.isBlank(heightValue) || "auto".equals(heightValue) ? 0L
				: UnitConverter.toEmu(heightValue);

		// 如果没有指定尺寸，尝试从图片文件获取
		if (widthEmu == 0 || heightEmu == 0) {
			int[] size = imageRelations.getImageSize(src);
			if (size != null) {
				// When the file size is known, both dimensions are replaced, even an explicit
				// width, at 9525 EMU per pixel; e.g. 200 × 100 px gives 1905000 × 952500 EMU.
				widthEmu = size[0] * 9525L;
				heightEmu = size[1] * 9525L;
			}
			// If either dimension is still zero the image is skipped.
			if (widthEmu == 0 || heightEmu == 0) {
				return; // 无法获取图片尺寸
			}
		}

		// w:r > w:rPr(w:noProof) > w:drawing
		writeNoProofRun(out);
		writeAnchor(out, leftEmu, topEmu, widthEmu, heightEmu);

		out.openTag("wp:cNvGraphicFramePr");
		// noChangeAspect locks the picture's aspect ratio when it is resized in Word.
		out.emptyTag("a:graphicFrameLocks", "xmlns:a",
				"http://schemas.openxmlformats.org/drawingml/2006/main",
				"noChangeAspect", 1);
		out.openTag("/wp:cNvGraphicFramePr");

		// a:graphic
		out.openTag("a:graphic", "xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		out.openTag("a:graphicData", "uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
		out.openTag("pic:pic", "xmlns:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");

		// pic:nvPicPr
		out.openTag("pic:nvPicPr");
		out.emptyTag("pic:cNvPr", "id", 0, "name", imageRelations.getImageName(src));
		out.emptyTag("pic:cNvPicPr");
		out.openTag("/pic:nvPicPr");

		// pic:blipFill
		out.openTag("pic:blipFill");
		out.openTag("a:blip", "r:embed", rId);
		out.openTag("a:extLst");
		out.openTag("a:ext", "uri", "{28A0092B-C50C-407E-A947-70E740481C1C}");
		out.emptyTag("a14:useLocalDpi", "xmlns:a14",
				"http://schemas.microsoft.com/office/drawing/2010/main",
				"val", 0);
		out.openTag("/a:ext");
		out.openTag("/a:extLst");
		out.openTag("/a:blip");
		// stretch with fillRect scales the picture to fill the shape extent set by
		// writeShapeGeometry.
		out.openTag("a:stretch");
		out.emptyTag("a:fillRect");
		out.openTag("/a:stretch");
		out.openTag("/pic:blipFill");

		// pic:spPr
		out.openTag("pic:spPr");
		writeShapeGeometry(out, widthEmu, heightEmu, "rect");
		out.openTag("/pic:spPr");
		out.openTag("/pic:pic");

		out.openTag("/a:graphicData");
		out.openTag("/a:graphic");

		closeAnchor(out);
		out.openTag("/w:r");
	}

	/**
	 * 写入直线/竖线浮动元素
	 */
	private void writeLine(XmlWriter out, PageLayoutItem item, boolean horizontal) {
		long leftEmu = item.getLongProperty("left");
		long topEmu = item.getLongProperty("top");
		long widthEmu, heightEmu;
		String color;
		long thickness;

		// A horizontal line has zero height and uses the top border; a vertical one has zero width
		// and uses the left border. Thickness defaults to 12700 EMU, one point.
		if (horizontal) {
			widthEmu = getItemWidth(item);
			heightEmu = 0;
			color = item.getProperty("border_top_color");
			thickness = item.getLongProperty("border_top_width", 12700L);
		} else {
			widthEmu = 0;
			heightEmu = item.getLongProperty("height");
			color = item.getProperty("border_left_color");
			thickness = item.getLongProperty("border_left_width", 12700L);
		}

		// Lines open a plain run, without the noProof properties the text box and picture runs
		// get.
		out.openTag("w:r");
		writeAnchor(out, leftEmu, topEmu, widthEmu, heightEmu);

		out.openTag("a:graphic", "xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		out.openTag("a:graphicData", "uri", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
		out.openTag("wps:wsp");
		out.emptyTag("wps:cNvCnPr");

		out.openTag("wps:spPr");
		writeShapeGeometry(out, widthEmu, heightEmu, "line");
		// 线条宽度与颜色
		out.openTag("a:ln", "w", thickness);
		// A blank colour writes no fill inside a:ln, so only the width is set.
		if (StringUtils.isNotBlank(color)) {
			out.openTag("a:solidFill");
			out.emptyTag("a:srgbClr", "val", toHexColor(color));
			out.openTag("/a:solidFill");
		}
		out.openTag("/a:ln");
		out.openTag("/wps:spPr");

		out.emptyTag("wps:bodyPr");

		out.openTag("/wps:wsp");
		out.openTag("/a:graphicData");
		out.openTag("/a:graphic");

		closeAnchor(out);
		out.openTag("/w:r");
	}

	/**
	 * 写入内容为绝对定位浮动元素的 run 开头
	 * <w:r><w:rPr><w:noProof/></w:rPr>
	 */
	private static void writeNoProofRun(XmlWriter out) {
		out.openTag("w:r");
		out.openTag("w:rPr");
		out.emptyTag("w:noProof");
		out.openTag("/w:rPr");
	}

	/**
	 * 写入 shape 变换信息（位置、尺寸、形状预设）<br>
	 * 生成标准 xfrm + prstGeom 结构
	 * 
	 * @param out         XmlWriter
	 * @param widthEmu    宽度 EMU
	 * @param heightEmu   高度 EMU
	 * @param presetShape 预设形状名: "rect" 矩形, "line" 线条
	 */
	private static void writeShapeGeometry(XmlWriter out, long widthEmu, long heightEmu, String presetShape) {
		out.openTag("a:xfrm");
		// offset 坐标 (wp:anchor 已通过 posH/posV 控制位置)
		out.emptyTag("a:off", "x", 0, "y", 0);
		out.emptyTag("a:ext", "cx", widthEmu, "cy", heightEmu);
		out.openTag("/a:xfrm");
		out.openTag("a:prstGeom", "prst", presetShape);
		out.emptyTag("a:avLst");
		out.openTag("/a:prstGeom");
	}

	/**
	 * 写入 wp:anchor 开头部分（不含闭合标签）
	 * 结构：w:drawing > wp:anchor (开始) + wp:simplePos + wp:positionH + wp:positionV + wp:extent + wp:effectExtent +
	 * wp:wrapNone + wp:docPr
	 */
	private static void writeAnchor(XmlWriter out, long leftEmu, long topEmu, long widthEmu, long heightEmu) {
		out.openTag("w:drawing");
		// relativeHeight is computed before the counter is incremented for docPr below; e.g.
		// counter 100000 gives relativeHeight 251758240 and docPr id 100001. behindDoc 0 keeps the
		// object in front of text.
		out.openTag("wp:anchor", "distT", 0, "distB", 0, "distL", 0, "distR", 0,
				"simplePos", 0, "relativeHeight", 251658240 + docPrIdCounter, "behindDoc", 0, "locked", 0,
				"layoutInCell", 1, "allowOverlap", 1);

		out.emptyTag("wp:simplePos", "x", 0, "y", 0);

		// Offsets are measured from the page edge, so left and top are page coordinates in EMU.
		out.openTag("wp:positionH", "relativeFrom", "page");
		out.openTag("wp:posOffset").appendObject(leftEmu).openTag("/wp:posOffset");
		out.openTag("/wp:positionH");

		out.openTag("wp:positionV", "relativeFrom", "page");
		out.openTag("wp:posOffset").appendObject(topEmu).openTag("/wp:posOffset");
		out.openTag("/wp:positionV");

		out.emptyTag("wp:extent", "cx", widthEmu, "cy", heightEmu);
		out.emptyTag("wp:effectExtent", "l", 0, "t", 0, "r", 0, "b", 0);
		out.emptyTag("wp:wrapNone");
		// The pre-increment runs before the name is built, so id and name match, e.g. id 100001
		// and "Design 100001".
		out.emptyTag("wp:docPr", "id", ++docPrIdCounter, "name", "Design " + docPrIdCounter);
	}

	/**
	 * 关闭 wp:anchor 与 w:drawing 标签，调用方随后需关闭 w:r
	 */
	private static void closeAnchor(XmlWriter out) {
		// Only ends the drawing; the caller must still close the w:r opened before writeAnchor.
		out.openTag("/wp:anchor");
		out.openTag("/w:drawing");
	}

	/**
	 * 写入运行属性 w:rPr
	 */
	private void writeRunProperties(XmlWriter out, PageLayoutItem item) {
		String fontFamily = item.getProperty("font-family");
		String fontSize = item.getProperty("font-size");
		String color = item.getProperty("color");
		String fontStyle = item.getProperty("font-style");
		out.openTag("w:rPr");
		if (StringUtils.isNotBlank(fontFamily)) {
			// An explicit family sets the ascii and hAnsi fonts; otherwise theme major fonts are
			// used. The east-Asia font always comes from the document.
			out.emptyTag("w:rFonts", "w:ascii", fontFamily, "w:hAnsi", fontFamily, "w:eastAsia", eastAsiaFont);
		} else {
			out.emptyTag("w:rFonts", "w:asciiTheme", "majorHAnsi", "w:eastAsia", eastAsiaFont, "w:hAnsiTheme",
					"majorHAnsi", "w:cstheme", "majorBidi");
		}
		if (StringUtils.isNotBlank(fontSize)) {
			// Word 字号以半磅为单位
			int halfPoints = Math.round(UnitConverter.toPoints(fontSize) * 2.0F);
			out.emptyTag("w:sz", "w:val", halfPoints);
			out.emptyTag("w:szCs", "w:val", halfPoints);
		}
		if (StringUtils.isNotBlank(color)) {
			out.emptyTag("w:color", "w:val", toHexColor(color));
		}
		if (StringUtils.isNotBlank(fontStyle)) {
			// Substring checks, so a value such as "bold italic" turns on both bold and italic.
			if (fontStyle.contains("bold")) {
				out.emptyTag("w:b");
			}
			if (fontStyle.contains("italic")) {
				out.emptyTag("w:i");
			}
		}
		out.openTag("/w:rPr");
	}

	/**
	 * Fallback width in EMU, used by getItemWidth when the width is blank or "auto".
	 */
	private static final long DEFAULT_ITEM_WIDTH = 5734000;

	private static long getItemWidth(PageLayoutItem item) {
		String w = item.getProperty("width");
		// 空或 auto 回退到默认宽度
		if (StringUtils.isBlank(w) || "auto".equals(w)) {
			return DEFAULT_ITEM_WIDTH;
		}
		return UnitConverter.toEmu(w);
	}

	private static String toHexColor(String cssColor) {
		// A null colour falls back to black.
		if (cssColor == null) {
			return "000000";
		}
		cssColor = cssColor.trim();
		// rgb(r, g, b) 或 rgba(r, g, b, a)
		if (cssColor.startsWith("rgb")) {
			// e.g. "rgba(255, 128, 0, 0.5)" strips to "255, 128, 0, 0.5", splits into four parts
			// and gives "FF8000"; alpha is ignored. Non-integer parts such as percentages log a
			// warning and yield black, and fewer than three parts fall through to the generic
			// parse.
			String inner = cssColor.replaceAll("rgba?\\(\\s*", "").replaceAll("\\s*\\)", "");
			String[] parts = inner.split("\\s*,\\s*");
			if (parts.length >= 3) {
				try {
					int r = Integer.parseInt(parts[0].trim());
					int g = Integer.parseInt(parts[1].trim());
					int b = Integer.parseInt(parts[2].trim());
					return String.format("%02X%02X%02X", r, g, b);
				} catch (NumberFormatException e) {
					logger.warning(e.getMessage());
					return "000000";
				}
			}
		}
		// 十六进制（带或不带 #，#fff 简写扩为六位）照用；颜色名称等无法解析的值回退为黑色
		return UnitConverter.toHex(UnitConverter.parseColor(cssColor, Color.BLACK));
	}
}
