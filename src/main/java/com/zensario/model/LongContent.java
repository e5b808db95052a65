/*
 * A Model subclass that stores one string content field, with a plain getter and setter.
 */
package com.zensario.model;

public class LongContent extends Model {
    private static final long serialVersionUID = 178699064774225524L;

    private String content;

    public LongContent() {
    }

    public String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

}
