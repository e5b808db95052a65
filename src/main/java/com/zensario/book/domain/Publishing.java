/*
 * Holds one publication of a book: its type, a time tag, a public link and, for time-tag
 * publications, a snapshot of the book exported as XML in bookContent. initFromBook takes that
 * snapshot; fillBookWithChapters and fillBookMetadata parse it back onto a Book, and getChapters
 * uses them to build this publication's chapters the first time none are stored. setLink remembers
 * the replaced link in previousLink, and save and delete then keep LinkRegistry in step by
 * removing the old key and adding the current one. toJson shapes the output for view or list,
 * form, dropdown and other modes.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.domain.navigation.PublishingRemoveEvent;
import com.zensario.book.imports.BookImporter;
import com.zensario.book.tool.BookXmlExporter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * 문서 출판 정보.  
 */
public class Publishing extends Model {

	private static final long serialVersionUID = 7098872123823414972L;
	
	/**
	 * Shared empty instance with no type, so isAlwaysPresent is true for it.
	 */
	public static final Publishing NONE = new Publishing();
	private String 			name;
	private String 			bookId;
	private PublishingType 	type;
	private Timestamp       timeTag;
	
	private String 			description;
	private String 			edition;
	private String			link;
	private boolean			isPublic;
	
	/**
	 * 최신 사본은 Chapter를 복사하지 않고 지금 현재 문서 자체를 그대로 가져옴.  아래는 해당 정보를 그대로 담은 내용.
	 */
	private String          bookContent;
	
	private Book book;
	private List<Chapter> chapters;
	/**
	 * Guards getChapters so the rebuild from bookContent is tried at most once per instance, which
	 * bounds its recursive call.
	 */
	private boolean isCreateTagContendsFromRevision;
	
	// save처리시 이전 link정보 삭제여부를 위한 임시 기억변수임. 
	private transient String previousLink;
	
	@Override
	public boolean save() {
		// 기존 정보를 저장해 둠.
		String prevLink = previousLink;
		// Cleared before saving so a later save without another setLink does not remove the same
		// key again.
		previousLink = null;
		boolean ret = super.save();
		
		// 링크 정보 처리.
		if (StringUtils.isNotBlank(prevLink) && !Objects.equals(prevLink, link)) {
			// The old key is removed only when the link really changed; the current link is added
			// again on every save unless it is blank.
			LinkRegistry.INSTANCE.removeKey(prevLink);
		}
		if (StringUtils.isNotBlank(link)) {
			LinkRegistry.INSTANCE.addKey(link);
		}
		
		return ret;
	}
	
	@Override
	public void delete() {
		// 삭제 전에 link를 미리 복제해 둠.
		String readKey = link;
		new ChapterCleaner().clean(this);
		super.delete();
		
		// 링크 정보 처리.
		if (StringUtils.isNotBlank(readKey)) {
			// Uses the value captured before cleanup and deletion, in the same prefixed form
			// setLink stored.
			LinkRegistry.INSTANCE.removeKey(readKey);
		}
	}
	

	/**
	 * Snapshots a book: the given userId becomes this publishing's id, the time tag is set to now,
	 * and the whole book is exported as XML into bookContent for later parsing by
	 * fillBookWithChapters.
	 */
	public final void initFromBook(String userId, Book book) {
		setId(userId);
		timeTag = new Timestamp(System.currentTimeMillis());
		bookId = book.getId();
		BookXmlExporter exporter = new BookXmlExporter();
		StringWriter writer = new StringWriter();
		exporter.exportBook(book, writer, false);
		bookContent = writer.toString();
	}
	public long getTimeTagInMillis() {
		if (timeTag == null) {
			// Only time-tag publications get a lazily assigned current time; others report -1,
			// which getDisplayName and toJson pass on as is.
			if (isTimeTag() == false) return -1;
			timeTag = new Timestamp(System.currentTimeMillis());
		}
		return timeTag.getTime();
	}
	public String getName() { return TextMode.HTML.get(name); }
	public final void setName(String name) { this.name = name; }
	public Book getBook() {
		if (book == null) {
			// Loaded once by bookId and cached; setBook changes only bookId, while setSource
			// replaces both.
			book = BookUtils.findBookById(this.bookId);
		}
		return book;
	}
	public String getBookId() { return bookId; }
	public final void setBookId(String bookId) { this.bookId = bookId; }
	public final void setBook(Book book) { bookId = book.getId(); }
	
	public final void fillBookWithChapters(Book book) {
		// Does nothing unless the type is TIME_TAG and a snapshot exists; type must be non-null
		// here or the call throws.
		if (type.isTimeTag() && bookContent != null) {
			com.zensario.book.tool.BookImporter importer = new com.zensario.book.tool.BookImporter();
			Book exportBook = importer.parseBook(bookContent);
			book.setTitle(exportBook.getTitle());
			book.setSubtitle(exportBook.getSubtitle());
			book.setEdition(exportBook.getEdition());
			book.setAuthor(exportBook.getAuthor());
			book.setSubject(exportBook.getSubject());
			book.setKeywords(exportBook.getKeywords());
			book.setLocale(exportBook.getLocale());
			book.setTimeTag(new Timestamp(getTimeTagInMillis()));
			List<Chapter> exportChapters = exportBook.getChapters();
			// Snapshot chapters get R_SORT values in document order starting at 1, so three
			// chapters get 1, 2 and 3, and each is reattached to the target book.
			int sort = 0;
			for (Chapter chapter : exportChapters) {
				sort++;
				chapter.setAttribute("R_SORT", sort);
				chapter.setBook(book);
			}
			book.setChapters(exportChapters);
		}
	}
	/**
	 * Same parse as fillBookWithChapters, but only the metadata and time tag are copied and the
	 * book's chapters are left alone.
	 */
	public final void fillBookMetadata(Book book) {
		if (type.isTimeTag() && bookContent != null) {
			com.zensario.book.tool.BookImporter importer = new com.zensario.book.tool.BookImporter();
			Book xmlBook = importer.parseBook(bookContent);
			book.setTitle(xmlBook.getTitle());
			book.setSubtitle(xmlBook.getSubtitle());
			book.setEdition(xmlBook.getEdition());
			book.setAuthor(xmlBook.getAuthor());            

			book.setSubject(xmlBook.getSubject());
			book.setKeywords(xmlBook.getKeywords());
			book.setLocale(xmlBook.getLocale());
			book.setTimeTag(new Timestamp(getTimeTagInMillis()));
		}
	}
	
	/**
	 * Sets the target of the publishing (a book, blog or web page id) and its book.
	 */
	public final void setSource(String sourceId, Book book) {
		this.bookId = sourceId;
		this.book = book;
	}
	/**
	 * Whether the publishing carries its own link tag (kept in the config as "has_link").
	 */
	public final void setHasLink(boolean hasLink) { setConfig("has_link", hasLink); }
	
	public PublishingType getType() { return type; }
	public final void setType(PublishingType type) { this.type = type; }
	public final void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public final void setEdition(String edition) { this.edition = edition; }
	public String getEdition() { return edition; }
	
	/**
	 * 링크 등록.  prefix가 등록된 경우 prefix 처리 자동화로 인해 실제로 저장은 경로를 추가함.
	 */
	public final void setLink(String link) {
		// 링크 변경의 경우 이전 경로를 백업해 둠.
		if (!Objects.equals(this.link, link)) previousLink = this.link;
		
		// Set type before the link: the prefix is skipped for WEB_PAGE, so if the prefix were
		// "pub/", a blog link "guide" would be stored as "pub/guide" while a web page keeps
		// "guide".
		if (StringUtils.isBlank(link)) {
			this.link = null;
		} else if (type != PublishingType.WEB_PAGE && Preference.PUBLISHING_LINK_PREFIX.configured()) {
			this.link = AppUtils.getPublishingPrefix() + link;
		} else {
			this.link = link;
		}
	}
	
	/**
	 * 전체 URL에서 prefix를 제거한 URL 출력.
	 */
	public String getLinkWithoutPrefix() {
		if (Preference.PUBLISHING_LINK_PREFIX.configured()) {
			// Strings.CS.remove deletes every case-sensitive occurrence of the prefix and returns
			// null for a null link.
			return Strings.CS.remove(this.link, AppUtils.getPublishingPrefix());
		}
		return this.link;
	}
	
	/**
	 * 링크는 외부 호출명과 동일하거나 특정 명칭 사용.
	 */
	public String getLink() { return link; }

	public final String getExportLink(ExportType exportType) {
		// HTML exports turn each slash into @, so "docs/guide" becomes "docs@guide"; other export
		// types and a null link pass through unchanged.
		return (link != null && exportType == ExportType.HTML) ? link.replace("/", "@") : link;
	}
	
	public String getViewerLink() {
		StringBuilder builder = new StringBuilder(AppUtils.getDomainUrlWithSlash());
		if (StringUtils.isBlank(link)) {
			// replaceFirst drops the leading slash so the path joins the slash-terminated domain
			// URL without a double slash.
			builder.append("/r/viewer/book".replaceFirst("/", ""));
			builder.append("/").append(this.getLinkId());
		} else {
			builder.append(TextMode.HTML.get(link));
		}
		return builder.toString();
	}
	
	private String getLinkId() {
		// Always-present or untyped publications are addressed by the book id, all others by this
		// publishing's own id.
		return isAlwaysPresent() ? getBookId() : getId();
	}
	
	public final void setPublicAccessible(boolean isPublic) { this.isPublic = isPublic; }
	public boolean isPublicAccessible() { return isPublic; }
	public boolean isAlwaysPresent() {
		return (type == null || type.isAlwaysPresent()) ? true : false;
	}
	public boolean isTimeTag() { return type != null && type.isTimeTag(); }
	public String getDisplayName() { 
		return getName() + " [" + AppUtils.formatDateTime(getTimeTagInMillis()) + "]";
	}
	
	/**
	 * TimeTag의 경우 chapter가 존재하지 않으면 저장된 문서 내용으로 chapter를 생성한 후 다시 조회.
	 */
	public List<Chapter> getChapters() {
		if (chapters == null) {
			Condition condition = new Condition();
			// A publication's chapters are stored with BOOK_ID set to the publishing id, not the
			// book id.
			condition.addEqual("BOOK_ID", getId());
			chapters = ModelQueries.findAll(Chapter.class, condition);
			// A time-tag publication with no stored chapters rebuilds them: the snapshot is parsed
			// onto the book, each chapter is copied to this publication and rewritten, the
			// navigator cache gets a remove event for this publication, and the query runs again.
			if (isCreateTagContendsFromRevision == false && isTimeTag() && chapters.isEmpty()) {
				isCreateTagContendsFromRevision = true;
				Book book = BookUtils.findBookById(bookId);
				this.fillBookWithChapters(book);
				BookImporter importer = new BookImporter();
				List<Chapter> totalChapters = new ArrayList<>();
				for (Chapter chapter : book.getChapters()) {
					totalChapters.add(chapter.copyToPublishing(this, importer));
				}
				for (Chapter chapter : totalChapters) {
					importer.rewriteChapter(chapter);
				}
				NavigatorCache.INSTANCE.publish(new PublishingRemoveEvent(this));
				// Clearing the list makes the recursive call query again; the flag set above stops
				// a second rebuild if that query is still empty.
				chapters = null;
				return getChapters();
			}
		}
		return chapters;
	}
	
	@Override
	public JsonObject toJson(JsonMode mode) {
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		if (mode == JsonMode.VIEW || mode == JsonMode.LIST) {
			json.putEnum("type", getType());
			json.putString("name", getName());
			json.putString("edition", edition);
			json.putBoolean("isPublic", isPublic);
			json.putString("link", this.getViewerLink());
			String path = this.getLink();
			if (path != null) {
				// The path always starts with a slash, and with no link it falls back to the
				// viewer path by publishing id.
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				json.putString("path", path);
			} else {
				json.putString("path", "/r/viewer/book/" + getId());
			}
			json.putLong("time", getTimeTagInMillis());
			json.putString("creator", Users.getDisplayName(getCreator()));
			json.putString("description", this.getDescription());
			if (Preference.DISABLE_FILE_EXPORT.isFalse()) {
				if (type == PublishingType.ALWAYS_PRESENT || type == PublishingType.TIME_TAG) {
					json.putArray("files", array -> {
						// Export files of an always-present publication are looked up by the book
						// id, those of a time tag by the publication's own id.
						List<ExportFile> exportFiles = ExportFile.findAllByReference(type == PublishingType.ALWAYS_PRESENT ? getBookId() : getId());
						exportFiles.forEach(file -> array.addEnum(file.getType()));
					});
				}
			}
		
		} else if (mode == JsonMode.FORM) {
			json.putBoolean("isPublic", isPublic);
			json.putEnum("type", getType());
			if (type == PublishingType.TIME_TAG) {
				json.putString("tag", getId());
			}
			json.putString("name", getName());
			json.putString("edition", edition);
			json.putString("description", description);
			json.putLong("time", getTimeTagInMillis());
			// A link equal to the book id counts as the default link and is not sent; any other
			// link is sent without its prefix.
			String linkType = getBookId().equals(this.link) ? "default" : "custom";
			json.putString("linkType", linkType);
			if (linkType.equals("custom")) {
				json.putString("link", this.getLinkWithoutPrefix());
			}
		} else if (mode == JsonMode.DROPDOWN) {
			json.putString("name", getDisplayName());
		} else {
			json.putString("name", getName());
			json.putEnum("type", getType());
			json.putBoolean("isPublic", isPublic);
			// Same default-link rule as the form mode: the book-id link is sent as stored, any
			// other loses its prefix.
			if (getBookId().equals(link)) {
				json.putString("link", this.link);
			} else {
				json.putString("link", this.getLinkWithoutPrefix());
			}
			json.putLong("time", getTimeTagInMillis());
			json.putString("creator", Users.getDisplayName(getCreator()));
		}
		return json;
	}
	
	@Override
	public String toString() {
		return String.format("%s/%s", getId(), name);
	}
}
