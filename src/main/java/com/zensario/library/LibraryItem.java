/*
 * Models one entry of a library menu tree: a menu, column or group container, or a leaf that
 * points at a document, link, glossary or HTML block. A leaf's target is stored as the "R_BOOK_ID"
 * attribute plus an optional url (a chapter or element id); it is resolved lazily into a book,
 * chapter, element, page or channel and cached in the derived fields. getLabel and getLink treat
 * names such as "#home" or "#download" as built-in entries and otherwise derive text and links per
 * export type. toJson serializes in one of several modes, walking in-memory children or querying
 * stored children by parent id. save and delete first evict the target book's publishings.
 */
package com.zensario.library;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.ResourceRef;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.page.WebPage;
import com.zensario.color.ColorType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LibraryItem extends Model {
	private static final long serialVersionUID = -3382804579753515342L;
	private String name;
	private String url;
	private String description;
	private LibraryType type;
	/**
	 * In-memory subtree filled by addChild; default-mode toJson and hasContent walk it, while
	 * VIEW-mode toJson instead queries stored rows by R_PARENT_ID.
	 */
	private List<LibraryItem> children;
	// Derived Properties
	private Library library;
	private Publishing publishing;
	private Book book;
	private BookHolder bookHolder;
	private Chapter chapter;
	private ChapterElement element;
	private WebPage page;
	private Channel channel;
	// Constructor
	public LibraryItem() {
	}
	public LibraryItem(LibraryType type) {
		this.type = type;
	}
	// Accessors
	public boolean isHome() {
		// Prefix match, so variants like "#home(...)" also count; isMe and isDownload need the
		// exact name.
		return name != null && name.startsWith("#home");
	}
	public boolean isToc() {
		return name != null && name.startsWith("#toc");
	}
	public boolean isSearch() {
		return name != null && name.startsWith("#search");
	}
	public boolean isMe() {
		return "#me".equals(name);
	}
	public boolean isDownload() {
		return "#download".equals(name);
	}
	public String getDisplayName() {
		return getLabel(TextMode.HTML_MD);
	}
	public final String getLabel(TextMode ui) {
		if (isHome())
			return I18n.translate("label.home");
		if (isToc())
			return I18n.translate("label.toc");
		if (isSearch())
			return I18n.translate("label.search");
		if (isDownload())
			return I18n.translate("label.download");
		// The "${title}" placeholder on a document item means the label is taken from the resolved
		// target rather than stored.
		if (getType().supportDocument()) {
			if ("${title}".equals(name)) {
				return resolveTitle(ui);
			}
		}
		return name;
	}
	public final String getLink(ExportType exportType) {
		if (isHome()) {
			if (exportType == ExportType.HTML)
				return "index.html";
			return getLibrary().getSearchLink();
		}
		if (isToc() || isSearch()) {
			return "#";
		}
		if (isDownload()) {
			return String.format("/r/library_download/%s", getAttribute("R_LIBRARY_ID"));
		}
		if (type.supportLink()) {
			// Only an HTML export turns a root-relative url into an absolute one; any other url,
			// or any other export type, returns the url unchanged.
			return exportType == ExportType.HTML && url != null && url.startsWith("/") ? AppUtils.toAbsoluteUrl(url)
					: url;
		}
		if (type.supportDocument()) {
			Book book = getBook();
			if (book != null) {
				// In an HTML export, blog, video and static books link to the live site; a
				// trailing "/" on the domain is dropped before the book link is appended.
				if (exportType == ExportType.HTML && (book.isBlog() || book.isVideo() || book.isStatic())) {
					String domain = Preference.DOMAIN_URL.getString();
					if (domain.endsWith("/"))
						domain = domain.substring(0, domain.length() - 1);
					return domain + BookUtils.getBookLink(book, getPublicPublishing());
				}
				if (book.isStatic()) {
					Publishing publishing = getPublicPublishing();
					if (publishing != null) {
						return getLibrary().withLibraryParam(BookUtils.getBookLink(book, publishing), exportType);
					}
					return getLibrary().withLibraryParam("/r/static/load/" + book.getId(), exportType);
				}
				String link = BookUtils.buildBookLink(book, getPublicPublishing(), exportType);
				if (exportType == ExportType.HTML) {
					// Every "/" becomes "@", so for example "a/b" turns into "a@b", flattening the
					// link into one segment for the HTML export.
					link = link.replace("/", "@");
				}
				link = getLibrary().withLibraryParam(link, exportType);
				// A non-blank url means the item targets a chapter or element inside the book; the
				// anchor is its context id, or the raw url when neither resolves.
				if (StringUtils.isNotBlank(url)) {
					Chapter chapter = getChapter();
					String target = null;
					if (chapter != null) {
						target = chapter.getContextId();
					} else {
						ChapterElement element = getElement();
						if (element != null)
							target = element.getContextId();
					}
					if (target == null)
						target = url;
					link = link + "#" + target;
				}
				return link;
			}
			WebPage page = getPage();
			if (page != null) {
				Publishing publishing = page.getPublishing();
				if (exportType == ExportType.HTML) {
					// Pages in an HTML export become files named by the publishing link or,
					// unpublished, by page id: id "p1" gives "p1.html".
					return String.format("%s.html", publishing == null ? page.getId() : publishing.getLink());
				}
				return getLibrary().withLibraryParam(publishing == null ? "/r/web_page/load/" + page.getId()
						: "/" + publishing.getLink(), exportType);

			}
			Channel channel;
			// Channels have no HTML-export link; the channel is only looked up when the export is
			// not HTML.
			if (exportType == ExportType.HTML || (channel = getChannel()) == null)
				return null;
			String link;
			Publishing pub = channel.getPublishing();
			if (pub != null)
				link = "/" + pub.getLink();
			else
				link = "/r/forum/most_recent/" + channel.getId();
			link = getLibrary().withLibraryParam(link, exportType);
			return link;
		}
		// Reached for container, glossary and HTML types whose name is not one of the built-in
		// entries.
		throw new IllegalStateException();
	}
	// Attributes
	public final void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	public String getDescription() {
		return description;
	}
	public final void setDescription(String description) {
		this.description = description;
	}
	/**
	 * "#download" always reports as MENU_LINK and a null type as DOCUMENT; methods that read the
	 * type field directly do not see these defaults.
	 */
	public LibraryType getType() {
		if (isDownload())
			return LibraryType.MENU_LINK;
		if (type == null)
			return LibraryType.DOCUMENT;
		return type;
	}
	public final void setType(LibraryType type) {
		this.type = type;
	}
	public ColorType getColor() {
		return ColorType.get(getConfigString("color", null), null);
	}
	private boolean isOnlyIconShown() {
		return getConfigBoolean("only_icon", false) && StringUtils.isNotBlank(getIcon());
	}
	/**
	 * Returns null for unsaved items. With a blank url the title comes from the book, page or
	 * channel, else the raw R_BOOK_ID; with a url it comes from the chapter title or element
	 * content, else the url itself.
	 */
	private String resolveTitle(TextMode mode) {
		if (!isPersistent())
			return null;
		if (!type.supportDocument())
			throw new IllegalStateException();
		if (StringUtils.isBlank(url)) {
			Book book = getBook();
			if (book != null)
				return book.formatTitle(TextMode.PLAIN_TITLE, mode);
			WebPage page = getPage();
			if (page != null)
				return page.getName();
			Channel channel = getChannel();
			if (channel != null)
				return channel.getName();
			return getStringAttribute("R_BOOK_ID");
		}
		Chapter chapter = getChapter();
		if (chapter != null)
			return chapter.resolveTitle(TextMode.PLAIN_TITLE, mode);
		ChapterElement element = getElement();
		if (element != null)
			return element.getContent();
		return url;
	}
	/**
	 * Tries the id as a book, chapter, element, page, then channel, and the first match wins.
	 * Books, pages and channels store their own id in R_BOOK_ID and clear url; chapters and
	 * elements store the owning book's id and keep the target id in url. An element without a
	 * chapter, or an unknown id, leaves the item unchanged.
	 */
	public final void setTarget(String targetId) {
		Model model = BookUtils.findBookById(targetId);
		if (model != null) {
			setAttribute("R_BOOK_ID", model.getId());
			url = null;
			return;
		}
		model = Chapter.findById(targetId);
		if (model != null) {
			setAttribute("R_BOOK_ID", model.getAttribute("R_BOOK_ID"));
			url = targetId;
			return;
		}
		ChapterElement element = ChapterElementHelper.findElementCached(targetId);
		if (element != null) {
			model = element.getChapter();
			if (model != null) {
				setAttribute("R_BOOK_ID", model.getAttribute("R_BOOK_ID"));
				url = targetId;
			}
			return;
		}
		model = WebPage.findPage(targetId);
		if (model != null) {
			setAttribute("R_BOOK_ID", model.getId());
			url = null;
			return;
		}
		model = ModelQueries.findById(Channel.class, targetId);
		if (model != null) {
			setAttribute("R_BOOK_ID", model.getId());
			url = null;
		}
	}
	/**
	 * Without a book, only a page that has a publishing is accessible. A book with a public
	 * publishing is open to anyone; otherwise only a non-null user the book itself admits.
	 */
	public final boolean canAccess(User user) {
		Book document = getBook();
		if (document == null) {
			WebPage page = getPage();
			return page != null && page.getPublishing() != null;
		}
		Publishing publishing = getPublicPublishing();
		if (publishing != null)
			return true;
		if (user != null) {
			return document.canAccess(user);
		}
		return false;
	}
	public Publishing getPublicPublishing() {
		if (!type.supportDocument())
			return null;
		// Only a found publishing is cached; a null result is looked up again on the next call, as
		// with the other lazy getters.
		if (publishing == null) {
			Book book = getBook();
			if (book == null)
				return null;
			publishing = PublishingLookup.findPrimaryByBookId(book.getId());
		}
		return publishing;
	}
	public final void setPublishing(Publishing publishing) {
		this.publishing = publishing;
	}
	public Book getBook() {
		if (!type.supportDocument())
			return null;
		if (book == null)
			book = BookUtils.findBookById(getStringAttribute("R_BOOK_ID"));
		return book;
	}
	public final void setBook(Book document) {
		// Ignored once a book is cached or when the type carries no document.
		if (book != null || !type.supportDocument())
			return;
		this.book = document;
	}
	public BookHolder getBookHolder() {
		return bookHolderFor(ExportType.HTML);
	}
	public final BookHolder bookHolderFor(ExportType exportType) {
		// The holder is built once, so the export type of the first call sticks for every later
		// call.
		if (bookHolder == null) {
			bookHolder = new BookHolder(getBook(), getPublicPublishing(), exportType);
		}
		return bookHolder;
	}
	public final void setBookHolder(BookHolder bookHolder) {
		this.bookHolder = bookHolder;
		// Also replaces the cached book, bypassing the guard in setBook.
		this.book = bookHolder.getBook();
	}
	public Chapter getChapter() {
		if (!type.supportDocument() || StringUtils.isBlank(url))
			return null;
		// Chapter and element exclude each other: once either is resolved, the other lookup is
		// skipped.
		if (chapter == null && element == null) {
			chapter = Chapter.findById(url);
		}
		return chapter;
	}
	public final void setChapter(Chapter chapter) {
		this.chapter = chapter;
	}
	public ChapterElement getElement() {
		if (!type.supportDocument() || StringUtils.isBlank(url))
			return null;
		if (element == null && chapter == null) {
			element = ChapterElementHelper.findElementCached(url);
		}
		return element;
	}
	public final void setElement(ChapterElement element) {
		this.element = element;
	}
	public WebPage getPage() {
		if (!type.supportDocument())
			return null;
		if (page == null)
			page = WebPage.findPage(getStringAttribute("R_BOOK_ID"));
		return page;
	}
	public Channel getChannel() {
		if (!type.supportDocument())
			return null;
		if (channel == null)
			channel = ModelQueries.findById(Channel.class, getStringAttribute("R_BOOK_ID"));
		return channel;
	}
	public Library getLibrary() {
		if (library == null)
			library = Library.findById(getStringAttribute("R_LIBRARY_ID"));
		return library;
	}
	public final void setLibrary(Library library) {
		this.library = library;
	}
	// Model
	@Override
	public boolean save() {
		// Eviction runs before the superclass save or delete so stale published pages are dropped
		// for the changed menu.
		removeBookPublishings();
		return super.save();
	}
	@Override
	public void delete() {
		removeBookPublishings();
		super.delete();
	}
	/**
	 * Evicts the cached pages of the targeted book's publishings so they are rebuilt after the menu
	 * changes.
	 */
	private void removeBookPublishings() {
		if (type != null && type.supportDocument()) {
			Book document = getBook();
			if (document != null) {
				BookUtils.removePublishings(document);
			}
		}
	}
	// Children
	public List<LibraryItem> getChildren() {
		// Never returns null, so callers can iterate without a check.
		return children == null ? Collections.emptyList() : children;
	}
	public final void addChild(LibraryItem item) {
		// Leaf types reject children.
		if (type.isLeaf())
			throw new IllegalStateException();
		if (children == null)
			children = new ArrayList<>();
		children.add(item);
	}
	// JSON
	public final JsonObject toJson(ExportType exportType) {
		return toJson(exportType, null);
	}
	public final JsonObject toJson(ExportType exportType, JsonMode mode) {
		// Items without content are dropped only in default mode; any explicit mode always
		// serializes.
		if (!hasContent(exportType) && mode == null)
			return null;
		JsonObject json = new JsonObject();
		json.putString("id", getId());
		LibraryType itemType = getType();
		json.putEnum("type", itemType);
		json.putString("description", description);
		json.putBoolean("fillWidth", getConfigBoolean("fillWidth", false));
		json.putString("gap", getConfigString("gap", "normal"));
		json.putBoolean("useLastColumnAsFooter", getConfigBoolean("useLastColumnAsFooter", false));
		if (itemType == LibraryType.MENU)
			json.putString("align", getConfigString("align", "center"));
		if (mode == JsonMode.SIMPLE) {
			json.putString("name", getDisplayName());
			json.putEnum("color", getColor());
			json.putString("icon", getIcon());
		} else if (mode == JsonMode.FORM) {
			// The form gets the raw name, and bookId carries the url when set, otherwise
			// R_BOOK_ID, matching what setTarget accepts.
			json.putString("name", name);
			if (itemType.supportDocument()) {
				String model = StringUtils.isBlank(url) ? getStringAttribute("R_BOOK_ID") : url;
				json.putString("bookId", model);
			} else if (itemType.supportLink()) {
				json.putString("url", url);
				json.putString("openOption", getConfigString("open_option", null));
			} else if (itemType == LibraryType.MENU_GLOSSARY) {
				json.putString("glossary", getStringAttribute("R_BOOK_ID"));
			}
			json.putEnum("color", getColor());
			json.putString("icon", getIcon());
			json.putBoolean("onlyIcon", isOnlyIconShown());
		} else if (mode == JsonMode.VIEW) {
			json.putString("name", getDisplayName());
			json.putString("typeName", itemType.getName());
			if (itemType.supportDocument()) {
				json.putValue("document", new ResourceRef(getStringAttribute("R_BOOK_ID")).toJson(JsonMode.SIMPLE));
			} else if (itemType.supportLink()) {
				if (isDownload())
					json.putString("url", "/r/library_download/" + getStringAttribute("R_LIBRARY_ID"));
				else {
					json.putString("url", url);
					json.putString("openOption", getConfigString("open_option", null));
				}
			} else {
				if (itemType == LibraryType.MENU_GLOSSARY) {
					Model model = GlossaryCache.getInstance().getGlossary(getStringAttribute("R_BOOK_ID"));
					if (model != null) {
						json.putValue("glossary", model.toJson(JsonMode.SIMPLE));
					}
				}
			}
			json.putEnum("color", getColor());
			json.putString("icon", getIcon());
			json.putBoolean("onlyIcon", isOnlyIconShown());
			// Children come from stored rows with this id as R_PARENT_ID and are serialized
			// recursively in VIEW mode.
			if (itemType == LibraryType.MENU) {
				json.putArray("columns", array -> {
					ModelQueries.forEach(LibraryItem.class, query -> {
						query.addEqual("R_PARENT_ID", getId());
					}, lib -> {
						array.addValue(lib.toJson(exportType, mode));
					});
				});
			} else if (itemType == LibraryType.COLUMN) {
				json.putArray("children", array -> {
					ModelQueries.forEach(LibraryItem.class, query -> {
						query.addEqual("R_PARENT_ID", getId());
					}, lib -> {
						array.addValue(lib.toJson(exportType, mode));
					});
				});
			} else if (itemType == LibraryType.GROUP) {
				json.putArray("children", array -> {
					ModelQueries.forEach(LibraryItem.class, query -> {
						query.addEqual("R_PARENT_ID", getId());
					}, lib -> {
						array.addValue(lib.toJson(exportType, mode));
					});
				});
			}
		} else {
			json.putString("name", getDisplayName());
			json.putString("item", url);
			String keyword = getKeyword();
			json.putString("keyword", keyword);
			if (itemType.supportLink() || itemType.supportDocument() || isDownload()) {
				json.putString("url", getLink(exportType));
			}
			// Any non-null result is written as "_blank".
			String target = getTarget(this, exportType);
			if (target != null) {
				json.putString("target", "_blank");
			}
			json.putString("bookId", getStringAttribute("R_BOOK_ID"));
			json.putEnum("color", getColor());
			json.putString("icon", getIcon());
			json.putBoolean("showOnlyIcon", isOnlyIconShown());
			// Items with a keyword name, such as "#toc", get no children even when not a leaf.
			if (!itemType.isLeaf() && keyword == null) {
				json.putArray("children", array -> {
					getChildren().forEach(child -> {
						JsonObject childJSON = child.toJson(exportType, null);
						if (childJSON != null)
							array.addValue(childJSON);
					});
				});
			}
		}
		return json;
	}
	private String getTarget(LibraryItem libraryItem, ExportType exportType) {
		// Uses the library field, not getLibrary, so an item whose library was never loaded or set
		// gets no target.
		if (library != null && library.opensInNewWindow(libraryItem)) {
			if (type.supportLink())
				return "_blank";
			if (type.supportDocument() && exportType == ExportType.HTML) {
				Book book = getBook();
				if (book != null) {
					if (book.isBlog() || book.isVideo())
						return "_blank";
				}
			}
		}
		return null;
	}
	// Columns
	public List<LibraryItem> getColumns() {
		// If the menu has no columns, one is created with R_SORT 1, saved and returned, so the
		// result is never empty.
		if (type != LibraryType.MENU)
			throw new IllegalStateException();
		List<LibraryItem> columns = ModelQueries.findAll(LibraryItem.class, query -> {
			query.addEqual("TYPE", LibraryType.COLUMN);
			query.addEqual("PARENT_ID", getId());
		});
		if (columns.isEmpty()) {
			Model parent = this;
			LibraryItem model = new LibraryItem(LibraryType.COLUMN);
			model.setAttribute("R_LIBRARY_ID", parent.getAttribute("R_LIBRARY_ID"));
			model.setAttribute("R_PARENT_ID", parent.getId());
			model.setAttribute("R_SORT", Integer.valueOf(columns.size() + 1));
			model.save();
			columns.add(model);
		}
		return columns;
	}
	// Groups
	public List<LibraryItem> getGroups() {
		if (type != LibraryType.COLUMN)
			throw new IllegalStateException();
		return ModelQueries.findAll(LibraryItem.class, query -> {
			query.addEqual("TYPE", LibraryType.GROUP);
			query.addEqual("PARENT_ID", getId());
		});
	}
	public void deleteRecursively() {
		if (type == LibraryType.MENU) {
			// Children are deleted before the item; for a menu with no columns, getColumns first
			// saves a column that is then deleted.
			getColumns().forEach(LibraryItem::deleteRecursively);
		} else if (type == LibraryType.COLUMN || type == LibraryType.GROUP) {
			ModelQueries.findAll(LibraryItem.class, query -> query.addEqual("PARENT_ID", getId()))
					.forEach(LibraryItem::deleteRecursively);
		}
		delete();
	}
	private boolean hasContent(ExportType exportType) {
		// Built-in entries always count, and "#download" counts for every export except HTML.
		// Containers count when any in-memory descendant does; document leaves when a book, page
		// or channel resolves; links when the url is non-blank; glossaries except in HTML; HTML
		// blocks always.
		if (isHome() || isToc() || isSearch() || isMe())
			return true;
		if (isDownload() && exportType != ExportType.HTML) {
			return true;
		}
		if (type == LibraryType.MENU) {
			List<LibraryItem> children = getChildren();
			if (children == null || children.isEmpty())
				return false;
			for (LibraryItem child : children) {
				if (child.hasContent(exportType))
					return true;
			}
			return false;
		}
		if (type == LibraryType.COLUMN) {
			List<LibraryItem> children = getChildren();
			if (children == null || children.isEmpty())
				return false;
			for (LibraryItem child : children) {
				if (child.hasContent(exportType))
					return true;
			}
			return false;
		}
		if (type == LibraryType.GROUP) {
			List<LibraryItem> children = getChildren();
			if (children == null || children.isEmpty())
				return false;
			for (LibraryItem child : children) {
				if (child.hasContent(exportType))
					return true;
			}
			return false;
		}
		if (type.supportDocument()) {
			if (getBook() == null && getPage() == null && getChannel() == null)
				return false;
			return true;
		}
		if (type.supportLink()) {
			return StringUtils.isNotBlank(url);
		}
		if (type == LibraryType.MENU_GLOSSARY) {
			return exportType != ExportType.HTML;
		}
		if (type == LibraryType.HTML)
			return true;
		return false;
	}
	/**
	 * Strips the leading "#" and any argument list: "#toc(2)" gives "toc", "#me" gives "me", and a
	 * name without "#" gives null.
	 */
	public String getKeyword() {
		if (name == null || !name.startsWith("#")) {
			return null;
		}
		int index = name.indexOf('(');
		if (index == -1)
			return name.substring(1);
		return name.substring(1, index);
	}
	/**
	 * Builds a new unsaved item with the plain fields and five attributes; children and resolved
	 * targets are not copied.
	 */
	public final LibraryItem copy() {
		LibraryItem item = new LibraryItem();
		item.type = type;
		item.name = name;
		item.description = description;
		item.url = url;
		String[] attributes = { "R_SORT", "R_LIBRARY_ID", "R_BOOK_ID", "R_PARENT_ID", "R_CONFIG" };
		for (String attribute : attributes) {
			item.setAttribute(attribute, getAttribute(attribute));
		}
		return item;
	}
	public static int countByParentId(String parentId) {
		return ModelQueries.count(LibraryItem.class, query -> {
			query.addEqual("R_PARENT_ID", parentId);
		});
	}
}
