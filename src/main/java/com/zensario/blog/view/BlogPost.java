/*
 * Wraps a chapter together with the Blog view it belongs to, so the post can be shown and turned
 * into JSON. Getters read the title, subject and config keys from the chapter, while elements come
 * through the blog's lazily built holder. toJson always writes the id, title, category, icon,
 * emoji and labels. It then adds reading fields in VIEW mode, or edit and publish flags in any
 * other mode; editability depends on the current user's blog permissions. A static helper replaces
 * a chapter's category mapping.
 */
package com.zensario.blog.view;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.color.ColorType;
import com.zensario.api.domain.LabelManager;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonSerializable;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;

import java.util.List;

/**
 * 블로그 포스트를 생성합니다.
 */
public final class BlogPost implements JsonSerializable {

    private final Blog blog;
    private final Chapter chapter;

    /**
     * 포스트의 분류를 지정합니다. 기존 분류 매핑을 제거하고 새로운 분류를 매핑합니다.
     *
     * @param chapter  : 포스트
     * @param category : 분류
     */
    public static void assignCategory(Chapter chapter, Category category) {
        // Every existing mapping for the chapter is removed first, so after this call at most one
        // category stays mapped; a null category leaves the post uncategorized.
        ModelQueries.delete(CategoryMap.class, Condition.ofPairs("R_TARGET_ID", chapter.getId()));
        if (category != null) {
            new CategoryMap().mapCategory(category, chapter);
        }
    }

    public BlogPost(Book book, Chapter chapter) {
        // Builds a fresh Blog, which throws IllegalArgumentException unless the book is a blog,
        // and reads the current request user's permissions.
        this(new Blog(book), chapter);
    }

    public BlogPost(Blog blog, Chapter chapter) {
        this.blog = blog;
        this.chapter = chapter;
    }

    public final String getId() {
        return chapter.getId();
    }

    public final String getTitle(TextMode... modes) {
        return chapter.resolveTitle(modes);
    }

    public final String getPlainSubject() {
        return chapter.resolveSubject(TextMode.REMOVE_MD);
    }

    public final Blog getBlog() {
        return blog;
    }

    public final Chapter getChapter() {
        return chapter;
    }

    public final List<ChapterElement> getElements() {
        // Goes through the blog's holder, which is created on first use from the first publishing
        // found and an export type chosen by permission.
        return blog.getHolder().getChapterElements(chapter);
    }

    /**
     * 해당 글이 포스트인지 확인합니다.
     *
     * @return : 포스트 여부
     */
    public final boolean isPost() {
        // Only POST counts; HIDDEN_POST and every other type give false.
        if (chapter.getType() == ChapterType.POST) {
            return true;
        }
        return false;
    }

    /**
     * 장의 테마 색상을 읽어들입니다.
     *
     * @return : 테마 색상
     */
    public final ColorType getThemeColor() {
        // Falls back to the blog's theme color when the chapter sets none.
        return ColorType.get(chapter.getConfigString("theme_color", null), blog.getThemeColor());
    }

    /**
     * 장의 아이콘을 가져옵니다.
     *
     * @return : 아이콘
     */
    public final String getIcon() {
        return chapter.getConfigString("icon", null);
    }

    /**
     * 장의 이모지를 읽어들입니다.
     *
     * @return : 이모지
     */
    public final String getEmoji() {
        return chapter.getConfigString("emoji", null);
    }

    @Override
    public final JsonObject toJson(JsonMode mode) {
        JsonObject object = new JsonObject();
        object.putString("id", chapter.getId());
        object.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));

        // 카테고리 설정
        List<CategoryMap> categoryMaps = ModelQueries.findAll(CategoryMap.class, Condition.ofPairs("R_TARGET_ID", chapter.getId()));
        // Uses only the first mapping found; with no mapping, or no category found for its id, the
        // category key is left out.
        Category category = categoryMaps.isEmpty() ? null : ModelQueries.findById(Category.class, categoryMaps.get(0).getStringAttribute("R_CATEGORY_ID"));
        if (category != null) {
            object.putValue("category", category.toJson(JsonMode.SIMPLE));
        }

        // 아이콘 설정
        object.putString("icon", getIcon());
        object.putString("emoji", getEmoji());

        // 보기 모드 정보 설정
        if (mode == JsonMode.VIEW) {
            object.putString("subtitle", chapter.resolveSubtitle(TextMode.REMOVE_MD));
            object.putString("subject", getPlainSubject());
            object.putString("author", chapter.resolveAuthor(TextMode.REMOVE_MD));
            object.putString("postTime", chapter.getConfigString("post_time", null));
            object.putString("themeImage", chapter.getConfigString("theme_image", null));
            // The chapter's own color wins; otherwise the blog color's string form is used.
            String themeColor = chapter.getConfigString("theme_color", null);
            if (themeColor == null && blog != null) {
                themeColor = blog.getThemeColor().toString();
            }
            object.putString("themeColor", themeColor);
            object.putEnum("sectionView", chapter.getSectionView());
        } else {
            boolean editable = false;
            // Users with neither edit nor view permission always get false; others get true unless
            // edit_disabled is set.
            if (blog.isCanEdit() || blog.isCanView()) {
                editable = !chapter.getConfigBoolean("edit_disabled", false);
            }
            object.putBoolean("editable", editable);
            object.putBoolean("published", isPost());
        }

        // Labels are added in every mode, with the flag true only for VIEW.
        LabelManager.putLabelsForId(object, chapter.getId(), (mode == JsonMode.VIEW));

        return object;
    }
}
