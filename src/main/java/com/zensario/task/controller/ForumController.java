/*
 * Serves a forum's pages and JSON data for channels and their tasks. The anonymous list entry
 * points each pick a Selector and pass it to select. select runs its checks in order, then writes
 * either a crawler page or a ForumPageBuilder list page. view does the same for a single task, and
 * the three form methods share the checks in renderForm. list and get return JSON, while search,
 * index and clearIndex go through the shared ChannelSearchCache.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Publishing;
import com.zensario.crawler.ChannelPageBuilder;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.crawler.TaskPageBuilder;
import com.zensario.html.page.LoginPage;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.PageList;
import com.zensario.search.index.ChannelSearchCache;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.ChannelType;
import com.zensario.task.domain.Task;
import com.zensario.task.domain.TaskAuthorFormatter;
import com.zensario.task.domain.TaskType;
import com.zensario.task.html.ForumPageBuilder;
import com.zensario.task.html.ForumPageBuilder.Mode;

public class ForumController extends BaseController {
	@AccessControl2(allowAnonymous = true)
    public void ticket(Channel channel) {
    	select(channel, Selector.TICKET);
    }
	
	@AccessControl2(allowAnonymous = true)
	public void mostRecent(Channel channel) {
    	select(channel, Selector.MOST_RECENT);
	}
    
    @AccessControl2(allowAnonymous = true)
    public void unanswered(Channel channel) {
    	select(channel, Selector.UNANSWERED);
    }
    
    @AccessControl2(allowAnonymous = true)
    public void starred(Channel channel) {
    	select(channel, Selector.STARRED);
    }
    
    @AccessControl2(allowAnonymous = true)
    public void iMFollowing(Channel channel) {
    	select(channel, Selector.I_M_FOLLOWING);
    }
    
	/**
	 * Internal channels are rejected for every selector, and the ticket view is rejected on any
	 * channel whose type is not QNA, before the current user is looked up.
	 */
	public void select(Channel channel, Selector selector) {
		if (channel.isInternal()) {
			throw ErrorType.ILLEGAL_ACCESS.newException();
		}
		
		if (selector == Selector.TICKET && channel.getType() != ChannelType.QNA) {
			throw ErrorType.ILLEGAL_ACCESS.newException();
		}
		
		User currentUser = currentUser();
		Publishing publishing = channel.getPublishing();
		
		// An anonymous visitor to a channel with no publishing gets the login page rather than an
		// error.
		if (currentUser == null && publishing == null) {
			new LoginPage(request, response).handleRequest();
			return;
		}
		
		// The access check comes after the login fallback, so anonymous users on unpublished
		// channels see the login page, not a 401.
		if (!channel.isAccessibleBy(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// Here publishing cannot be null: an anonymous user with null publishing already returned
		// above. Anonymous users asking for a selector that needs a user are sent to the published
		// link plus "/most_recent".
		if (currentUser == null && selector.requireUser()) {
			redirect(publishing.getLink() + "/" + "most_recent");
			return;
		}
		
		// Crawlers get a page from ChannelPageBuilder with a Last-Modified value, instead of the
		// ForumPageBuilder page that other requests get.
		if (CrawlerDetector.isCrawler(request)) {
			ChannelPageBuilder channelPageBuilder = new ChannelPageBuilder(channel, pathInt(3, 1));
			
			WebUtils.writePage(response, channelPageBuilder.toPage());
			setLastModified(channelPageBuilder.getLatestUpdateMillis());
			return;
		}
		
    	WebUtils.writePage(response, new ForumPageBuilder(Mode.LIST, channel, stringParameter("_l")).build());
    }
	
	@AccessControl2(allowAnonymous = true)
	public void view(User currentUser, Task task) {
		// A task the user may not view sends anonymous users to the login page and gives signed-in
		// users a 401.
		if (!task.canView(currentUser)) {
			if (currentUser == null) {
				new LoginPage(request, response).handleRequest();
				return;
			} else {
				throw ErrorType.ERROR_401.newException();
			}
		}
		
		if (CrawlerDetector.isCrawler(request)) {
			TaskPageBuilder taskPageBuilder = new TaskPageBuilder(task);
			
			// The Last-Modified value comes from the task page builder's latest update time, set
			// before the page is written.
			setLastModified(taskPageBuilder.getLatestUpdateMillis());
			WebUtils.writePage(response, taskPageBuilder.toPage());
			return;
		}
		
		WebUtils.writePage(response, new ForumPageBuilder(Mode.VIEW, task, stringParameter("_l")).build());
	}
    
    @AccessControl2(allowAnonymous = true)
    @Transactional
    public void create(Channel channel) {
		renderForm(channel, TaskType.QA);
    }
    
    @AccessControl2(allowAnonymous = true)
    @Transactional
    public void createTicket(Channel channel) {
    	renderForm(channel, TaskType.TICKET);
    }
    
    /**
     * Unlike create and createTicket, this entry point has no allowAnonymous flag in its access
     * annotation.
     */
    @Transactional
    public void createPost(Channel channel) {
    	renderForm(channel, TaskType.POST);
    }
    
    private void renderForm(Channel channel, TaskType type) {
    	// Access is checked before type support, so a user who cannot reach the channel gets a 401
    	// even when the type is also unsupported.
    	if (!channel.isAccessibleBy(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
    	
    	if (!channel.getType().support(type)) {
    		throw ErrorType.ILLEGAL_ACCESS.newException();
    	}
    	
    	WebUtils.writePage(response, new ForumPageBuilder(Mode.FORM, channel, stringParameter("_l")).build());
    }
    
    @AccessControl2(allowAnonymous = true)
    public JsonObject list(User currentUser, Channel channel) {
    	if (!channel.isAccessibleBy(currentUser)) {
    		throw ErrorType.ERROR_401.newException();
    	}
    	
    	// Path segment 3 names the selector, segment 4 gives the page and segment 5 the category
    	// id. The category may be null, and the selected marking below allows for that.
    	int page = pathInt(4, 1);
    	Category category = Category.findById(pathSegment(5));
    	PageList<Task> tasks = channel.listTasks(Selector.valueOf(pathSegment(3)), category, page);
    	
    	JsonObject json = tasks.toJson(JsonMode.PAGE);
    	json.putArray("values", a -> {
    		for (Task task : tasks) {
				a.addObject(o -> {
					o.putString("id", task.getId());
					o.putString("title", task.getTitle());
					o.putEnum("type", task.getType());
					// "by" is true only for a signed-in user who created the task, and false for
					// anonymous requests.
					o.putBoolean("by", currentUser != null && currentUser.getUserid().equals(task.getCreator()));
					o.putInt("answerCount", task.getAnswerCount());
					o.putString("author", new TaskAuthorFormatter().formatAuthor(task));
					o.putArray("categories", ca -> {
						for (Category taskCategory : task.getCategories()) {
							// Categories the current user cannot access in this channel are left
							// out of each task's list.
							if (taskCategory.canAccess(currentUser, channel)) {
								ca.addObject(co -> {
									String css = "category_label";
									
									// When the request's category matches, the label gets class
									// "category_label selected" and "selected": true. Other labels
									// get only "category_label" and no "selected" key.
									if (category != null && category.getId().equals(taskCategory.getId())) {
										css += " selected";
										co.putBoolean("selected", true);
									}
									
									co.putString("class", css);
									co.putString("name", taskCategory.getName());
								});
							}
						}
					});
				});
			};
    	});
    	
    	return json;
    }
    
    @AccessControl2(allowAnonymous = true)
    public JsonObject get(User currentUser, Task task) {
    	if (!task.canView(currentUser)) {
    		throw ErrorType.ERROR_401.newException();
    	}
    	
    	return JsonConverter.buildObject(o -> {
    		o.putString("mode", "FORUM");
    		o.putValue("task", task.toJson(JsonMode.VIEW));
    	});
    }
    
    @AccessControl2(allowAnonymous = true)
    public JsonObject search(String id, JsonObject jsonObject) {
    	Channel channel = Channel.findById(id);
    	// An id with no matching channel skips the access check, and the search still runs with
    	// that id.
    	if (channel != null && !channel.isAccessibleBy(currentUser())) {
    		throw ErrorType.ERROR_401.newException();
    	}
    	
    	return ChannelSearchCache.INSTANCE.searchChannel(id, jsonObject.getString("q"));
    }
    
    @AccessControl2(roles = Role.ADMIN)
    public JsonObject index(String id) {
    	return ChannelSearchCache.INSTANCE.channelJson(id);
    }
    
    @AccessControl2(roles = Role.ADMIN)
    public void clearIndex(String id) {
    	ChannelSearchCache.INSTANCE.removeChannel(id);
    }
}
