/*
 * Model mapped to table CHAPTER_ELEMENT_L_R that exposes a read-only group value.
 */
package com.zensario.api.domain;

import com.zensario.model.Model;
import com.zensario.model.TableName;

/**
 * Chapter link revision
 */
@TableName(tableName = "CHAPTER_ELEMENT_L_R")
public class ChapterLinkRevision extends Model {

    private static final long serialVersionUID = 1409502015337070596L;

    private String group;

    public String getGroup() {
        return group;
    }
}
