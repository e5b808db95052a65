package com.zensario.blog.view;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.page.WebPage;
import com.zensario.color.ColorType;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;
import com.zensario.model.PageList;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 블로그 화면 뷰
 */
public class Blog {

    private final Book book;
    private BookHolder holder;
    private boolean canEdit;
    private boolean canView;
    private BlogLinks links;

    /**
     * 책의 주제 HTML 을 가져옵니다.
     *
     * @param book : 책
     * @return : HTML
     */
    public static String resolveSubjectHtml(Book book) {
        String subject = book.getSubject();
        // A "wp:" prefix means the subject refers to a web page by id; if none is found the raw
        // subject is returned.
        if (subject != null && subject.startsWith("wp:")) {
            WebPage webPage = WebPage.findById(subject.replace("wp:", ""));
            if (webPage != null) {
                subject = webPage.getHtml();
            }
        }
        return subject;
    }

    /**
     * 블로그 뷰 생성
     *
     * @param holder : 홀더
     */
    public Blog(BookHolder holder) {
        // The book constructor runs first and validates the blog; the given holder then replaces
        // the lazily built one.
        this(holder.getBook());
        this.holder = holder;
    }

    /**
     * 블로그 뷰 생성
     *
     * @param blog : 블로그
     */
    public Blog(Book blog) {
        if (blog == null || !blog.isBlog()) {
            throw new IllegalArgumentException();
        }
        this.book = blog;
        // Without a signed-in user both permissions stay false.
        User user = RequestContext.getUser();
        if (user != null) {
            this.canEdit = blog.canEdit(user);
            this.canView = blog.canAccess(user);
        }
    }

    public final String getBookId() {
        return book.getId();
    }

    /**
     * 책의 홀더를 가져옵니다.
     *
     * @return : 홀더
     */
    public final BookHolder getHolder() {
        if (holder == null) {
            // Only the first publishing is used; with none the holder has no publishing.
            List<Publishing> publishings = PublishingLookup.findAllByBook(book);
            Publishing publishing = publishings.isEmpty() ? null : publishings.get(0);
            // Users who may edit or view get hidden content included; everyone else gets the plain
            // web export.
            ExportType exportType = canEdit || canView ? ExportType.WEB_INCLUDE_HIDE : ExportType.WEB;
            holder = new BookHolder(book, publishing, exportType);
        }
        return holder;
    }

    /**
     * 대문 책 제목
     *
     * @param modes : 처리 모드
     * @return : 제목
     */
    public final String getTitle(TextMode... modes) {
        return book.formatTitle(modes);
    }

    /**
     * 대문 제목 (HTML)
     *
     * @return : 대문 제목
     */
    public final String getHtml() {
        String html = book.formatTitle(TextMode.HTML);
        // A blank title is reported as null so callers need only one check.
        if (StringUtils.isBlank(html)) {
            html = null;
        }
        return html;
    }

    public final Locale getLocale() {
        return book.getLocale();
    }

    public final boolean isCanEdit() {
        return canEdit;
    }

    public final boolean isCanView() {
        return canView;
    }

    /**
     * 책의 웹 테마를 읽어들입니다.
     *
     * @return : 웹 테마
     */
    public final Theme getTheme() {
        return book.getWebTheme();
    }

    /**
     * 책의 테마 색상을 읽어들입니다.
     *
     * @return : 테마 색상
     */
    public final ColorType getThemeColor() {
        return ColorType.get(book.getConfigString("theme_color", null));
    }

    /**
     * 모든 포스트를 읽어들입니다.
     *
     * @return : 포스트 목록
     */
    public final List<BlogPost> getChapters() {
        Condition condition = new Condition();
        condition.addEqual("BOOK_ID", book.getId());
        List<BlogPost> posts = new ArrayList<>();
        for (Chapter chapter : ModelQueries.findAll(Chapter.class, condition)) {
            posts.add(new BlogPost(this, chapter));
        }
        return posts;
    }

    /**
     * 포스트를 검색합니다.
     *
     * @param title       : 제목
     * @param chapterType : 장 유형
     * @param page        : 페이지 번호
     * @param pageSize    : 페이지 사이즈
     * @return : 포스트 목록
     */
    public final PageList<BlogPost> searchChapters(String title, ChapterType chapterType, int page, int pageSize) {
        // The book id filter is always applied, so results never cross into another book.
        Condition condition = new Condition();
        condition.addEqual("BOOK_ID", book.getId());
        if (StringUtils.isNotBlank(title)) {
            condition.addLike("TITLE", title);
        }
        if (chapterType != null) {
            condition.addEqual("TYPE", chapterType);
        }
        List<BlogPost> posts = new ArrayList<>();
        PageList<Chapter> chapters = ModelQueries.paginate(Chapter.class, condition, page, pageSize);
        for (Chapter chapter : chapters) {
            posts.add(new BlogPost(this, chapter));
        }
        // The page number is echoed from the request, while size and total come from the query
        // result.
        return new PageList<>(posts, page, chapters.getPageSize(), chapters.getTotalCount());
    }

    /**
     * 포스트 페이지를 읽어들입니다.
     *
     * @param page : 페이지
     * @return : 포스트 페이지
     */
    public final PageList<BlogPost> listChapters(int page) {
        return listChaptersInCategory(page, 20, null);
    }

    /**
     * 특정 분류의 포스트 페이지를 읽어들입니다.
     *
     * @param page       : 페이지
     * @param pageSizes  : 페이지 크기
     * @param categoryId : 분류 ID
     * @return : 포스트 페이지
     */
    public final PageList<BlogPost> listChaptersInCategory(int page, int pageSizes, String categoryId) {
        ConditionGroup conditions = new ConditionGroup();
        conditions.add(Condition.ofPairs("R_BOOK_ID", book.getId()));
        // The OR condition allows POST, and HIDDEN_POST too for users who may edit or view the
        // blog.
        Condition condition = new Condition(ConditionClauseType.OR);
        condition.addEqual("R_TYPE", ChapterType.POST);
        if (canEdit || canView) {
            condition.addEqual("R_TYPE", ChapterType.HIDDEN_POST);
        }
        conditions.add(condition);
        // A category restricts posts to ids mapped to it in R_CATEGORY_MAP.
        if (StringUtils.isNotBlank(categoryId)) {
            Condition conditionSub = new Condition();
            conditionSub.addInSubquery("R_ID", "R_TARGET_ID", "R_CATEGORY_MAP",
                    sub -> sub.addEqual("R_CATEGORY_ID", categoryId));
            conditions.add(conditionSub);
        }
        List<BlogPost> posts = new ArrayList<>();
        PageList<Chapter> chapters = ModelQueries.paginate(Chapter.class, conditions.toCondition(), page, pageSizes);
        for (Chapter chapter : chapters) {
            posts.add(new BlogPost(this, chapter));
        }
        return new PageList<>(posts, page, chapters.getPageSize(), chapters.getTotalCount());
    }

    /**
     * 배경 이미지를 읽어들입니다.
     *
     * @return : 배경 이미지
     */
    public final String getThemeImage() {
        return book.getConfigString("theme_image", null);
    }

    /**
     * 아이콘을 읽어들입니다.
     *
     * @return : 아이콘
     */
    public final String getIcon() {
        return book.getConfigString("icon", null);
    }

    /**
     * HTML 주제를 가져옵니다.
     *
     * @return : 주제 HTML
     */
    public final String getSubject() {
        return resolveSubjectHtml(book);
    }

    /**
     * 블로그 링크를 가져옵니다.
     *
     * @return : 블로그 링크
     */
    public final BlogLinks getLinks() {
        // Created once and cached; building it forces getHolder, which may query publishings.
        if (links == null) {
            links = new BlogLinks(this);
        }
        return links;
    }
}
