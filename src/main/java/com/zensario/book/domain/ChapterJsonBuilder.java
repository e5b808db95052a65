package com.zensario.book.domain;

import com.zensario.app.domain.Favorite;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the JSON representation of a book's chapter list for the web view. Assigns numbering
 * context (part, chapter, appendix) and include personalized favorite markers.
 */
public final class ChapterJsonBuilder {

  /**
   * Builds a JSON array of all accessible chapters for the given book and user. Assigns
   * numbering labels based on chapter type and position, and marks user favorites.
   */
  public static JsonArray buildChapterList(final Book a_book, final User a_user) {
    //accumulate chapter-list
    final JsonArray la_target = new JsonArray();
    // Holders are needed because lambda-captured locals must be effectively final; the flags carry
    // the part state from one chapter to the next in list order.
    final AtomicBoolean l_isChapter = new AtomicBoolean(false);
    final AtomicBoolean l_isAppendix = new AtomicBoolean(false);

    Set<String> l_favoriteIdList = Favorite.getChapterSubjects(a_book, a_user);

    a_book.getChapters().forEach(p_chapter -> {
      // Hidden chapters are skipped only for users who are reviewers and neither owner nor
      // collaborator, and only when the preference does not let reviewers see them.
      if(!p_chapter.isWebExportable()) {
        if(!Preference.ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER.getBoolean()) {
          if(!a_book.isOwner(a_user) && !a_book.isCollaborator(a_user) && a_book.isReviewer(a_user)) {
            return;
          }
        }
      }

      JsonObject lp_chapter = p_chapter.toJson(JsonMode.VIEW);
      if(p_chapter.isPart()) {
        //set numbering to 'part'
        lp_chapter.putString("numbering", "part");
        l_isChapter.set(true);
        // A part opens a numbering scope: later main chapters become chapter_in_part, and
        // appendices become appendix_in_part if the part is an appendix part.
        l_isAppendix.set(p_chapter.isAppendixPart());
      } else if(p_chapter.isAppendix()) {
        lp_chapter.putString("numbering", l_isAppendix.get() ? "appendix_in_part" : "appendix");
        l_isChapter.set(false);
      } else if(p_chapter.isMainChapter()) {
        if(!p_chapter.isExcludedFromNumbering()) {
          // An always-top chapter is numbered as a plain chapter and closes any open part scope.
          if(!p_chapter.isAlwaysTop()) {
            lp_chapter.putString("numbering", l_isChapter.get() ? "chapter_in_part" : "chapter");
          } else {
            lp_chapter.putString("numbering", "chapter");
            l_isChapter.set(false);
            l_isAppendix.set(false);
          }
        }
      } else {
        // Any other chapter type ends the part scope for the chapters that follow.
        l_isChapter.set(false);
        l_isAppendix.set(false);
      }

      if(l_favoriteIdList.contains(p_chapter.getId())) {
        lp_chapter.putBoolean("favorite", true);
      }

      la_target.addValue(lp_chapter);
    });
    return la_target;
  }
}
