/*
 * Keeps one lazily built BookAccessControl per book id in a process-wide singleton and answers
 * assignee and access queries from it. Local changes call invalidate or invalidateAll, which drop
 * entries and broadcast ACCESS_PROFILE_CHANGED to the cluster. Messages received from other nodes
 * go to applyChange, which drops entries without broadcasting again, so a message does not echo
 * back.
 */
package com.zensario.app.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.system.ClusterBroadcaster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class AccessProfileCache {

	private static final AccessProfileCache instance = new AccessProfileCache(); 
	
	private AccessProfileCache() {
	}
	
	public static AccessProfileCache getInstance() {
		return instance;
	}
	
	/**
	 * A concurrent map shared by all request threads and cluster change messages.
	 */
	private final Map<String, BookAccessControl> profiles = new ConcurrentHashMap<>();

	public final JsonArray getAccess(String bookId) {
		return getAccessFor(bookId, AccessControlType.values());
	}
	
	public final JsonArray getAccessFor(String bookId, AccessControlType... types) {
		// On a miss, the entry is built from the book id and kept until it is invalidated.
		BookAccessControl access = profiles.computeIfAbsent(bookId, BookAccessControl::new);
		return access.listAssignees(types);
	}

	public final boolean hasAccess(String bookId, User user, AccessControlType... types) {
		BookAccessControl access = profiles.computeIfAbsent(bookId, BookAccessControl::new);
		return access.hasAccess(user, types);
	}

	public final void invalidate(String bookId) {
		profiles.remove(bookId);
		
		// The message carries the book id as "subject", which applyChange reads on the receiving
		// nodes.
		ClusterBroadcaster.INSTANCE.broadcast(EventType.ACCESS_PROFILE_CHANGED, (json) -> {
			json.putString("subject", bookId);
		});
	}

	public final void invalidateAll() {
		profiles.clear();
		
		ClusterBroadcaster.INSTANCE.broadcast(EventType.ACCESS_PROFILE_CHANGED, (json) -> {
			json.putBoolean("all", true);
		});
	}

	public final void applyChange(JsonObject data) {
		// An "all" flag clears everything; otherwise only a non-blank subject is removed, and a
		// blank one is ignored.
		if (data.isTrue("all")) {
			profiles.clear();
		}
		else {
			String subject = data.getString("subject");
			if (StringUtils.isNotBlank(subject)) {
				profiles.remove(subject);
			}
		}
	}
	
}
