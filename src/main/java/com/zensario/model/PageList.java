/*
 * One page of JSON-serializable items held as the list contents, with the page number, page size
 * and total count stored alongside. Those numbers are only read back for the total-page arithmetic
 * and the JSON rendering.
 */
package com.zensario.model;

import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public final class PageList<E extends JsonSerializable> extends ArrayList<E> {

  private static final long serialVersionUID = -7152722657769397971L;

  private int totalCount;
  private int page;
  private int pageSize;

  public PageList() {

    super();
  }

  public PageList(List<E> msgList, int page) {

    this(msgList, 1, 20, 0);
  }

  public PageList(List<E> msgList, int page, int countOfOnePage, int totalCount) {

    super(msgList);

    this.page = page;
    this.pageSize = countOfOnePage;
    this.totalCount = totalCount;
  }

  public final int getTotalCount() {

    return totalCount;
  }

  public final void setTotalCount(int totalCount) {

    this.totalCount = totalCount;
  }

  public final void setPage(int page) {

    this.page = page;
  }

  public final int getPageSize() {

    return pageSize;
  }

  /**
   * Rounds up: a totalCount of 41 with a pageSize of 20 gives ceil(2.05) = 3 pages, while 40 gives
   * exactly 2.
   */
  public final int getTotalPage() {

    return (int) Math.ceil((double) totalCount / pageSize);
  }

  public final void setPageSize(int countOfOnePage) {

    this.pageSize = countOfOnePage;
  }

  public final JsonObject toPageJson() {

    return toJson(JsonMode.PAGE);
  }

  /**
   * jsonMode applies only to the items under values. The paging fields are written as plain ints,
   * with totalPage computed on each call.
   */
  public final JsonObject toJson(JsonMode jsonMode) {

    JsonObject obj = new JsonObject();

    obj.putInt("page", page);
    obj.putInt("totalPage", this.getTotalPage());
    obj.putInt("totalCount", totalCount);
    obj.putInt("countOfOnePage", pageSize);
    obj.putValue("values", JsonConverter.toJsonArrayWithMode(this, jsonMode));

    return obj;
  }
}
