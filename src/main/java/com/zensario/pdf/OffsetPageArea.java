package com.zensario.pdf;

import com.zensario.book.domain.layout.PageLayoutItem;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.syntax.objects.PdfRectangle;
import com.zensario.pdf.syntax.document.Page;

import java.util.List;
import java.util.Map;

/**
 * <p>Description: OffsetPageArea provides a page area adjusted vertically by a fixed offset.
 * All metrics are delegated to the wrapped {@link PageArea}; the content height and the
 * content top are reduced by the configured offset.</p>
 */
public final class OffsetPageArea extends PageArea {

    private final PageArea delegate;
    /**
     * The offset defaults to 0, so until setOffset is called this area behaves exactly like the
     * delegate.
     */
    private float offset;

    /**
     * <p>Constructs OffsetPageArea. Public constructor.</p>
     *
     * @param delegate the wrapped page area
     */
    public OffsetPageArea(PageArea delegate) {
        this.delegate = delegate;
    }

    /**
     * <p>Sets the vertical offset subtracted from the content height and content top.</p>
     *
     * @param offset the offset
     */
    public void setOffset(float offset) {
        this.offset = offset;
    }

    /** {@inheritDoc} */
    @Override
    public PdfRectangle getSize() {
        return delegate.getSize();
    }

    /** {@inheritDoc} */
    @Override
    public float getPageWidth() {
        return delegate.getPageWidth();
    }

    /** {@inheritDoc} */
    @Override
    public float getPageHeight() {
        return delegate.getPageHeight();
    }

    /** {@inheritDoc} */
    @Override
    public float getContentWidth() {
        return delegate.getContentWidth();
    }

    /** {@inheritDoc} */
    @Override
    public float getContentHeight() {
        // The height shrinks by the same amount the top moves down, so the content bottom stays
        // where it was. For example, a top of 800, a height of 740 and an offset of 50 give a top
        // of 750 and a height of 690, with the bottom still at 60.
        return delegate.getContentHeight() - offset;
    }

    /** {@inheritDoc} */
    @Override
    public float getContentTop() {
        return delegate.getContentTop() - offset;
    }

    /** {@inheritDoc} */
    @Override
    public float getContentBottom() {
        // The bottom is taken from the delegate and not recomputed from this object's top and
        // height, which keeps it independent of the offset.
        return delegate.getContentBottom();
    }

    /** {@inheritDoc} */
    @Override
    public float getVerticalMargin(boolean isOddPage) {
        return delegate.getVerticalMargin(isOddPage);
    }

    /** {@inheritDoc} */
    @Override
    public float getHorizontalMargin(boolean isOddPage) {
        return delegate.getHorizontalMargin(isOddPage);
    }

    /** {@inheritDoc} */
    @Override
    public List<PageLayoutItem> getLayoutItems() {
        return delegate.getLayoutItems();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasLayoutItems() {
        return delegate.hasLayoutItems();
    }

    /** {@inheritDoc} */
    @Override
    public void setLayoutItems(List<PageLayoutItem> items) {
        delegate.setLayoutItems(items);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getAttributes() {
        return delegate.getAttributes();
    }

    /** {@inheritDoc} */
    @Override
    public void setAttributes(Map<String, String> attributes) {
        delegate.setAttributes(attributes);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasStartContentHere() {
        return delegate.hasStartContentHere();
    }

    /** {@inheritDoc} */
    @Override
    public float getContentStartY() {
        // The start position is passed through unchanged and does not take the offset into
        // account.
        return delegate.getContentStartY();
    }

    /** {@inheritDoc} */
    @Override
    public float getLeftPosition(Page pageKey) {
        return delegate.getLeftPosition(pageKey);
    }

    /** {@inheritDoc} */
    @Override
    public float getTopPosition(Page pageKey) {
        return delegate.getTopPosition(pageKey);
    }

    /** {@inheritDoc} */
    @Override
    public float getAlignedPosition(Page pageKey, ComputedStyle style, float width) {
        // Alignment is computed by the delegate using the delegate's own metrics, not the adjusted
        // ones.
        return delegate.getAlignedPosition(pageKey, style, width);
    }

    /** Gets the wrapped page area.
     *
     * @return the wrapped page area
     */
    public PageArea getDelegate() {
        return delegate;
    }
}
