package com.zensario.app.controller;

import com.zensario.app.domain.Favorite;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.FavoriteType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.model.Model;

/**
 * Controller for managing favorite items (bookmarks/stars).
 *
 * <p>This controller handles operations for favoriting and unfavoriting
 * various types of content.</p>
 */
public class FavoriteController extends BaseController {

  /**
   * Check if a subject is favorited.
   *
   * <p>Retrieves the favorite status for the specified subject and type.</p>
   *
   * @param type    the favorite type category
   * @param subject the subject identifier to check
   * @return true if the subject is favorited, false otherwise
   */
  public boolean get(FavoriteType type, String subject) {
    // Favorite.find() returns null when no record exists, and that null is the only signal of "not
    // favorited".
    Favorite favorite = Favorite.find(type, subject);
    if (favorite != null) {
      return true;
    }
    return false;
  }

  /**
   * Mark a subject as favorite.
   *
   * <p>Creates a new favorite record for the specified subject and type.
   * If the subject is already favorited, this operation has no effect.</p>
   *
   * @param type    the favorite type category
   * @param subject the subject identifier to favorite
   */
  @Transactional
  public void star(FavoriteType type, String subject) {
    // The lookup comes first so that starring twice never creates a second record for the same
    // type and subject.
    Favorite favorite = Favorite.find(type, subject);
    if (favorite == null) {
      // Only type and subject are set here. Any other fields are left to the model.
      favorite = new Favorite();
      favorite.setType(type);
      favorite.setSubject(subject);
      favorite.save();
    }
  }

  /**
   * Remove a subject from favorites.
   *
   * <p>Deletes the favorite record for the specified subject and type.
   * If the subject is not currently favorited, this operation has no effect.</p>
   *
   * @param type    the favorite type category
   * @param subject the subject identifier to unfavorite
   */
  @Transactional
  public void unstar(FavoriteType type, String subject) {
    // Only delete() is needed, so the general Model type is enough here.
    Model model = Favorite.find(type, subject);
    if (model != null) {
      // Unstarring something that is not favorited does nothing and does not throw.
      model.delete();
    }
  }

}
