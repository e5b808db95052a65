/*
 * An ElementChangeDiffer created per chapter diff by BranchDiffer, which renders element content
 * to plain text through RendererFactory.
 */
package com.zensario.branch.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;

final class BranchElementChangeDiffer extends ElementChangeDiffer {

	private BranchDiffer owner;

	BranchElementChangeDiffer(final BranchDiffer owner) {
		this.owner = owner;
	}

	@Override
	protected final String contentOf(final ChapterElement element) {
		return RendererFactory.create(element).toPlainText();
	}
}
