/*
 * Background job that unpacks an uploaded archive and imports either a style package or a set of
 * book XML files, reporting progress through setTotal and advance. Book files are checked against
 * the license first. Then the images are imported and handed to the book importer, each file is
 * imported and committed on its own, and finally the id mappings are applied. The upload's files
 * are deleted at the end, whether the import succeeds or fails.
 */
package com.zensario.book.tool;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.license.InvalidLicenseType;
import com.zensario.book.imports.word.DocxExtractor;
import com.zensario.theme.StyleImporter;
import com.zensario.work.Work;

import java.io.File;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class ImportXmlBookWork extends Work {

	private static final Logger logger = Logger.getLogger (ImportXmlBookWork.class.getName ());

	private final User user;
	private final Upload upload;

	public ImportXmlBookWork (final User u, final Upload uf) {
		this.user = u;
		this.upload = uf;
	}

	@Override
	@SneakyThrows
	protected final void doWork() {
		try (DocxExtractor docxExtractor = new DocxExtractor()) {
			final File dir = docxExtractor.extract(this.upload.getFile());
			// an archive with a style.xml is a style package, otherwise it holds book files
			if (new File(dir, "style.xml").exists()) {
				// Only editors may import styles. Anyone else gets ROLE_NOT_EXISTS and nothing is
				// imported.
				if (!this.user.isEditor()) {
					this.setAppError(ErrorType.ROLE_NOT_EXISTS);
					return;
				}
				logger.info("style_import_started_by_" + this.user);
				this.setTotal(3);
				this.putExtra("type", "style");
				final ImageImporter imageImporter = new ImageImporter(new File(dir, "image"), true);
				imageImporter.importImages();
				this.advance();
				final StyleImporter styleImporter = new StyleImporter(dir);
				styleImporter.readAll();
				this.advance();
				logger.info("style_import_ended_by_" + this.user);
			} else {
				logger.info("book_import_started_by_" + this.user);
				this.putExtra("type", "book");
				final File[] files = new File(dir, "book").listFiles();
				// The total is one step per book file plus one for the images and one for applying
				// mappings, so four files give six steps.
				this.setTotal(files.length + 2);
				BookImporter bookImporter = new BookImporter();
				final InvalidLicenseType invalidLicenseType = bookImporter.checkLicense(files, this.user);
				if (InvalidLicenseType.NULL == invalidLicenseType) {
					ImageImporter imageImporter = new ImageImporter(new File(dir, "image"), true);
					imageImporter.importImages();
					this.advance();
					bookImporter.setContext(imageImporter);
					for (final File contentFile : files) {
						bookImporter.importBook(contentFile);
						// Each file is committed separately, so a failure in a later file leaves
						// the earlier books saved.
						RequestContext.getTransaction().commit();
						this.advance();
					}
					bookImporter.finish();
					this.advance();
					logger.info("book_import_ended_by_" + this.user);
				} else {
					// The license result is mapped to the ErrorType of the same name, for example
					// EXCEED_BOOK_LIMIT.
					this.setAppError(ErrorType.valueOf(invalidLicenseType.toString()));
				}
			}
		} finally {
			if (this.upload != null)
				this.upload.deleteFiles(true);
		}
	}
}
