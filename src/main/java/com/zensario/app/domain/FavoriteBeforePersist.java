/*
 * Trims a user's OPENED favorites: older entries with the same subject are deleted, then any
 * beyond MAX_SIZE_OF_OPENED are deleted. Other types pass through unchanged.
 */
package com.zensario.app.domain;

import com.zensario.base.domain.FavoriteType;
import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;

import java.util.Iterator;
import java.util.List;

public class FavoriteBeforePersist implements ModelAction {

	@Override
	public final <M extends Model> void apply(M model) {
		Favorite favorite = (Favorite)model;
		if (FavoriteType.OPENED != favorite.getType()) {
			return;
		}
		
		List<Favorite> favorites = Favorite.getOpened();
		for(Iterator<Favorite> iter = favorites.iterator(); iter.hasNext();) {
			Favorite present = iter.next();
			if (present.getSubject().equals(favorite.getSubject())) {
				present.delete();
				iter.remove();
			}
		}
		
		// With 22 entries left, indexes 19 to 21 are deleted, so 19 remain, in query order.
		if (favorites.size() > Favorite.MAX_SIZE_OF_OPENED) {
			for(int i=Favorite.MAX_SIZE_OF_OPENED; i < favorites.size(); i++) {
				favorites.get(i).delete();
			}
		}
	}

}
