/*
 * Builds site-relative links to a clip page and its stream. It uses the book's publishing link
 * when one exists, otherwise the /r/video/<book id> route. The publishing is looked up once, in
 * the constructor.
 */
package com.zensario.video.domain;

import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;

public final class ClipUrls {

    private final VideoBook videoBook;

    private final Publishing publishing;

    public ClipUrls(VideoBook videoBook) {
        this.videoBook = videoBook;
        this.publishing = PublishingLookup.findVideoByBook(videoBook.getBook());
    }

    public final Publishing getPublishing() {
        return this.publishing;
    }

    public final String getClipUrl(Clip clip) {
        if (this.publishing != null) {
            return "/" + this.publishing.getLink() + "/" + clip.getId();
        }
        return String.format("/r/video/%s/%s", this.videoBook.getId(), clip.getId());
    }

    public final String getStreamUrl(Clip clip) {
        if (this.publishing != null) {
            // The clip's update time is appended, e.g. "/course/c1/stream/1000", so the stream URL
            // changes after every update.
            return String.format("/%s/%s/stream/%d", this.publishing.getLink(), clip.getId(), clip.getUpdateTimeInMillis());
        }
        return String.format("/r/video/%s/%s/stream/%d", this.videoBook.getId(), clip.getId(), clip.getUpdateTimeInMillis());
    }

}
