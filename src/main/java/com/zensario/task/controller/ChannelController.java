/*
 * Serves channel pages and actions: listing, viewing, create and edit forms, saving, deleting,
 * category mapping and statistics. The three list methods start from
 * Channels.listAccessibleChannels and filter by ownership and, for qna, by type. The create and
 * edit form actions share buildForm, which sends either the existing channel or only the chosen
 * type. save creates a channel when no id is given and grants the caller owner rights; otherwise
 * it requires ownership. Categories are linked through CategoryMap rows holding a category id and
 * a target id.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.ChannelTaskStats;
import com.zensario.task.domain.ChannelType;
import com.zensario.task.domain.Channels;
import com.zensario.task.domain.Task;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChannelController extends BaseController {

	/**
	 * @return the list of accessible channels in JSON.
	 */
	public JsonArray list(User currentUser) {
		// Returns every accessible channel, not only owned ones, in the converter's default JSON
		// form.
		return JsonConverter.toJsonArray(Channels.listAccessibleChannels(currentUser));
	}
	
	/**
	 * @return the list of the user's own channels.
	 */
	public JsonArray owner(User currentUser) {
		return JsonConverter.buildArray(json -> {
			for (Channel channel : Channels.listAccessibleChannels(currentUser)) {
				// Ownership is filtered after the access listing, so channels the user can merely
				// access are left out.
				if (channel.isOwner(currentUser)) {
					json.addValue(channel.toJson(JsonMode.SIMPLE));
				}
			}
		});
	}

	/**
	 * @return the list of the user's own Q&A channels.
	 */	
	public JsonArray qna(User currentUser) {
		return JsonConverter.buildArray(json -> {
			for (Channel channel : Channels.listAccessibleChannels(currentUser)) {
				// Both conditions must hold: the user owns the channel and its type is QNA.
				if (channel.isOwner(currentUser) && channel.getType() == ChannelType.QNA) {
					json.addValue(channel.toJson(JsonMode.SIMPLE));
				}
			}
		});	
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult load(User currentUser) {
		JsonArray channelsArray = new JsonArray();
		List<Channel> channels = Channels.listAccessibleChannels(currentUser);
		for (Channel channel : channels) {
			channelsArray.addValue(channel.toJson(JsonMode.WEB));
		}
		return new ViewResult("Channels", channelsArray);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult view(User currentUser, Channel channel) {
		// Collaborators may open the channel view as well as owners.
		if (!channel.isOwnerOrCollaborator(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		JsonObject json = new JsonObject();
		json.putValue("channel", channel.toJson(JsonMode.VIEW));
		json.putArray("categories", jsonArray -> {
			// Every root category is listed; those mapped to the channel get "checked": true, and
			// the others lack the key instead of carrying false.
			Category.getRootCategories(currentUser).forEach(category -> {
				JsonObject jsonVar = category.toJson(JsonMode.SIMPLE);
				
				if (channel.hasCategory(category)) {
					jsonVar.putBoolean("checked", true);
				}
				
				jsonArray.addValue(jsonVar);
			});
		});		
		
		return new ViewResult("Channel", json);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult createQna() {
		// A null channel makes buildForm send only the type, so the form starts empty.
		return buildForm(null, ChannelType.QNA);
	}

	@AccessControl2(roles = Role.WRITER)
	public ViewResult createForum() {
		return buildForm(null, ChannelType.FORUM);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult createWork() {
		return buildForm(null, ChannelType.WORK);
	}
	
	@AccessControl2(roles = Role.WRITER)
	public ViewResult update(Channel channel) {
		// A null type is passed because the form takes the type from the channel's own JSON.
		return buildForm(channel, null);
	}

	@AccessControl2(roles = Role.WRITER)	
	private static ViewResult buildForm(Channel channel, ChannelType type) {
		JsonObject json = new JsonObject();
		
		if (channel != null) {
			json.putValue("channel", channel.toJson(JsonMode.FORM));
		} else {		
			json.putEnum("type", type);
		}
		
		// The page list backs the footerPage field that save reads.
		json.putValue("pages", WebPage.getPagesArray());
		return new ViewResult("ChannelForm", json);
	}
	
	@Transactional
	public JsonObject save(User currentUser, JsonObject json) {
		String id = json.getString("id");
		
		// A blank id means a new channel; otherwise the existing one is loaded by id.
		Channel channel = StringUtils.isBlank(id) ? new Channel() : Channel.findById(id);
		
		channel.setName(json.getString("name"));
		channel.setLocale(json.getLocale());
		channel.setDescription(json.getString("description"));
		// The type is set only on creation, so an existing channel's type never changes, and the
		// ownership check applies only to existing channels.
		if (!channel.isPersistent()) {
			channel.setType(ChannelType.valueOf(json.getString("type")));
		} else if (!channel.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// The footer page is stored only for channel types that support publishing.
		if (channel.getType().isSupportPublishing()) {
			channel.setAttribute("R_FOOTER_PAGE_ID", json.getString("footerPage"));
		}
	
		channel.save();
		
		// Owner rights are granted only when the channel was newly created, after it has been
		// saved.
		if (StringUtils.isBlank(id)) {
			AccessControlHelper.grantOwner(channel, currentUser);
		}
		
		return channel.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void remove(Channel channel) {
		if (!channel.isOwner(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}		
		
		// Any single task referencing the channel through R_CHANNEL_ID blocks deletion.
		boolean hasTasks = ModelQueries.count(Task.class, Condition.ofPairs("R_CHANNEL_ID", channel.getId())) > 0;
		if (hasTasks) {
			throw ErrorType.YOU_CANNOT_DELETE_CHANNEL_WITH_TASKS.newException();
		}
		channel.delete();
	}
	
	/**
	 * Set or unset a category to the channel.
	 * @param channel the channel
	 * @param category the category to set or unset
	 * @param checked true if the category is set; false if unset.
	 */
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	@Transactional
	public void setCategory(User currentUser, Channel channel, Category category, boolean checked) {
		if (!channel.isOwnerOrCollaborator(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}

		// Only root categories, those with no R_PARENT_ID, may be mapped; a subcategory raises
		// IllegalAccessError.
		if (StringUtils.isNotBlank(category.getStringAttribute("R_PARENT_ID"))) {
			throw new IllegalAccessError();
		}

		if (checked) {
			// Skips mapping when it already exists, so repeated checks create no duplicate rows.
			if (!channel.hasCategory(category)) {
				new CategoryMap().mapCategory(category, channel);
			}
		} else {
			// Unchecking deletes every CategoryMap row for this category and channel pair, and
			// does nothing if none exist.
			ModelQueries.delete(CategoryMap.class, cond -> {
				cond.addEqual("R_CATEGORY_ID", category.getId());
				cond.addEqual("R_TARGET_ID", channel.getId());
			});
		}
	}

	/**
	 * Return the channel statistics data for a number of days.
	 * @param currentUser the current user requesting this statistics.
	 * @param channel the channel
	 * @param days the number of days for statistics
	 * @return the statistics data
	 */
	@AccessControl2(roles = Role.WRITER)
	@Transactional
	public JsonObject statistics(User currentUser, Channel channel, int days) {
		if (!channel.isOwnerOrCollaborator(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// The day count is passed unchanged to ChannelTaskStats, which builds the returned JSON.
		return new ChannelTaskStats(channel, days).toJson();
	}
}
