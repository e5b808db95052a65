/*
 * Kinds of link stored by Mapping, with helpers for the three task-to-task relations.
 */
package com.zensario.base.domain;

public enum MappingType {
   CHAPTER_MILESTONE, TASK_MILESTONE, // chapter/task milestone
   TASK_RELATED, TASK_PRECEDES, TASK_FOLLOWS,
   // ai assistant relation
   ASSISTANT_VS,
   ASSISTANT_BOOK,
   AGENT_WORK_CHAPTER;

   public final boolean isTaskRelationType() {
      return this == TASK_RELATED || this == TASK_PRECEDES || this == TASK_FOLLOWS;
   }

   /**
    * Swaps precedes and follows; every other constant, milestone and assistant kinds included,
    * yields TASK_RELATED.
    */
   public final MappingType reverseTaskRelationType() {
      if (this == TASK_PRECEDES) {
         return TASK_FOLLOWS;
      }
      if (this == TASK_FOLLOWS) {
         return TASK_PRECEDES;
      }
      return TASK_RELATED;
   }
}
