package com.zensario.pdf.component;

import com.zensario.pdf.element.Painter;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of everything the document flow lays out: a styled block that knows its neighbours, its
 * spacing (space before and after, left and right indentation) and how to place itself on the
 * flow's current page.
 */
public abstract class ContentComponent {

    /** The flow this component is laid out on; set by {@link #setLayout(DocumentFlow)}. */
    protected DocumentFlow layout;
    /**
     * May be null; margins and spacing then count as 0.
     */
    protected ComputedStyle style;

    private String name;
    private ContentComponent next;
    private ContentComponent previous;
    private ContentComponent parent;
    /**
     * Ensures init() runs at most once, on the first non-null flow.
     */
    private boolean initialized;

    private boolean indented;
    private boolean hanging;
    private float sectionIndent;
    /**
     * When null or unset, the style's top margin is used instead.
     */
    private OptionalFloat spaceBefore;

    // Set by a container that draws its own frame: decorations are collected and painted after it.
    private boolean done;
    private List<Painter> painters;

    protected ContentComponent() {
    }

    protected ContentComponent(ComputedStyle style) {
        this.style = style;
    }

    /** Looks up styles once a layout (and so a style cache) is known. */
    protected void init() {
    }

    /** Places the component at the current pen position; width is the width available to it. */
    public void placeIn(float width) {
        // Must run first, since getIndentation includes the section indent it sets.
        applyStyleSpacing();
        float left = getIndentation();
        float right = getRightIndentation();
        if (left != 0) {
            layout.moveBy(left, 0);
        }
        layoutContent(width - left - right);
        // Moves back by the same amount, so the next component starts at the original x.
        if (left != 0) {
            layout.moveBy(-left, 0);
        }
    }

    /** Draws the content in the given width; the pen already stands at its left edge. */
    protected void layoutContent(float width) {
    }

    /**
     * Takes the section indent in force now (set by the last heading) for an indented component.
     */
    protected final void applyStyleSpacing() {
        // Recomputed on every placement, because the indents in force change with each heading. A
        // hanging component also adds the size of STEP.
        if (indented) {
            var indents = NumberingContext.currentContext().getPdfIndents();
            sectionIndent = indents.getIndent();
            if (hanging) {
                sectionIndent += indents.getSize(StyleType.STEP);
            }
        } else {
            // A component that is not indented never takes a section indent.
            sectionIndent = 0;
        }
    }

    /** Height of the laid-out content. */
    public float getHeight() {
        return 0;
    }

    /** Height the content needs in the given width. */
    public float measureSpace(float availableWidth) {
        return 0;
    }

    /** Whether the start of this component still fits when placed at the given y. */
    public boolean accept(float y, float availableWidth) {
        return true;
    }

    /** Width left for the content out of the given width, after both indentations. */
    public final float getAvailableWidth(float width) {
        // Uses the section indent from the last placement, which is 0 before the first one.
        return width - getIndentation() - getRightIndentation();
    }

    /** Space before the component (its top margin, unless set explicitly). */
    public float getSpaceBefore() {
        if (spaceBefore != null && spaceBefore.isSet()) {
            return spaceBefore.getValue();
        }
        ComputedStyle s = getStyle();
        return s == null ? 0 : s.getMarginTop();
    }

    /** Space after the component (its bottom margin). */
    public float getSpaceAfter() {
        ComputedStyle s = getStyle();
        return s == null ? 0 : s.getMarginBottom();
    }

    /** Left indentation: the left margin plus the section indent for indented components. */
    protected float getIndentation() {
        ComputedStyle s = getStyle();
        return (s == null ? 0 : s.getMarginLeft()) + sectionIndent;
    }

    /** Right indentation: the right margin. */
    protected float getRightIndentation() {
        ComputedStyle s = getStyle();
        return s == null ? 0 : s.getMarginRight();
    }

    public final void setSpaceBefore(OptionalFloat spaceBefore) {
        this.spaceBefore = spaceBefore;
    }

    public final void setIndented() {
        this.indented = true;
    }

    public final boolean isIndented() {
        return indented;
    }

    public final void setHanging() {
        this.hanging = true;
    }

    public ComputedStyle getStyle() {
        return style;
    }

    public void setStyle(ComputedStyle style) {
        this.style = style;
    }

    /** A style of the flow's style cache; before a flow is handed on, of the own style's cache. */
    protected final ComputedStyle lookupStyle(String styleName) {
        // Without a flow the component's own style is used, so a null style throws a
        // NullPointerException here.
        return layout == null ? style.getLayoutContext().getStyle(styleName) : layout.findFont(styleName);
    }

    public final DocumentFlow getLayout() {
        return layout;
    }

    /** Hands the flow to this component; styles are looked up the first time. */
    public void setLayout(DocumentFlow layout) {
        this.layout = layout;
        // A later flow does not run init again, while a null flow leaves init pending.
        if (!initialized && layout != null) {
            initialized = true;
            init();
        }
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final ContentComponent getNext() {
        return next;
    }

    public final void setNext(ContentComponent next) {
        this.next = next;
        // Only the forward link sets the back link. Replacing or clearing next leaves the old
        // next's previous still pointing here.
        if (next != null) {
            next.previous = this;
        }
    }

    public final ContentComponent getPrevious() {
        return previous;
    }

    public final ContentComponent getParent() {
        return parent;
    }

    public final void setParent(ContentComponent parent) {
        this.parent = parent;
    }

    public final void markDone() {
        this.done = true;
    }

    public final boolean isDone() {
        return done;
    }

    /** Queues a decoration to be painted after the enclosing container. */
    public final void addElement(Painter painter) {
        // Created on first use, so getElements returns null until something is queued.
        if (painters == null) {
            painters = new ArrayList<>();
        }
        painters.add(painter);
    }

    public List<Painter> getElements() {
        return painters;
    }
}
