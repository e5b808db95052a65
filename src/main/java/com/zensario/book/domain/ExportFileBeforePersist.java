package com.zensario.book.domain;

import com.zensario.model.Model;
import com.zensario.model.annotation.ModelAction;
import com.zensario.model.annotation.OnLoad;

/**
 * Model listener that applies DRM to export files before they are persisted to the database.
 * Implements {@link ModelAction} and is registered via {@link OnLoad} on the {@link ExportFile} model.
 */
public class ExportFileBeforePersist implements ModelAction {

	/**
	 * Applies DRM to the given export file model.
	 *
	 * @param model the model being persisted
	 * @param <M> the model type
	 */
	@Override
	public final <M extends Model> void apply(M model) {
		// Registered only on ExportFile, so the cast holds. DRM may rewrite path before the row is
		// saved.
		ExportFile file = (ExportFile) model;
		file.applyDrm();
	}
}
