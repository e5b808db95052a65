/*
 * Lists the listing selectors, says which of them need a user, and says which ones each channel
 * type supports. FORUM supports three selectors, QNA supports all six, and any other type supports
 * none.
 */
package com.zensario.task.controller;

import com.zensario.task.domain.ChannelType;

public enum Selector
{
  TICKET, MOST_RECENT, TOP_QUESTIONS, UNANSWERED, STARRED, I_M_FOLLOWING;

  public final boolean requireUser()
  {
    return this == TICKET || this == STARRED || this == I_M_FOLLOWING;
  }

  public final boolean support(ChannelType type)
  {
    if (type == ChannelType.FORUM)
      return this == MOST_RECENT || this == STARRED || this == I_M_FOLLOWING;
    if (type == ChannelType.QNA)
      return this == TICKET || this == MOST_RECENT || this == TOP_QUESTIONS || this == UNANSWERED || this == STARRED || this == I_M_FOLLOWING;
    return false;
  }
}
