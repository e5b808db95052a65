/*
 * Stores large field text as separate LongContent records and hands back a prefixed id that points
 * to them. resolveContent reuses the content id already set for the model's revision, or else the
 * initial one, and creates a new record only when no record exists or its text differs.
 * contentText turns a prefixed id back into its text.
 */
package com.zensario.model;

import org.apache.commons.lang3.Strings;

public final class LongContentResolver {

	/**
	 * Step order: a revision id that is already set is returned unchanged. Otherwise the initial
	 * id is tried: if none exists, new content is created and recorded as the initial id; if one
	 * exists but its record is missing or its text differs case-sensitively, new content is
	 * created. The chosen id is then recorded for the revision, so later calls return it directly.
	 */
	public static String resolveContent(final Model model, final String fieldName, final String content) {
		String longContentId = model.getLongContentIdForRevision(fieldName);

		if (longContentId == null) {
			longContentId = model.getInitialLongContentId(fieldName);

			if (longContentId == null) {
				longContentId = createContent(content);
				model.setInitialLongContentId(fieldName, longContentId);

			} else {
				final LongContent longContent;

				if ((longContent= loadContent(longContentId)) == null || !Strings.CS.equals(content , longContent.getContent())) {
					longContentId = createContent(content);
				}
			}

			model.setLongContentIdForRevision(fieldName, longContentId);
		}

		return longContentId;
	}

	private static String createContent(String content) {
		final LongContent longContent = new LongContent();

		longContent.setContent(content);
		longContent.save();

		// The prefix lets contentText tell stored references apart from plain inline text.
		return "R_LONG_CONENT:" + longContent.getId();
	}

	/**
	 * A value without the prefix is returned as it is, treated as the content itself.
	 */
	public static String contentText(String longContentId) {
		if (Strings.CS.startsWith(longContentId, "R_LONG_CONENT:")) {
			return loadContent(longContentId).getContent();
		}

		return longContentId;
	}

	private static LongContent loadContent(String longContentId) {
		// Removes the prefix to get the bare LongContent id used for the lookup.
		longContentId = Strings.CS.replace(longContentId, "R_LONG_CONENT:", "");

		return ModelQueries.findById(LongContent.class, longContentId);
	}
}
