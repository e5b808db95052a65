/*
 * Persisted record of a generated export file (PDF, EPUB, Word or HTML zip), keyed by a reference
 * id that may be a chapter, book, publishing or library. Factories assign a random hex id and a
 * relative path of a date folder plus id and extension. getFile resolves that path against a
 * per-type directory preference, and getSize and toJson build on it. getFileName derives a display
 * name from whatever the reference resolves to. The registered OnLoad handler calls applyDrm,
 * which may replace the stored file and rewrite path.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.annotation.OnLoad;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;
import com.zensario.util.MfDate;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Domain object representing an exported file (PDF, EPUB, etc.) for a book, chapter or library.
 * Tracks file path, type, size, and creation metadata. Applies DRM if configured.
 */
@OnLoad(handler = ExportFileBeforePersist.class)
public class ExportFile extends Model {

	private static final long serialVersionUID = -6215985077884694077L;

	private static final Logger LOGGER = Logger.getLogger(ExportFile.class.getName());

	/**
	 * Relative to the type's directory preference, e.g. <today>/<hex id>.pdf; applyDrm may change
	 * the file-name part.
	 */
	private String path;

	private ExportType type;

	private String reference;

	public static ExportFile findByReferenceAndType(String reference, ExportType type) {
		return ModelQueries.findOne(ExportFile.class, c -> {
			c.addEqual("R_REFERENCE", reference);
			c.addEqual("R_TYPE", type);
		});
	}

	/**
	 * Rows come newest first, and only the first file seen per type is kept. With two PDFs and one
	 * EPUB, the result is the newer PDF plus the EPUB, so there are at most four entries.
	 */
	public static List<ExportFile> findAllByReference(String reference) {
		List<ExportFile> r = new ArrayList<>();
		Set<ExportType> set = new HashSet<>();
		ModelQueries.forEach(ExportFile.class, c -> {
			c.addEqual("R_REFERENCE", reference);
			c.addInValues("R_TYPE", ExportType.PDF, ExportType.HTML, ExportType.EPUB, ExportType.WORD);
		}, OrderBy.desc("R_CREATE_TIME"), f -> {
			ExportType type = f.getType();
			if (!set.contains(type)) {
				set.add(type);
				r.add(f);
			}
		});
		return r;
	}

	/**
	 * No ordering is given, so with several matches the result is whichever row the query returns
	 * first.
	 */
	public static ExportFile findByReferenceTypeAndPublishing(String reference, Publishing publishing, ExportType type) {
		Condition c = new Condition();
		c.addEqual("R_REFERENCE", reference);
		c.addEqual("R_TYPE", type);
		c.addEqual("R_PUBLISHING_ID", publishing.getId());
		List<ExportFile> files = ModelQueries.findAll(ExportFile.class, c);
		if (files.isEmpty()) return null;
		return files.get(0);
	}

	/**
	 * Only builds the object; nothing is saved or written to disk. The other create methods follow
	 * the same pattern, and HTML output gets a .zip path.
	 */
	public static ExportFile createPdf(String reference) {
		ExportFile file = new ExportFile();
		file.setId(AppUtils.generateRandomHex());
		file.type = ExportType.PDF;
		file.reference = reference;
		file.path = MfDate.todaySlashed() + "/" + file.getId() + ".pdf";
		return file;
	}

	/**
	 * The publishing id makes getFileName look up the chapter title within that publishing's
	 * version of the book.
	 */
	public static ExportFile createPdfForPublishing(String reference, Publishing p) {
		ExportFile file = createPdf(reference);
		file.setAttribute("R_PUBLISHING_ID", p.getId());
		return file;
	}

	public static ExportFile createEpub(String reference) {
		ExportFile file = new ExportFile();
		file.setId(AppUtils.generateRandomHex());
		file.type = ExportType.EPUB;
		file.reference = reference;
		file.path = MfDate.todaySlashed() + "/" + file.getId() + ".epub";
		return file;
	}

	public static ExportFile createWord(String reference) {
		ExportFile file = new ExportFile();
		file.setId(AppUtils.generateRandomHex());
		file.type = ExportType.WORD;
		file.reference = reference;
		file.path = MfDate.todaySlashed() + "/" + file.getId() + ".docx";
		return file;
	}

	public static ExportFile createHtml(String reference) {
		ExportFile file = new ExportFile();
		file.setId(AppUtils.generateRandomHex());
		file.type = ExportType.HTML;
		file.reference = reference;
		file.path = MfDate.todaySlashed() + "/" + file.getId() + ".zip";
		return file;
	}

	/**
	 * PAGE mode, so every entry also carries the creator's display name.
	 */
	public static JsonArray toJsonForLibrary(Library l) {
		JsonArray r = new JsonArray();
		ModelQueries.forEach(ExportFile.class, Condition.ofPairs("R_REFERENCE", l.getId()), f -> r.addValue(f.toJson(JsonMode.PAGE)));
		return r;
	}

	public String getReference() {
		return reference;
	}

	public ExportType getType() {
		return type;
	}

	/**
	 * Returns null for types other than the four file types. For those it creates the parent
	 * directory on every call, including calls through getSize and toJson.
	 */
	public File getFile() {
		File r = null;
		if (type == ExportType.EPUB) {
			r = Preference.EPUB_DIR.getFile(this.path);
		} else if (type == ExportType.PDF) {
			r = Preference.PDF_DIR.getFile(this.path);
		} else if (type == ExportType.WORD) {
			r = Preference.WORD_DIR.getFile(this.path);
		} else if (type == ExportType.HTML) {
			r = Preference.HTML_DIR.getFile(this.path);
		}
		if (r != null) FileOps.createDirectory(r.getParentFile());
		return r;
	}

	/**
	 * Lookup order: publishing attribute, then chapter id, then book id, then publishing id, then
	 * library id. The matching extension is appended. If nothing matches, the name is just the
	 * extension, e.g. ".pdf".
	 */
	public String getFileName() {
		StringBuilder sb = new StringBuilder();

		String publishingId = getStringAttribute("R_PUBLISHING_ID");
		if (StringUtils.isNotBlank(publishingId)) {
			Publishing p = ModelQueries.getById(Publishing.class, publishingId);
			String bookId = p.getBookId();
			Book book = BookUtils.findBookById(bookId);
			// Fills the book with the publishing's chapters so the loop below can find the
			// referenced chapter, and applies the publishing's edition when one is set.
			p.fillBookWithChapters(book);
			if (StringUtils.isNotBlank(p.getEdition())) {
				book.setEdition(p.getEdition());
			}

			for (Chapter c : book.getChapters()) {
				if (reference.equals(c.getId())) {
					sb.append(c.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
					break;
				}
			}
		} else {
			Chapter c = Chapter.findById(reference);
			if (c != null) {
				sb.append(c.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
			} else {
				Book b = BookUtils.findBookById(reference);
				if (b == null) {
					Publishing p = ModelQueries.findById(Publishing.class, reference);
					if (p != null) {
						b = BookUtils.findBookById(p.getBookId());
						// An always-present publishing keeps the book as loaded, without chapter
						// filling or edition.
						if (b != null && !p.isAlwaysPresent()) {
							p.fillBookWithChapters(b);
							if (StringUtils.isNotBlank(p.getEdition())) {
								b.setEdition(p.getEdition());
							}
						}
					}
				}
				if (b != null) {
					// The book name is rendered from the EXPORT_FILENAME_PATTERN preference with
					// Markdown removed.
					sb.append(TextMode.REMOVE_MD.get(new BookName(b, Preference.EXPORT_FILENAME_PATTERN.getString()).render()));
				} else {
					Library l = Library.findById(reference);
					if (l != null) {
						sb.append(l.getName());
					}
				}
			}
		}

		if (type == ExportType.PDF) {
			sb.append(".pdf");
		} else if (type == ExportType.EPUB) {
			sb.append(".epub");
		} else if (type == ExportType.WORD) {
			sb.append(".docx");
		} else if (type == ExportType.HTML) {
			sb.append(".zip");
		}

		return sb.toString();
	}

	/**
	 * getFile returns null for non-file types, which gives 0 here; File.length gives 0 when
	 * the file does not exist.
	 */
	public Long getSize() {
		File f = getFile();
		return f == null ? 0L : f.length();
	}

	/**
	 * Runs only when DRM_IMPL is configured and the source file exists. The class it names is
	 * created by reflection, and its run(File, Map) gets the reference, type and extension. A
	 * different existing file it returns replaces the export under a new random name in the same
	 * folder.
	 */
	final void applyDrm() {
		File src;
		if (Preference.DRM_IMPL.configured() && (src = getFile()).exists()) {
			try {
				String extension = type.getExtension();
				Class<?> cls = Class.forName(Preference.DRM_IMPL.getString());
				Object o = cls.newInstance();
				Method m = cls.getMethod("run", File.class, Map.class);
				Map<String, String> map = new HashMap<>();
				map.put("reference", reference);
				map.put("type", type.toString());
				map.put("extension", extension);
				File drm = (File) m.invoke(o, src, map);
				if (drm != null && drm != src && drm.isFile()) {
					File target = new File(src.getParent(), AppUtils.generateRandomHex() + "." + extension);
					Files.copy(drm.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// Keeps everything up to and including the last '/', so "d/x.pdf" becomes
					// "d/<new hex>.pdf" and the date folder stays.
					this.path = this.path.substring(0, this.path.lastIndexOf('/') + 1) + target.getName();
					LOGGER.info("drm_applied_" + this.path);
					// The DRM output is deleted only when it is newer than the source; the source
					// itself is always deleted once the copy is made.
					if (drm.lastModified() > src.lastModified()) {
						FileOps.deleteFile(drm);
					}
					FileOps.deleteFile(src);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new WrappedException(e.getCause());
			}
		}
	}

	@Override
	public JsonObject toJson(JsonMode m) {
		JsonObject r = new JsonObject();
		r.putString("id", getId());
		r.putString("name", getFileName());
		r.putEnum("type", type);
		r.putString("fileType", type.i18n());
		r.putLong("size", getSize());
		r.putLong("createTime", getCreateTimeInMillis());
		if (m == JsonMode.PAGE) {
			r.putString("creator", Users.getDisplayName(getCreator()));
		}
		return r;
	}
}
