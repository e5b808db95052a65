/*
 * Maps rows of table CHAPTER_ELEMENT_R and exposes only their chapterId, read-only.
 */
package com.zensario.api.domain;

import com.zensario.model.Model;
import com.zensario.model.TableName;

@TableName(tableName = "CHAPTER_ELEMENT_R")
public class ElementRevision extends Model {

	private static final long serialVersionUID = 1531481024559851406L;

	private String chapterId;

	public String getChapterId() {
		return this.chapterId;
	}
}
