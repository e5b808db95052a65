/*
 * Holds a page's size, its margins and the content box derived from them, together with the page's
 * layout items and attribute map. The main constructor computes content width, height and top
 * once, and the getters return those stored values. The first-page key for the current chapter,
 * read from NumberingContext, picks which START_CONTENT_HERE layout item applies in
 * hasStartContentHere and getContentStartY. getAlignedPosition adds an alignment shift within the
 * content width to a page side offset.
 */
package com.zensario.pdf;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.book.domain.layout.PdfPageLayoutItemType;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.UnitConverter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Description: 此对象包括每个页面内容区域的大小、边距（含左右上下）。该对象同样扮演装载页面布局信息、页面属性的容器角色。</p>
 */
public class PageArea {

    private float pageWidth, pageHeight;

    private float contentWidth, contentHeight, contentTop;

    private float horizontalMargin, verticalMargin;

    private float firstHorizontalMargin, firstVerticalMargin;

    // 页面布局信息
    private List<PageLayoutItem> layoutItems;

    // 页面属性
    private Map<String, String> attributes = new LinkedHashMap<>();

    /** <p>Constructs PageArea.</p> */
    protected PageArea() {}

    // 构造函数，使用给定的页面尺寸，无边距
    public PageArea(float width, float height) {
        // A page of the given width and height with no margins.
        this(width, height, 0, 0, 0, 0);
    }

    // 构造函数，使用矩形的尺寸和固定的边距
    public PageArea(PdfRectangle rectangle, float startPosition, float minWidth, float minHeight, float fitScale) {
        this(rectangle.getWidth(), rectangle.getHeight(), 30, 30, 30, 30);
    }

    // 构造函数
    public PageArea(float pw, float ph, float top, float hm, float bottom, float vm) {
        // The same horizontal and vertical margins serve as both the first and the regular pair.
        this(pw, ph, top, bottom, hm, vm, hm, vm);
    }

    // 构造函数
    public PageArea(float pw, float ph, float top, float bottom, float fhm, float fvm, float hm, float vm) {
        this.pageWidth = pw;
        this.contentWidth = pw;
        this.contentTop = ph;
        this.pageHeight = ph;
        this.contentHeight = ph;
        this.firstHorizontalMargin = fhm;
        this.firstVerticalMargin = fvm;
        this.horizontalMargin = hm;
        this.verticalMargin = vm;
        // Content width subtracts both first margins and content top is measured down from the
        // page height: a 595 by 842 page with 30 on every margin gives width 535, height 782, top
        // 812 and, through getContentBottom, bottom 30.
        this.contentWidth = this.pageWidth - fhm - fvm;
        this.contentHeight = this.pageHeight - top - bottom;
        this.contentTop = this.pageHeight - top;
    }

    /** <p>Gets the size.</p> */
    public PdfRectangle getSize() {
        return new PdfRectangle(this.pageWidth, this.pageHeight);
    }

    // 获取页面宽度
    public float getPageWidth() {
        return this.pageWidth;
    }

    // 获取页面高度
    public float getPageHeight() {
        return this.pageHeight;
    }

    // 获取内容宽度
    public float getContentWidth() {
        return this.contentWidth;
    }

    // 获取内容高度
    public float getContentHeight() {
        return this.contentHeight;
    }

    // 内容区域顶部的位置
    public float getContentTop() {
        return this.contentTop;
    }

    // 内容区域底部的位置
    public float getContentBottom() {
        return this.contentTop - this.contentHeight;
    }

    // 获取页面距左偏移
    public float getLeftPosition(Page page) {
        // Even pages call the vertical margin getter with true and so read the first vertical
        // margin; other pages read the regular horizontal margin.
        if (page.isEvenPage()) {
            return this.getVerticalMargin(page.isEvenPage());
        }
        return this.getHorizontalMargin(page.isEvenPage());
    }

    // 获取页面一侧的边距偏移
    public float getTopPosition(Page page) {
        if (page.isEvenPage()) {
            return this.getVerticalMargin(page.isEvenPage());
        }
        return this.getHorizontalMargin(page.isEvenPage());
    }

    // 获取页面的第一个水平边距
    public float getHorizontalMargin(boolean isFrontCover) {
        if (isFrontCover) {
            return this.firstHorizontalMargin;
        }
        return this.horizontalMargin;
    }

    // 获取页面的第二个水平边距
    public float getVerticalMargin(boolean isFrontCover) {
        if (isFrontCover) {
            return this.firstVerticalMargin;
        }
        return this.verticalMargin;
    }

    // 获取布局项
    public List<PageLayoutItem> getLayoutItems() {
        return this.layoutItems;
    }

    // 判断是否有要渲染的布局项
    public boolean hasLayoutItems() {
        // A missing list and an empty list both report no items.
        return (this.layoutItems != null) && !this.layoutItems.isEmpty();
    }

    // 设置布局项
    public void setLayoutItems(List<PageLayoutItem> layoutItems) {
        this.layoutItems = layoutItems;
    }

    // 获取属性
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    // 设置属性
    public void setAttributes(Map<String, String> attributes) {
        // Copies into a new insertion-ordered map, so later changes to the caller's map are not
        // seen; a null map throws NullPointerException.
        this.attributes = new LinkedHashMap<>(attributes);
    }

    public boolean hasStartContentHere() {
        if (this.layoutItems == null) {
            return false;
        }
        // Only an item whose page equals the current chapter's first-page key counts; a null item
        // list means no marker.
        String firstPageKey = PageArea.getFirstPageKey();
        for (PageLayoutItem item : this.layoutItems) {
            // ie: item key = first_page, required key = first_page
            if (firstPageKey.equals(item.getPage()) && (item.getType() == PdfPageLayoutItemType.START_CONTENT_HERE)) {
                return true;
            }
        }
        return false;
    }

    public float getContentStartY() {
        String firstPageKey = PageArea.getFirstPageKey();
        // Expects layoutItems to be set; hasStartContentHere is the null-safe test for the same
        // item. With no matching item the result is 0.
        for (PageLayoutItem item : this.layoutItems) {
            if (firstPageKey.equals(item.getPage()) && (item.getType() == PdfPageLayoutItemType.START_CONTENT_HERE)) {
                String top = item.getProperty("top");
                float pivot = UnitConverter.parseLength(top);
                // The length is scaled by 72/96, the CSS pixel-to-point ratio, and measured down
                // from the page top: if parseLength returns 96 on an 842-high page, the result is
                // 842 - 72 = 770.
                return this.pageHeight - (pivot * 72 / 96);
            }
        }
        return 0;
    }

    // 获取当前章节首页的页面键
    private static String getFirstPageKey() {
        var context = NumberingContext.currentContext();
        Chapter chapter = context.getChapter();
        String pageKey = "chapter_first_page";
        // The checks run in order, so a front-matter chapter gets the front-matter key even if a
        // later test would also match, and a chapter matching none keeps the chapter key.
        if (chapter == null) {
            return pageKey;
        }
        // 前缀、目录
        if (chapter.isFrontMatter()) {
            pageKey = "front_matter_first_page";
            // 部分
        } else if (chapter.isPart()) {
            pageKey = "part_first_page";
            // 附录
        } else if (chapter.isAppendix()) {
            pageKey = "appendix_first_page";
            // 后缀、书目
        } else if (chapter.isBackMatter()) {
            pageKey = "back_matter_first_page";
        }
        return pageKey;
    }

    // 获得对齐后的页面偏移宽度
    public float getAlignedPosition(Page page, ComputedStyle style, float size) {
        float x = this.getTopPosition(page);
        String align = style.getTextAlign();
        if ("right".equals(align)) {
            // Right alignment shifts by all the spare width and center by half: content width 535
            // and size 135 add 400 or 200; any other alignment keeps the side offset.
            x += this.getContentWidth() - size;
        } else if ("center".equals(align)) {
            x += (this.getContentWidth() - size) / 2f;
        }
        return x;
    }
}
