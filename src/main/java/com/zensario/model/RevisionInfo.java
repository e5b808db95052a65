/*
 * Holds one revision entry's type, edit time and user, exposes the time through Timestamped, and
 * serializes the three values into a JSON object keyed type, time and user.
 */
package com.zensario.model;

import com.zensario.base.tool.timeline.Timestamped;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;

public final class RevisionInfo implements Timestamped, JsonSerializable {

  private RevisionType type;
  private long time;
  private String user;

  // ---------------------------------------------
  // Setters
  // ---------------------------------------------

  public final void setType(RevisionType type) {

    this.type = type;
  }

  /**
   * Matches on toString, not getLabel; an unmatched or null label leaves the previous type in
   * place.
   */
  public final void setTypeByLabel(String label) {

    for (RevisionType type : RevisionType.values()) {

      if (type.toString().equals(label)) {

        this.type = type;

        return;
      }
    }
  }

  public final RevisionType getType() {

    return type;
  }

  public final void setEditedTime(long editedTime) {

    this.time = editedTime;
  }

  public final void setUser(String user) {

    this.user = user;
  }

  // ---------------------------------------------
  // Getters
  // ---------------------------------------------

  @Override
  public final long getEditedTimeInMills() {

    return time;
  }

  /**
   * Both getTypeLabel and toJson dereference type, so a type must be set before either is called.
   */
  public final String getTypeLabel() {

    return type.getLabel();
  }

  public final String getUser() {

    return user;
  }

  @Override
  public final JsonObject toJson(JsonMode jsonMode) {

    return JsonConverter.buildObject(obj -> {

      obj.putString("type", type.getLabel());
      obj.putLong("time", time);
      obj.putString("user", user);
    });
  }
}
