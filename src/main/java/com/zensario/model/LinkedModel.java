package com.zensario.model;

/**
 * Linked data is data that referenced by another data. This base class provides operation to linked data.
 *
 */
public abstract class LinkedModel extends Model {
    private static final long serialVersionUID = 4651688988927353409L;

    private LinkedModel previous;
    private LinkedModel next;
    private Link link;

    public LinkedModel() {
    }

    /**
     * Get previous linked data, or null if this is head of list.
     *
     * @return previous data or null
     */
    public LinkedModel getPrevious() {
        return previous;
    }

    /**
     * Get next linked data, or null if this is tail of list.
     *
     * @return next data or null
     */
    public LinkedModel getNext() {
        return next;
    }

    @Override
    public void delete() {
        Class<? extends LinkedModel> c = this.getClass();
        ModelQueries.recordRevision(c, this.getId(), RevisionType.DELETE);
        ModelQueries.unlinkPair(c, this.getPrevId(), this.getNextId());
        ModelQueries.unlink(c, this.getId());
        super.delete();
    }

    /**
     * Insert a new linked data or move an exists data to new position.
     *
     * @param prevId prev ID
     * @param nextId next ID
     * @param isNew  is new data or not
     */
    public final void recordChange(String prevId, String nextId, boolean isNew) {
        if (isNew) {
            this.insert();
        } else {
            this.save();
        }
        ModelQueries.insertLinked(this.getClass(), this.getId(), prevId, nextId);
    }

    public final void setNext(LinkedModel next) {
        this.next = next;
    }

    public final void setPrevious(LinkedModel previous) {
        this.previous = previous;
    }

    String getPrevId() {
        Link link = getLink();
        return link != null ? link.getPrevId() : null;
    }

    String getNextId() {
        Link link = getLink();
        return link != null ? link.getNextId() : null;
    }

    /**
     * Cached after the first lookup. If the link changes in storage after that, it is not
     * reloaded.
     */
    private Link getLink() {
        if (link == null) {
            link = ModelQueries.findLink(getClass(), getId());
        }
        return link;
    }

}
