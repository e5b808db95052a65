package com.zensario.resource.directory;

import com.zensario.ErrorType;
import com.zensario.api.domain.Label;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Chapter;
import com.zensario.book.page.WebPage;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains common behaviors to handle directories and some utility methods.
 */
public class DirectoryService {
    private final static Logger logger = Logger.getLogger(DirectoryService.class.getName());
    /**
     * Virtual directory object as a container of all <b>top level</b> directories.
     */
    public static final Project root = new Project();

    /**
     * Retrieve leaf project object in resource tree using the given directory identifier.
     *
     * @param directoryId directory identifier
     * @return corresponding project object, or {@link #root} if directory ID is blank or equal to {@code root}.
     */
    public static Project findProject(String directoryId) {
        // The shared instance is returned because callers test for root by reference (==).
        if (StringUtils.isBlank(directoryId) || "root".equals(directoryId)) {
            return root;
        } else {
            return ModelQueries.findById(Project.class, directoryId);
        }
    }

    /**
     * Check whether specified project is {@link #root} or current user has role access to it.
     *
     * @param project project
     * @return {@code true} indicates access granted
     * @throws NullPointerException if project is null
     */
    private static boolean canAccess(Project project) {
        if (project == null)
            throw new NullPointerException();
        // The root is open to every user; any other project needs access for the request's user.
        if (project != DirectoryService.root) {
            User currentUser = RequestContext.getUser();
            if (!project.hasAccess(currentUser))
                return false;
        }
        return true;
    }

    /**
     * Retrieve all instances of given model under the specified project with given order.
     *
     * @param type         model class
     * @param parentDirect project object
     * @param orderBy      order by clause
     * @param <M>          model type
     * @return list of model objects. If the current user has no role access to the given project,
     * it will return a empty list.
     * @throws NullPointerException if project is null
     */
    public static <M extends Model> List<M> listModels(Class<M> type, Project parentDirect, OrderBy orderBy) {
        return listModels(type, parentDirect, orderBy, condition -> {
        });
    }

    /**
     * Retrieve all instances of given model under the specified project with given order and additional conditions.
     *
     * @param type         mode class
     * @param parentDirect project object
     * @param orderBy      order by clause
     * @param fine         additional conditions to filter the model result
     * @param <M>          model type
     * @return list of model objects. If the current user has no role access to the given project,
     * it will return a empty list.
     * @throws NullPointerException if project is null
     */
    public static <M extends Model> List<M> listModels(Class<M> type, Project parentDirect, OrderBy orderBy, Consumer<Condition> fine) {
        if (parentDirect == null)
            throw new NullPointerException();
        if (!canAccess(parentDirect))
            return Collections.emptyList();
        Condition condition = new Condition();
        // Template directories own their children through R_BOOK_ID instead of R_DIRECTORY_ID.
        // This test comes before the root test.
        if (parentDirect.isTemplateDirectory()) {
            condition.addEqual("R_BOOK_ID", parentDirect.getId());
        } else if (parentDirect == DirectoryService.root) {
            // The root holds models that have no R_DIRECTORY_ID.
            condition.addIsNull("R_DIRECTORY_ID");
        } else {
            condition.addEqual("R_DIRECTORY_ID", parentDirect.getId());
        }
        // Extra conditions are added after the parent filter, so they can narrow it but not
        // replace it.
        fine.accept(condition);
        return ModelQueries.findAll(type, condition, orderBy);
    }

    /**
     * Test whether current user has write access to the given model.
     * <p>
     * A user is eligible to write a model if the user is the creator of the model,
     * or the parent directory is the {@code root} and the current user is a {@code admin},
     * or the current user is a {@code leader} of the parent directory.
     *
     * @param model model object
     * @return {@code true} if current user has write access
     */
    public static boolean canModify(Model model) {
        if (model == null)
            throw new NullPointerException();
        String parentId = (String) model.getAttribute("R_DIRECTORY_ID");
        // Chapters in a template directory have no R_DIRECTORY_ID. Their R_BOOK_ID becomes the
        // parent only when it names a template directory.
        if (StringUtils.isBlank(parentId) && model instanceof Chapter) {
            String bookId = (String) model.getAttribute("R_BOOK_ID");
            Project directory = StringUtils.isBlank(bookId) ? null : ModelQueries.findById(Project.class, bookId);
            if (directory != null && directory.isTemplateDirectory())
                parentId = bookId;
        }
        if (model == null)
            throw new NullPointerException();
        User currentUser = RequestContext.requireUser();
        // The creator may always write, whatever the directory.
        if (currentUser.getUserid().equals(model.getCreator()))
            return true;
        // Besides the creator, only admins may write models at the root, whether the id is blank
        // or "root".
        if (StringUtils.isBlank(parentId) || parentId.equals("root")) {
            return currentUser.isAdmin();
        }
        // A parent id that resolves to no project denies write access.
        Project project = ModelQueries.findById(Project.class, parentId);
        if (project != null && project.isLeader(currentUser)) {
            return true;
        }
        return false;
    }


    /**
     * Retrieve a project with the given directory id and pass it into the specified consumer.
     *
     * @param directoryId directory id
     * @param process     consumer process
     * @throws NullPointerException  if can not find a project with the given id
     * @throws IllegalStateException if the current user has no access to the project
     */
    public static void withProject(String directoryId, Consumer<Project> process) {
        // A blank id or "root" yields the root, which canAccess always allows.
        Project project = findProject(directoryId);
        if (project == null) {
            throw new NullPointerException();
        }
        if (!canAccess(project)) {
            throw new IllegalStateException();
        }
        process.accept(project);
    }

    /**
     * Remove a project from the storage if it has no child entries.
     * <p>
     * The correspond type of children is determined by current project type.
     *
     * @param project target project object.
     */
    public static void remove(Project project) {
        // What counts as a child depends on the type. Inline image directories count only
        // INLINE_IMAGE uploads. Types not listed here count only child projects.
        int entryNumber = 0;
        if (project.isFileDirectory() || project.isImageDirectory()) {
            entryNumber = ModelQueries.count(Upload.class, condition -> condition.addEqual("R_DIRECTORY_ID", project.getId()));
        } else if (project.isInlineImageDirectory()) {
            entryNumber = ModelQueries.count(Upload.class, condition -> {
                condition.addEqual("R_TYPE", UploadType.INLINE_IMAGE);
                condition.addEqual("R_DIRECTORY_ID", project.getId());
            });
        } else if (project.isTemplateDirectory()) {
            entryNumber = ModelQueries.count(Chapter.class, condition -> condition.addEqual("R_BOOK_ID", project.getId()));
        } else if (project.isLabelDirectory()) {
            entryNumber = ModelQueries.count(Label.class, condition -> condition.addEqual("R_DIRECTORY_ID", project.getId()));
        } else if (project.getType() == ProjectType.WEB_PAGE) {
            entryNumber = ModelQueries.count(WebPage.class, condition -> condition.addEqual("R_PROJECT_ID", project.getId()));
        }
        // Child projects are counted only when no typed entries were found, since any non-zero
        // count already blocks removal.
        if (entryNumber == 0) {
            entryNumber = ModelQueries.count(Project.class, condition -> condition.addEqual("R_PARENT_ID",
                    project.getId()));
        }
        if (entryNumber > 0) {
            // Web page projects get a project-specific error; every other type gets the directory
            // error.
            if (project.getType() == ProjectType.WEB_PAGE) {
                throw ErrorType.ONLY_EMPTY_PROJECT_CAN_BE_REMOVED.newException();
            } else {
                throw ErrorType.ONLY_EMPTY_DIRECTORY_CAN_BE_REMOVED.newException();
            }
        }
        project.delete();
        logger.info("directory(" + project + ")_removed_by_" + RequestContext.getUser());
    }
}
