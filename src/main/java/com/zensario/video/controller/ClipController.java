/*
 * Request handlers for the clips of a video book. create builds the form model, save inserts a
 * clip, getClips exports the clip tree, and the remaining handlers change one clip each. Groups
 * are clips of type GROUP; other clips point to a group through R_PARENT_ID, which save and sort
 * set and remove checks. Every handler that works on a loaded Clip first calls requireBookAccess,
 * which throws ERROR_401 unless the clip's book grants access to the user. Every handler except
 * getClips runs in a transaction.
 */
package com.zensario.video.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.upload.ImageUpload;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.ClipType;
import com.zensario.video.domain.ClipUrls;
import com.zensario.video.domain.VideoBook;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class ClipController extends BaseController {

    /**
     * Builds the ClipForm model with bookId and the type, which is CLIP when typeName is blank.
     * For example, typeName "GROUP" gives type GROUP and no groups array, so a group can't be
     * offered a parent group.
     */
    @AccessControl2(
        roles = Role.WRITER,
        handler = BookAccessHandler.class,
        accessTypes = {AccessControlType.BOOK_OWNER}
    )
    @Transactional
    public ViewResult create(String bookId, String typeName) {
        ClipType type = ClipType.CLIP;
        if (StringUtils.isNotBlank(typeName)) {
            type = ClipType.valueOf(typeName);
        }
        JsonObject object = new JsonObject();
        object.putString("bookId", bookId);
        object.putEnum("type", type);
        // non-group clips can be placed into one of the book's groups
        if (type != ClipType.GROUP) {
            // Each GROUP clip of this book is added as {id, name}, ordered by title; a book
            // without groups yields an empty array.
            object.putArray("groups", array -> ModelQueries.forEach(
                Clip.class,
                condition -> {
                    condition.addEqual("R_TYPE", ClipType.GROUP);
                    condition.addEqual("R_BOOK_ID", bookId);
                },
                OrderBy.asc("R_TITLE"),
                clip -> array.addObject(group -> {
                    group.putString("id", clip.getId());
                    group.putString("name", clip.getTitle());
                })
            ));
        }
        return new ViewResult("ClipForm", object);
    }
    
    /**
     * Unlike create, the type has no default here, so typeName must name a ClipType constant. Only
     * non-group clips take a parent and a code, so groups always start with no parent.
     */
    @Transactional
    @AccessControl2(
        roles = Role.WRITER,
        handler = BookAccessHandler.class,
        accessTypes = {AccessControlType.BOOK_OWNER}
    )
    public void save(String bookId, String typeName, JsonObject object) {
        Clip clip = new Clip();
        clip.setType(ClipType.valueOf(typeName));
        clip.setTitle(object.getString("title"));
        clip.setDescription(object.getString("description"));
        if (!clip.isGroup()) {
            clip.setAttribute("R_PARENT_ID", object.getString("group"));
            clip.setCode(object.getString("code"));
        }
        clip.insertInBook(bookId);
    }

    /**
     * Limited to POST requests and book access.
     */
    @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
    @Transactional
    public void remove(User user, Clip clip) {
        requireBookAccess(user, clip);
        if (clip.isGroup()) {
            // A group that still has children is refused with a translated message, so no clip is
            // left pointing at a deleted parent.
            List<Clip> list = ModelQueries.findAll(Clip.class, Condition.ofPairs("R_PARENT_ID", clip.getId()));
            if (!list.isEmpty()) {
                throw ErrorType.ERROR.newExceptionWithMessage(I18n.translate("label.cannot_remove_group_which_has_clips"));
            }
        }
        
        clip.delete();
    }
    
    /**
     * Expects an array like [{id:A, clips:[{id:B},{id:C}]},{id:D}], which gives A=1, B=2, C=3,
     * D=4, with B and C under A and A and D at top level. An id that matches no clip is skipped
     * without using a number. If a top-level id is unknown, its nested clips are skipped too. The
     * counter is an AtomicInteger because the lambdas can only capture an effectively final
     * variable.
     */
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void sort(User user, JsonArray array) {
        // top-level entries and their nested clips share one running sort order
        AtomicInteger order = new AtomicInteger(1);
        array.forEachObject(
            object -> {
                Clip clip;
                if ((clip = ModelQueries.findById(Clip.class, object.getString("id"))) != null) {
                    requireBookAccess(user, clip);
                    clip.setAttribute("R_SORT", order.getAndIncrement());
                    // Clearing the parent moves a clip that was taken out of a group back to top
                    // level.
                    clip.setAttribute("R_PARENT_ID", null);
                    clip.save();
                    if (object.hasKey("clips")) {
                        object.forEachObject(
                            "clips",
                            childObject -> {
                                Clip child;
                                if ((child = ModelQueries.findById(Clip.class, childObject.getString("id"))) != null) {
                                    requireBookAccess(user, child);
                                    child.setAttribute("R_SORT", order.getAndIncrement());
                                    // Links the child to the entry it is nested under in the
                                    // request, not to its previous parent.
                                    child.setAttribute("R_PARENT_ID", clip.getId());
                                    child.save();
                                }
                            }
                        );
                    }
                }
            }
        );
    }

    /**
     * Readable by the book's owner, collaborators and reviewers. The flat clip list of the book is
     * turned into a tree, and each root is exported through one shared ClipUrls.
     */
    @AccessControl2(
        roles = {Role.WRITER, Role.READER},
        handler = BookAccessHandler.class,
        accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
            AccessControlType.BOOK_REVIEWER}
    )
    public JsonArray getClips(Book book) {
        VideoBook videoBook = new VideoBook(book);
        JsonArray array = new JsonArray();
        ClipUrls clipUrls = new ClipUrls(videoBook);
        VideoBook.buildClipTree(videoBook.getClips(), false).forEach(
            clip -> array.addValue(clip.toExportJson(clipUrls, false))
        );
        return array;
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void hide(User user, Clip clip, boolean hidden) {
        requireBookAccess(user, clip);
        clip.setHidden(hidden);
        clip.save();
    }
    
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void updateTitle(User user, Clip clip, JsonObject object) {
        requireBookAccess(user, clip);
        clip.setTitle(object.getString("title"));
        clip.setDescription(object.getString("description"));
        clip.save();
    }

    /**
     * Returns the upload id and the clip's stream URL, built from the book that the access check
     * returned.
     */
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject setClip(User user, Clip clip, Upload upload) {
        Book book = requireBookAccess(user, clip);
        clip.setUpload(upload);
        clip.save();
        return new JsonObject("id", upload.getId(), "path",
            new ClipUrls(new VideoBook(book)).getStreamUrl(clip));
    }
    
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void setColor(User user, Clip clip, String color) {
        requireBookAccess(user, clip);
        clip.setColor(color);
        clip.save();
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void setCode(User user, Clip clip, JsonObject object) {
        requireBookAccess(user, clip);
        clip.setCode(object.getString("code"));
        clip.save();
    }

    /**
     * Every MAIN_CLIP of the book is demoted first: an "other" clip becomes OTHER, an audio file
     * becomes AUDIO, and the rest become CLIP. Then the given clip is promoted only when main is
     * true. With main false the book is left with no main clip; with main true the given clip ends
     * as the only one, even if it was already main.
     */
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void setMain(User user, Clip clip, boolean main) {
        Book book = requireBookAccess(user, clip);
        // demote the book's current main clips back to their plain type
        ModelQueries.findAll(
            Clip.class,
            condition -> {
                condition.addEqual("R_TYPE", ClipType.MAIN_CLIP);
                condition.addEqual("R_BOOK_ID", book.getId());
            }
        ).forEach(
            mainClip -> {
                if (mainClip.isOther()) {
                    mainClip.setType(ClipType.OTHER);
                } else {
                    if (mainClip.isAudioFile()) {
                        mainClip.setType(ClipType.AUDIO);
                    } else {
                        mainClip.setType(ClipType.CLIP);
                    }
                }
                mainClip.save();
            }
        );
        if (main) {
            clip.setType(ClipType.MAIN_CLIP);
            clip.save();
        }
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject savePoster(User user, Clip clip, JsonObject object) {
        requireBookAccess(user, clip);
        // The new poster upload is created from the posted "poster" value before the old poster's
        // files are deleted. R_POSTER_ID is then pointed at the new upload, whose id is returned.
        Model upload = new ImageUpload().createUpload(UploadType.CLIP_POSTER, object.getString("poster"));
        Upload poster;
        if ((poster = clip.getPoster()) != null) {
            poster.deleteFiles(true);
        }
        clip.setAttribute("R_POSTER_ID", upload.getId());
        clip.save();
        return new JsonObject("id", upload.getId());
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void removePoster(User user, Clip clip) {
        requireBookAccess(user, clip);
        Upload poster;
        // With no poster the clip is left unchanged and not saved.
        if ((poster = clip.getPoster()) != null) {
            poster.deleteFiles(true);
            clip.setAttribute("R_POSTER_ID", null);
            clip.save();
        }
    }
    
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void setMetadata(User user, Clip clip, JsonObject object) {
        requireBookAccess(user, clip);
        // Duration is read as a double, and width and height as ints.
        clip.updateMetadata(
            object.getDouble("duration"), object.getInt("videoWidth"), object.getInt("videoHeight")
        );
        clip.save();
    }

    /**
     * Returns the book so that setClip and setMain can reuse it without loading it again.
     */
    private static Book requireBookAccess(User user, Clip clip) {
        Book book;
        if (!(book = clip.getBook()).canAccess(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        return book;
    }
}
