/*
 * Models a pull request from a branch back to its source chapter, holding the chapter and branch
 * ids, title, description, status and merge time. The source book is derived from the chapter on
 * each call, and the branch is looked up through BranchService. The request's diff, resolution and
 * snapshot JSON files live in a directory of their own, and toJson includes the merge summary kept
 * in config.
 */
package com.zensario.branch.domain;

import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Model;
import com.zensario.model.Unversioned;

import java.io.File;
import java.sql.Timestamp;

public class PullRequest extends Model {

    public String getBookId() {
        Chapter chapter = Chapter.findById(chapterId);
        if (chapter == null) {
            return null;
        }
        return chapter.getBookId();
    }

    public String getChapterId() {
        return chapterId;
    }

    public final void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getBranchId() {
        return branchId;
    }

    public final void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public Branch getBranch() {
        return BranchService.findBranch(branchId);
    }

    public String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * An unset status reads as OPEN, which is the state PullRequestMerger requires before it will
     * merge.
     */
    public PullRequestStatus getStatus() {
        if (status == null) {
            return PullRequestStatus.OPEN;
        }
        return status;
    }

    public final void setStatus(PullRequestStatus status) {
        this.status = status;
    }

    /**
     * Returns -1 when no merge time has been set.
     */
    public long getMergeTimeInMillis() {
        if (mergeTime == null) {
            return -1L;
        }
        return mergeTime.getTime();
    }

    public final void setMergeTime(Timestamp mergeTime) {
        this.mergeTime = mergeTime;
    }

    /**
     * The path is "branch/pull_request/<id>" under the database directory, apart from a branch's
     * "branch/<id>" directory.
     */
    public File getStorageDirectory() {
        return Preference.DB_DIR.getDirectory("branch/pull_request/" + getId());
    }

    public File getDiffFile() {
        return new File(getStorageDirectory(), DIFF_FILE);
    }

    public File getResolutionFile() {
        return new File(getStorageDirectory(), RESOLUTION_FILE);
    }

    public File getSnapshotFile() {
        return new File(getStorageDirectory(), SNAPSHOT_FILE);
    }

    /**
     * This method and getResolution both return an empty object when their file is missing, unlike
     * ChapterFileReader, which returns null.
     */
    public JsonObject getMergeDiff() {
        File diffFile = getDiffFile();
        if (!diffFile.exists()) {
            return new JsonObject();
        }
        return new JsonParser(diffFile).parseObject();
    }

    public JsonObject getResolution() {
        File resolutionFile = getResolutionFile();
        if (!resolutionFile.exists()) {
            return new JsonObject();
        }
        return new JsonParser(resolutionFile).parseObject();
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("bookId", getBookId());
        json.putString("chapterId", getChapterId());
        json.putString("branchId", getBranchId());
        json.putString("title", getTitle());
        json.putString("description", getDescription());
        json.putEnum("status", getStatus());
        json.putString("creator", getCreator());
        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());
        json.putLong("mergeTime", getMergeTimeInMillis());
        // The value is null when no MERGE_SUMMARY config is stored; PullRequestMerger stores the
        // rendered summary when it merges.
        json.putString("mergeSummary", getConfigString("MERGE_SUMMARY", null));
        // The branch is embedded in SIMPLE mode, which skips Branch's own pull request lookup, so
        // Branch and PullRequest never serialize each other in a loop.
        if (mode == JsonMode.LIST) {
            Chapter chapter = Chapter.findById(getChapterId());
            if (chapter != null) {
                json.putString("sourceChapterTitle", chapter.getTitle());
            }
            Branch branch = getBranch();
            if (branch != null) {
                json.putValue("branch", branch.toJson(JsonMode.SIMPLE));
            }
        }
        return json;
    }

    // ==================== Constants ====================

    private static final String DIFF_FILE = "diff.json";
    private static final String RESOLUTION_FILE = "resolution.json";
    private static final String SNAPSHOT_FILE = "snapshot.json";

    private static final long serialVersionUID = 1L;

    // ==================== Fields ====================

    private String chapterId;

    private String branchId;

    private String title;

    @Unversioned
    private String description;

    private PullRequestStatus status;

    private Timestamp mergeTime;
}
