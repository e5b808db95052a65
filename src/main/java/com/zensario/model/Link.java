package com.zensario.model;

import java.sql.Timestamp;

/**
 * The link of linked data.
 * Linked data have 3 column, ID, PREV_ID and NEXT_ID.
 *
 */

public class Link {
    private String id;
    private String prevId;
    private String nextId;
    private Timestamp createTime;
    private Timestamp updateTime;
    private String creator;

    public Link() {
    }

    /**
     * Get ID of current data.
     *
     * @return ID of current data.
     */
    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Get ID of prev data. Null means current data is head.
     *
     * @return ID of prev data.
     */
    public final String getPrevId() {
        return prevId;
    }

    public final void setPrevId(String prevId) {
        this.prevId = prevId;
    }

    /**
     * Get ID of next data. Null means current data is tail.
     *
     * @return ID of next data.
     */
    public final String getNextId() {
        return nextId;
    }

    public final void setNextId(String nextId) {
        this.nextId = nextId;
    }

}
