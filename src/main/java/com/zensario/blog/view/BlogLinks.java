package com.zensario.blog.view;

import com.zensario.book.domain.Publishing;

/**
 * 블로그 링크 정보
 */
public final class BlogLinks {

    private final Blog blog;
    private final Publishing publishing;

    public BlogLinks(Blog blog) {
        this.blog = blog;
        // The publishing is captured at construction, so later holder changes do not affect paths.
        this.publishing = blog.getHolder().getPublishing();
    }

    /**
     * 출판 정책에 따라 경로를 읽습니다.
     *
     * @param path : 경로
     * @return : 출판 시 경로
     */
    public final String path(String path) {
        // With a publishing, paths sit under its link, e.g. "/mybook/post"; otherwise under
        // "/r/blog/".
        if (publishing != null) {
            return "/" + publishing.getLink() + "/" + path;
        } else {
            return "/r/blog/" + path;
        }
    }
}
