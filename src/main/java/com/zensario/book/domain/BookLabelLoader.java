/*
 * Counts, for each label id, how many LabelMap rows target the given books. It then loads those
 * labels sorted by name and sets each label's count. Example: if label L is mapped to both of two
 * books, L comes back with count 2. An empty book list, or no mappings at all, returns an
 * immutable empty list.
 */
package com.zensario.book.domain;

import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelMap;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookLabelLoader {
	public static List<Label> loadLabels(List<Book> books) {
		if (books.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, Integer> counters = new HashMap<>();
		ModelQueries.forEach(LabelMap.class,
				condition -> condition.addInValues("R_TARGET_ID", books),
				prop -> {
					String labelId = prop.getStringAttribute("R_LABEL_ID");
					if (counters.containsKey(labelId)) {
						counters.put(labelId, counters.get(labelId) + 1);
					} else {
						counters.put(labelId, 1);
					}
				});
		if (counters.isEmpty()) {
			return Collections.emptyList();
		}

		List<Label> labels = ModelQueries.findAll(Label.class,
				condition -> condition.addInValues("R_ID", counters.keySet().toArray(new String[0])),
				OrderBy.asc("R_NAME"));
		labels.forEach(label -> label.setCount(counters.get(label.getId())));

		return labels;
	}
}
