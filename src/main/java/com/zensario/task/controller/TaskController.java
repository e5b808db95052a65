/*
 * Serves a user's task requests: the task-list screen and its paged search, single-task views,
 * creation, editing and deletion, attached files, ticket peer groups, channel moves, assignees and
 * the event history. Most methods first check access through the task, its channel or its book and
 * throw an ErrorType exception before changing anything. Methods that write are marked
 * @Transactional and end with task.save(). page asks Channels for one page of tasks chosen by the
 * query's "type". It then walks each task's related, preceding and following mappings depth-first
 * and inserts each visible related task right after its root entry.
 */
package com.zensario.task.controller;

import com.zensario.ErrorMode;
import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.domain.DomainEvent;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.PageList;
import com.zensario.model.SortType;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.ChannelType;
import com.zensario.task.domain.Channels;
import com.zensario.task.domain.Filter;
import com.zensario.task.domain.Milestone;
import com.zensario.task.domain.Task;
import com.zensario.task.domain.TaskMode;
import com.zensario.task.domain.TaskType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class TaskController extends BaseController {
	/**
	 * Used only by changeChannel, which logs each completed move.
	 */
	private static final Logger LOGGER = Logger.getLogger(TaskController.class.getName());

    /**
     * Builds the task-list screen. "filters" holds three groups, each with a translated "name" and
     * a "values" list: the user's saved filters, the user's milestones in dropdown form, and two
     * fixed entries.
     */
    @AccessControl2(roles = Role.WRITER)
	public ViewResult load(final User user) {
		final JsonObject result = new JsonObject();
		final JsonArray filters = new JsonArray();
		// add filter group by
		filters.addObject(obj -> {
			obj.putString("name", I18n.translate("label.filter"));
            obj.putValue("values", JsonConverter.toJsonArray(Filter.listFilters(user)));
        });
		// add milestone...
		filters.addObject(obj -> {
			obj.putString("name", I18n.translate("label.milestone"));
			obj.putValue("values", JsonConverter.toJsonArrayWithMode(Milestone.listMilestones(user), JsonMode.DROPDOWN));
        });
		// add others...
		filters.addObject(obj -> {
			obj.putString("name", I18n.translate("label.others"));
			obj.putArray("values", ctx -> {
				ctx.addObject(obj2 -> {
					// These literal values are the same strings page() compares the query "type"
					// against, so a change here needs the same change there.
					obj2.putString("value", "FAVORITES");
					obj2.putString("name", I18n.translate("label.favorites"));
				});
				ctx.addObject(obj2 -> {
					obj2.putString("value", "WATCHED");
					obj2.putString("name", I18n.translate("label.watched"));
				});
			});
		});
		result.putValue("filters", filters);
		return new ViewResult("Tasks", result);
	}

    /**
     * The sort column is the "id" value, "createTime" by default, passed through
     * TextUtils.toSnakeCase. The direction is "sortMode" upper-cased, "DESC" by default, and
     * Enum.valueOf throws for any other name. The nested "query" object is the search condition,
     * and its "type" chooses the source.
     */
    @AccessControl2(roles = Role.WRITER)
	public JsonObject page(final User user, final JsonObject query) {
		int pageNo = query.getInt("page");
		// A page number of 0 is treated as the first page.
		if (pageNo == 0) {
			pageNo = 1;
		}
		final OrderBy orderBy = new OrderBy(
				TextUtils.toSnakeCase(query.getStringOrDefault("id", "createTime")),
				SortType.valueOf(query.getStringOrDefault("sortMode", "DESC").toUpperCase()));
		final JsonObject condition = query.getObject("query");
		final String type = condition.getString("type");
		PageList<Task> taskPage;
		// The "type" rules are checked in order: FAVORITES, then WATCHED, then blank (search with
		// no filter), then any other value taken as a Filter id and, if no Filter is found, as a
		// Milestone id.
		if ("FAVORITES".equals(type)) {
			// favorite tasks
			taskPage = Channels.searchFavoriteTasks(user, condition, orderBy, pageNo);
		} else if ("WATCHED".equals(type)) {
			// watched tasks
			taskPage = Channels.searchWatchedTasks(user, condition, orderBy, pageNo);
		} else if (StringUtils.isBlank(type)) { // default
            taskPage = Channels.searchTasksByFilter(user, condition, (Filter) null, orderBy, pageNo);
		} else {
			// search by filter
			final Filter filter = ModelQueries.findById(Filter.class, type);
			if (filter != null) {
				taskPage = Channels.searchTasksByFilter(user, condition, filter, orderBy, pageNo);
			} else { // search by milestone
				taskPage = Channels.searchTasksByMilestone(user, condition,
						ModelQueries.findById(Milestone.class, type), orderBy, pageNo);
			}
		}
        // 查找task对应到的相关task并添加到结果中
        final JsonObject taskPageJson = taskPage.toJson(JsonMode.PAGE);
        // Related tasks are spliced only into the "values" list of the page JSON. The rest of the
        // page object is returned as built by toJson.
        final JsonArray taskJsons = taskPageJson.getArray("values");
        if (taskJsons != null && !taskJsons.isEmpty()) {
            // Both maps live for the whole request and are shared by every root task, so each
            // task's relations and each related Task are fetched at most once even when several
            // roots reach them.
            final Map<String, Map<String, MappingType>> relatedMappings = new HashMap<>();
            // cache the task information to avoid rehit database
            final Map<String, Task> taskCache = new HashMap<>();
            final JsonArray result = new JsonArray();
            // Each page task is added first and its related tasks follow it directly. "values" can
            // therefore end up with more entries than the page has tasks, in an order of root, its
            // related entries, next root, and so on.
            taskJsons.forEachObject(taskJson -> {
                result.addValue(taskJson);
                final String taskId = taskJson.getString("id");
                if (StringUtils.isBlank(taskId)) return;
                // 循环递归所有关联的task
                final Set<String> addedTaskIds = new HashSet<>();
                // 添加主task
                addedTaskIds.add(taskId);
                // 递归阅读相关task
                addRelatedTasks(result, user, taskId, taskId, 1, addedTaskIds, taskCache, relatedMappings);
            });
            taskPageJson.putValue("values", result);
        }
		return taskPageJson;
	}

    /**
     * Depth-first walk from currentTaskId over its RELATED, PRECEDES and FOLLOWS mappings. Each
     * unseen related task the user can view becomes a flat entry marked relatedTask, with the
     * root's id as parentTaskId and its distance as depth, and its own relations are then walked
     * at depth + 1. Example: root A relates to B, and B relates to A and C. This gives A, then B
     * at depth 1, then C at depth 2, and A is skipped because it is already in the set. No depth
     * limit exists, so the set alone ends the walk.
     */
    private void addRelatedTasks(final JsonArray result, final User user, final String mainTaskId,
                                 final String currentTaskId, final int depth,
                                 final Set<String> addedTaskIds, final Map<String, Task> taskCache,
                                 final Map<String, Map<String, MappingType>> relatedMappings) {
        // 查询当前task有么有关联task 包含前后置任务 相关任务
        final Map<String, MappingType> relations = relatedMappings.computeIfAbsent(currentTaskId,
                key -> Mapping.getRelations(key,
                    MappingType.TASK_RELATED, MappingType.TASK_PRECEDES, MappingType.TASK_FOLLOWS));
        relations.forEach((relationTaskId, mappingType) -> {
            if (addedTaskIds.contains(relationTaskId)) return;
            // HashMap.computeIfAbsent records nothing when findById returns null, so a missing
            // task is looked up again each time it is reached.
            final Task relationTask = taskCache.computeIfAbsent(relationTaskId, Task::findById);
            // Tasks that are missing or not viewable are neither listed nor walked through, and
            // they are not added to the set.
            if (relationTask != null && relationTask.canView(user)) {
                // 添加相关task到结果中
                result.addObject(obj -> {
                    obj.putString("id", relationTask.getId());
                    obj.putString("title", relationTask.getTitle());
                    // 相关类型
                    obj.putString("mappingType", mappingType.toString());
                    // Related entries carry empty "type" and "channelName" values rather than the
                    // related task's real ones.
                    obj.putString("type", "");
                    obj.putBoolean("relatedTask", true);
                    // 根任务id
                    obj.putString("parentTaskId", mainTaskId);
                    obj.putInt("depth", depth);
                    obj.putString("channelName", "");
                });
                // The id is marked before the recursive call. Without this, a cycle such as B
                // relates to C relates to B would recurse without end.
                addedTaskIds.add(relationTaskId);
                // 递归搜索更深层次的关系
                addRelatedTasks(result, user, mainTaskId, relationTaskId, depth + 1,
                               addedTaskIds, taskCache, relatedMappings);
            }
        });
    }

	/**
	 * Only the channel owner or a collaborator may open the desk view. The channel check applies
	 * only when the task has a channel.
	 */
	public ViewResult view(User user, Task task) {
		final Channel channel = task.getChannel();
		if (channel != null && !channel.isOwnerOrCollaborator(user)) {
            throw ErrorType.ERROR_401.newException();
        }
		final JsonObject result = new JsonObject();
		result.putEnum("mode", TaskMode.DESK);
        result.putValue("task", task.toJson(JsonMode.VIEW));
		return new ViewResult("Task", result);
	}

	/**
	 * Returns the SIMPLE JSON form, and only to users for whom task.canView is true.
	 */
	public JsonObject get(User user, Task task) {
        if (!task.canView(user)) throw ErrorType.ERROR_401.newException();
        return task.toJson(JsonMode.SIMPLE);
	}

	/**
	 * Same check as get, but returns the fuller VIEW form.
	 */
	public JsonObject getView(User user, Task task) {
        if (!task.canView(user)) throw ErrorType.ERROR_401.newException();
        return task.toJson(JsonMode.VIEW);
	}

	/**
	 * Lists candidate tasks to link with this one. A blank "q" gives an empty array without any
	 * search. Otherwise the keyword is run through the unfiltered task search, most recently
	 * updated first, and each hit is reduced to id and title.
	 */
	public JsonArray searchMappable(User user, Task task, JsonObject p) {
        if (!task.canView(user)) throw ErrorType.ERROR_401.newException();
		final String keyword = p.getString("q");
		if (StringUtils.isBlank(keyword)) return new JsonArray();
		final JsonObject query = new JsonObject();
		query.putString("query", keyword);
		// Only the first page is searched, and the PageList is used here as a plain List.
		List<Task> tasks = Channels.searchTasksByFilter(user, query, (Filter)null, OrderBy.desc("R_UPDATE_TIME"), 1);
		final JsonArray result = new JsonArray();
		// The task itself is dropped from the hits so it cannot be offered as a link to itself.
		tasks.stream().filter(task2 -> !task.getId().equals(task2.getId())).forEach(task2 -> result.addObject(jsonObject -> {
			jsonObject.putString("id", task2.getId());
			jsonObject.putString("title", task2.getTitle());
		}));
		return result;
	}

    /**
     * Form model for a new task. Its type is TASK, and only channels of type WORK are offered, out
     * of those the user can access.
     */
    @AccessControl2(roles = Role.WRITER)
	public ViewResult create(User user) {
		final JsonObject result = new JsonObject();
		result.putEnum("mode", TaskMode.DESK);
		result.putEnum("type", TaskType.TASK);
		// put the channels that can be selected, only work channel
        final List<Channel> channels = Channels.listAccessibleChannels(user);
		result.putValue("channels", JsonConverter.toJsonArray(
				                channels.stream().filter(channel ->
                                    channel.getType() == ChannelType.WORK).collect(Collectors.toList())));
		// put the milestones that can be selected
		result.putValue("milestones", JsonConverter.toJsonArray(Milestone.listMilestones(user)));
        // 基础分类
        result.putValue("baseCategories", JsonConverter.toJsonArrayWithMode(
                Category.getAutoAssignmentCategories(), JsonMode.PAGE));
		return new ViewResult("TaskForm", result);
	}

    /**
     * Creates a task from the form. When "channel" matches no Channel, the task is filed under the
     * chapter whose id is the path segment at index 2. The user must then be the book's owner or a
     * collaborator instead of having channel access, and a missing chapter gives 404.
     */
    @Transactional
	public JsonObject save(final User user, final JsonObject params) {
        if (user == null) throw ErrorType.ERROR_401.newException();
        // TaskType.valueOf throws for a null or unknown "type".
        final TaskType taskType = TaskType.valueOf(params.getString("type"));
        final Channel channel = ModelQueries.findById(Channel.class, params.getString("channel"));
        Book book = null;
        Chapter chapter = null;
        // 如果channel 为空，检查一下是不是在书里面
        if (channel == null) {
            chapter = Chapter.findById(pathSegment(2));
            if (chapter == null) throw ErrorType.ERROR_404.newException();
            book = chapter.getBook();
        }
        // check the channel permission
        if (channel != null) {
            if (!channel.isAccessibleBy(user)) throw ErrorType.ERROR_401.newException();
            // channel类型不支持
            if (!channel.getType().support(taskType)) {
                throw ErrorType.ILLEGAL_STATE.newException();
            }
        } else {
            // 判断用户是不是内容发布者或内容管理员
            if (book.isOwner(user) || book.isCollaborator(user)) {
                // 不做操作
            } else {
                throw ErrorType.ERROR_401.newException();
            }
        }
        final Task task = new Task();
        task.setType(taskType);
        // R_CHANNEL_ID holds the channel id, or for a chapter task the book id, with R_CHAPTER_ID
        // then naming the chapter.
        if (channel != null) {
            task.setAttribute("R_CHANNEL_ID", channel.getId());
        } else {
            task.setAttribute("R_CHANNEL_ID", book.getId());
            task.setAttribute("R_CHAPTER_ID", chapter.getId());
        }
        task.setTitle(params.getString("title"));
        task.setDescription(params.getString("description"));
        // The task is saved before any milestone mapping, peer-group grant, category map or watch
        // is created, since all of them refer to the task or its id.
        task.save();
        final JsonArray milestones;
        // 里程碑只对channel任务有效
        if (channel != null && (milestones = params.getArray("milestone")) != null) {
            milestones.forEachString(milestoneId -> {
                final Milestone milestone =
                        ModelQueries.findById(Milestone.class, milestoneId);
                if (milestone != null) {
                    Mapping.add(MappingType.TASK_MILESTONE, task, milestone);
                }
            });
        }
        final JsonArray peerGroups;
        // 选择同级用户组(只有工单才有)
        if (task.isTicket() && (peerGroups = params.getArray("peerGroups")) != null) {
            peerGroups.forEachString(peerGroupId ->
                AccessControlHelper.grant(AccessControlType.TICKET_PEER_GROUP, task, peerGroupId));
        }
        final JsonArray categoryIds;
        // 分类可以选择多个
        if ((categoryIds = params.getArray("categories")) != null) {
            categoryIds.forEachString(categoryId -> {
                // 添加任务分类关联关系
                new CategoryMap().mapCategory(ModelQueries.findById(Category.class, categoryId), task);
            });
        }
        // 创建watch
        if (taskType.watchRequired()) {
            final Watch watch = new Watch();
            watch.setType(WatchType.TASK);
            watch.setSubject(task.getId());
            watch.save();
        }
        // 处理基础分类映射
        if (taskType == TaskType.TICKET || taskType == TaskType.QA) {
            final List<Category> categories = Category.getAutoAssignmentCategories();
            categories.forEach(category -> new CategoryMap().mapCategory(category, task));
        }
        // Only the new id is returned, and the client is expected to load the rest with get or
        // getView.
        return new JsonObject("id", task.getId());
	}

	@Transactional
	public JsonObject update(User user, Task task, JsonObject data) {
        if (!task.isEditable()) throw ErrorType.ERROR_401.newException();
        task.setTitle(data.getString("title"));
        task.setDescription(data.getString("description"));
        task.save();
        return JsonConverter.buildObject(obj -> {
            obj.putString("title", task.getTitle());
            obj.putString("description", task.getDescription());
        });
	}

	@Transactional
    @AccessControl2(method = HttpMethod.POST)
	public void remove(User user, Task task) {
        // 如果task有answer不允许删除
        if (task.getAnswerCount() > 0) {
            throw ErrorType.CANNOT_DELETE_TASK_WITH_ANSWERS.newException();
        }
        final Channel channel = task.getChannel();
        if (channel != null) {
            if (channel.getType().isSupportPublishing()) {
                if (!task.isRemovable()) return;
            } else {
                // 任务能被作者或channel版主删除
                if (!channel.isOwnerOrCollaborator(user)) throw ErrorType.ERROR_401.newException();
                if (!channel.isOwner(user) && !user.getUserid().equals(task.getCreator())) {
                    throw ErrorType.ERROR_401.newException();
                }
            }
            // 删除任务
            task.delete();
        }
	}

	@Transactional
	public JsonObject uploadFile(Task task, HttpServletRequest request) {
        if (!task.isEditable()) {
            throw ErrorType.ERROR_401.newException();
        }
		final Upload file = Upload.createUpload(UploadType.TASK, request);
		task.addFile(file);
        task.save();
        return file.toJson(JsonMode.SIMPLE);
	}

	@Transactional
    @AccessControl2(method = HttpMethod.POST)
	public void removeFile(User user, Task task, Upload file) {
        if (!task.isEditable()) {
            throw ErrorType.ERROR_401.newException();
        }
        // 从task的files中移除该文件
        boolean removed = false;
        if (file != null) {
            final JsonObject json = task.getJson();
            final JsonArray files = json.getArray("files");
            if (files != null) {
                final JsonArray remaining = new JsonArray();
                final String fileId = file.getId();
                if (fileId != null) {
                    for (JsonValue value : files.getItems()) {
                        // Every entry in "files" is assumed to be a JSON object.
                        final JsonObject fileJson = (JsonObject) value;
                        if (fileId.equals(fileJson.getString("id"))) {
                            removed = true;
                            continue;
                        }
                        remaining.addValue(fileJson);
                    }
                    if (removed) {
                        json.putValue("files", remaining);
                        task.setJson(json);
                    }
                }
            }
        }
        if (removed) {
            task.save();
        }
    }

    @AccessControl2(allowAnonymous = true)
	public void downloadFile(User user, Task task, Upload file) {
        if (task.canView(user)) {
            // 检查文件是否属于该task
            boolean found = false;
            if (file != null) {
                final String fileId = file.getId();
                final JsonArray files = task.getJson().getArray("files");
                if (files != null) {
                    for (JsonValue value : files.getItems()) {
                        if (fileId.equals(((JsonObject) value).getString("id"))) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (found) {
                download(file);
                // Returning here is what keeps a successful download from reaching the 401 below.
                return;
            }
        }
        throw ErrorType.ERROR_401.newException();
	}

    @Transactional
	public void selectPeerGroup(Task task, String peerGroupId) {
        if (!task.isTicket()) throw ErrorType.ILLEGAL_STATE.newException();
        if (!task.isEditable()) throw ErrorType.ERROR_401.newException();
        if (!AccessControlHelper.hasAccessBetween(task.getId(), peerGroupId, AccessControlType.TICKET_PEER_GROUP)) {
            AccessControlHelper.grant(AccessControlType.TICKET_PEER_GROUP, task, peerGroupId);
        }
	}

    @Transactional
	public void unselectPeerGroup(Task task, String peerGroupId) {
        // Same ticket and editability rules as selectPeerGroup, but revokes the grant without
        // checking that one exists.
        if (task == null || !task.isTicket()) throw ErrorType.ILLEGAL_STATE.newException();
        if (!task.isEditable()) throw ErrorType.ERROR_401.newException();
        AccessControlHelper.revoke(AccessControlType.TICKET_PEER_GROUP, task, peerGroupId);
	}

    @Transactional
    @AccessControl2(roles = Role.WRITER)
	public JsonObject filter(Filter filter) {
        final PageList<Task> tasks = Channels.listTasksByFilter(currentUser(),
                filter, OrderBy.desc("R_CREATE_TIME"), pathInt(3, 1));
        return tasks.toJson(JsonMode.LIST);
	}

    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public void changeChannel(User user, Task task, final JsonObject params) {
        final Channel oldChannel = task.getChannel();
        if (!oldChannel.isOwner(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        final Channel newChannel = Channel.findById(params.getString("channel"));
        // 新的channel你是否是管理员（可以添加）
        if (!newChannel.isOwner(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        // 判断channel是否相同，相同的话不做操作
        if (oldChannel.getId().equals(newChannel.getId())) return;
        // 工单只能转到问答channel
        final TaskType taskType = task.getType();
        final ChannelType channelType = newChannel.getType();
        if (taskType == TaskType.TICKET && channelType != ChannelType.QNA) {
            throw ErrorType.TICKET_CAN_ONLY_BE_TRANSFERRED_TO_QNA_CHANNEL
                    .newExceptionInMode(ErrorMode.LOGIC);
        }
        // 转换任务类型
        if (channelType == ChannelType.QNA && taskType != TaskType.QA) {
            task.setType(TaskType.QA);
        } else if (channelType == ChannelType.FORUM && taskType != TaskType.POST) {
            task.setType(TaskType.POST);
        } else if ( channelType == ChannelType.WORK && taskType != TaskType.TASK) {
            task.setType(TaskType.TASK);
        }
        task.setChannel(newChannel);
        final String assignee = task.getAssignee();
        // 如果任务曾经有asignee,检查这个assignee在新channel中是否还存在
        if (StringUtils.isNotBlank(assignee)) {
            final User assigneeUser = Users.findUser(assignee);
            if (assigneeUser == null || ! newChannel.isOwnerOrCollaborator(assigneeUser)) {
                throw ErrorType.TASK_ASSIGNEE_NOT_IN_CHANNEL.newException();
            }
        }
        task.save();
        // publish event
        DomainEvent.publish(task, EventType.TASK_CHANNEL_CHANGE, (Consumer<DomainEvent>) event ->
                event.setJson(JsonConverter.buildObject(object ->
                        object.putObject("channel", channel -> {
                            channel.putString("id", newChannel.getId());
                            channel.putString("name", newChannel.getName());
                        }))));
        LOGGER.info(String.format("task(%s)_channel(%s -> %s)_changed_by_%s", task, oldChannel, newChannel, user));
    }

    /**
     * Every task type except MAIL, each in its own JSON form.
     */
    public JsonArray types() {
        return JsonConverter.buildArray(result -> {
            for (TaskType type : TaskType.values()) {
                // 排除邮件任务
                if (type != TaskType.MAIL) {
                    result.addValue(type.toJson());
                }
            }
        });
    }

    public JsonArray getCategories(Task task) {
        // Categories are listed in PAGE mode.
        return JsonConverter.toJsonArrayWithMode(task.getCategories(), JsonMode.PAGE);
    }

    @Transactional
    public void setAssignee(User user, Task task, JsonObject params) {
        if (!task.canView(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        final Channel channel = task.getChannel();
        // 创建者可以指定assignee，或者channel管理员
        if (!(task.isCreatedBy(user) || (channel != null && channel.isOwner(user)))) {
            throw ErrorType.ERROR_401.newException();
        }
        final String assignee = params.getString("assignee");
        final User assigneeUser;
        if (assignee != null) {
            assigneeUser = Users.findUser(assignee);
            if (assigneeUser == null || channel == null || ! channel.isOwnerOrCollaborator(assigneeUser)) {
                throw ErrorType.ERROR_400.newException();
            }
        } else {
            assigneeUser = null;
        }
        task.setAssignee(assignee);
        task.save();
        // publish event
        DomainEvent.publish(task, EventType.TASK_ASSIGNEE_CHANGE, (Consumer<DomainEvent>) event ->
                event.setJson(JsonConverter.buildObject(object ->
                        object.putObject("assignee", channel2 -> {
                            channel2.putString("id", assignee);
                            if (assigneeUser != null) {
                                channel2.putString("name", assigneeUser.getName());
                            }
                        }))));
        // The change is announced twice: stored as a DomainEvent above and dispatched through
        // EventRegistry here.
        EventRegistry.dispatch(task, EventType.TASK_ASSIGNEE_CHANGE);
    }

    @AccessControl2(allowAnonymous = true)
    public JsonArray getRevisions(User user, Task task) {
        if (!task.canView(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        final JsonArray result = new JsonArray();
        final List<DomainEvent> events = ModelQueries.findAll(DomainEvent.class,
                        condition -> condition.addEqual("R_SUBJECT", task.getId()),
                        OrderBy.asc("R_CREATE_TIME"));
        for (final DomainEvent event : events) {
            result.addValue(event.toJson(JsonMode.SIMPLE));
        }
        return result;
    }

}
