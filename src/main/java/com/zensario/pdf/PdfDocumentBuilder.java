/*
 * Collects document metadata, a page area and content components and turns them into a PDF through
 * a PdfDocument, a resource registry and a DocumentFlow created from the page area and this
 * builder. Components are queued by addComponent, which chains each to the one before it, and
 * reach the flow only through flushPending, which also counts them. save then closes the flow,
 * renders any page layout items, writes the document and finally closes the writer and resources.
 * NumberingContext supplies the current chapter and counters used while flushing and when choosing
 * indentation.
 */
package com.zensario.pdf;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.TextReplacer;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.pdf.component.ContentComponent;
import com.zensario.pdf.component.DocumentFlow;
import com.zensario.pdf.component.header.LayoutBuilder;
import com.zensario.pdf.style.StyleCache;
import com.zensario.pdf.syntax.structure.DocumentWriter;
import com.zensario.pdf.syntax.structure.PdfDocument;
import com.zensario.pdf.syntax.document.Page;
import com.zensario.theme.CssProperty;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 该类用于描述文档构造参数 */
public final class PdfDocumentBuilder {
    private String title, author, subject, creator;
    // 页面区域
    private final PageArea pageArea;
    private final PdfDocument pdfDocument;
    private final PdfResourceRegistry resources;
    private final DocumentFlow flow;
    // flow被调用addElement()的次数
    private int componentCount;
    // 是否已完成解析
    private boolean finished;
    // 文本替换器
    private TextReplacer replacer;

    // 构造函数
    public PdfDocumentBuilder() {
        // The rectangle constructor gives the small page size a margin of 30 on every side.
        this(new PageArea(PageSizes.smallPageSize, 30, 30, 30, 30));
    }

    // 构造函数
    public PdfDocumentBuilder(PageArea pageArea) {
        this.pageArea = pageArea;
        // The page area is assigned first because the document, registry and flow are built from
        // it or from this builder.
        this.pdfDocument = new PdfDocument(pageArea);
        this.resources = new PdfResourceRegistry(this);
        this.flow = new DocumentFlow(this);
    }

    // 设置文档标题
    public void setTitle(String title) {
        this.title = title;
    }

    // 获取文档标题
    public String formatTitle(TextMode... modes) {
        return TextMode.apply(this.title, modes);
    }

    // 获取作者
    public String getAuthor() {
        return this.author;
    }

    // 获取文档主题
    public String getSubject() {
        return this.subject;
    }

    // 获取原文档创建者
    public String getCreator() {
        return this.creator;
    }

    // 设置PDF文档的元数据
    public void setMetadata(String title, String author, String subject, String creator, String keywords,
                            String producer) {
        this.title = title;
        this.author = author;
        this.subject = subject;
        this.creator = creator;
        // Only the plain form of the title, the creator, keywords and producer reach the document
        // info; author and subject are kept on the builder.
        this.pdfDocument.addInfo(TextMode.PLAIN_TITLE.get(this.title), creator, keywords, producer);
    }

    // 获取文字替换器
    public TextReplacer getReplacer() {
        return this.replacer;
    }

    // 设置自定义文字替换器
    public void setReplacer(TextReplacer replacer) {
        this.replacer = replacer;
    }

    // 结束写入器的输出
    public void flushWriter() {
        this.pdfDocument.getWriter().finish();
    }

    // 刷新资源注册表中的字体
    public void layoutContent() {
        this.resources.flushFonts();
    }

    // 提供布局
    public PageArea getPageArea() {
        return this.pageArea;
    }

    // 提供资源注册表
    public PdfResourceRegistry getLayout() {
        return this.resources;
    }

    // 向内容流添加样式元素
    public void addElement(StyleCache style) {
        // Only passes the style cache to the flow as its font registry; nothing is added to the
        // content.
        this.flow.setFontRegistry(style);
    }

    // 提供内容流
    public DocumentWriter getContentStream() {
        return this.pdfDocument.getWriter();
    }

    // 提供内容流渲染器
    public DocumentFlow getRenderer() {
        return this.flow;
    }

    // 待添加的组件
    private final List<ContentComponent> components = new ArrayList<>();

    // 添加组件
    public void addComponent(ContentComponent component) {
        // Chains the new component after the last pending one; the first pending component has no
        // predecessor to link.
        if (!this.components.isEmpty()) {
            // 根据顺序将上一个组件的next指向当前组件
            this.components.get(this.components.size() - 1).setNext(component);
        }
        // 将内容流传递给组件
        component.setLayout(this.flow);
        // 将当前组件添加到组件列表，下一次addComponent时就可以通过组件列表找到上一个组件
        this.components.add(component);
    }

    // 表示结束一个有序列表
    public Page endOrderedList() {
        NumberingContext context = NumberingContext.currentContext();
        // The ordered-list counter is saved before flushing and restored after, so any change made
        // to it while flushing is undone.
        int level = context.getCounter(StyleType.ORDERED_LIST1);
        this.flushPending();
        context.setCounter(StyleType.ORDERED_LIST1, level);
        return this.flow.takePage();
    }

    // 提交所有挂起的组件
    public void flushPending() {
        var numbering = NumberingContext.currentContext();
        for (ContentComponent component : this.components) {
            // Set before each addElement so the numbering context names that component while the
            // flow adds it.
            numbering.setSourceName(component.getName());
            this.flow.addElement(component);
            this.componentCount++;
        }
        // Clearing lets the next addComponent start a fresh chain with no link back to flushed
        // components.
        this.components.clear();
    }

    // 返回已添加的组件数量
    public int getComponentCount() {
        return this.componentCount;
    }

    // 生成文档
    public void save(PdfWriter writer) {
        try {
            // 关闭内容流
            this.flow.close();
            // 渲染页面布局项
            if (this.pageArea.hasLayoutItems()) {
                var layoutBuilder = new LayoutBuilder(this);
                layoutBuilder.render(this.pageArea.getLayoutItems());
            }
            // 写入文档内容
            this.pdfDocument.writeDocument(writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs whether writing succeeded or failed, so the writer and resources are closed
            // either way; IOExceptions are rethrown unchecked.
            AppUtils.textHelper.closeQuietly(writer, this.resources);
        }
    }

    // 标题后的段落是否保留首行缩进
    public boolean isIndentAfterHeadingEnabled() {
        // The book being exported decides; without one the general preference does.
        Chapter chapter = NumberingContext.currentContext().getChapter();
        Book book = chapter == null ? null : chapter.getBook();
        return book != null ? book.isIndentAfterHeading() : Preference.INDENT_AFTER_HEADING.getBoolean();
    }

    // 获得已完成解析文档
    public boolean isFinished() {
        return this.finished;
    }

    // 设置解析文档完成
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    // 设置表格脚注是否紧随表格
    public void setTableFootnote(CssProperty tableFootnote) {
        // Table footnotes are placed right after their table when the footnote style enables them.
        this.flow.setKeepTogether(tableFootnote != null && tableFootnote.getBooleanValue());
    }
}
