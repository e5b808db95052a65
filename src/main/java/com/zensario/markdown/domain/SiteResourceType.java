/*
 * Kinds of site resource; Site.getLinks returns links of every kind except IMG.
 */
package com.zensario.markdown.domain;

public enum SiteResourceType {
    DOC, IMG, PENDING
}
