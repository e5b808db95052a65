/*
 * Manages peer groups whose roles are AccessControl records linking a group, as subject, to an
 * account, as accessor, with either a leader or a member type. The creator is granted leader.
 * Leaders rename or delete the group, add peers by email, remove peers and switch their roles.
 * removePeer and appointRole start from a single AccessControl record and resolve its group with
 * fromAccessControl before checking that the caller leads it.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.PeerGroup;

public class PeerGroupController extends BaseController {
	public JsonObject get(PeerGroup peerGroup) {
		return peerGroup.toJson(JsonMode.SIMPLE);
	}
	
	public JsonArray list(User currentUser) {
		return JsonConverter.toJsonArrayWithMode(PeerGroup.findForUser(currentUser), JsonMode.ALL);
	}
	
	@Transactional
	public JsonObject create(User currentUser, JsonObject jsonObject) {
		PeerGroup peerGroup = new PeerGroup();
		peerGroup.setName(jsonObject.getString("name"));
		peerGroup.setDescription(jsonObject.getString("description"));
		peerGroup.save();
		// The grant comes after save so the leader record points to a stored group.
		AccessControlHelper.grant(AccessControlType.PEER_GROUP_LEADER, peerGroup, currentUser);

		return peerGroup.toJson(JsonMode.SIMPLE);
	}
	
	@Transactional
	public JsonObject update(User currentUser, PeerGroup peerGroup, JsonObject jsonObject) {
		if (!peerGroup.isLeader(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		peerGroup.setName(jsonObject.getString("name"));
		peerGroup.setDescription(jsonObject.getString("description"));
		peerGroup.save();
		
		return peerGroup.toJson(JsonMode.ALL);
	}
	
	@Transactional
	@AccessControl2(method = HttpMethod.POST)
	public void remove(User currentUser, PeerGroup peerGroup) {
		if (!peerGroup.isLeader(currentUser())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// Access records tied to the group are revoked before the group itself is deleted, so none
		// outlive it.
		AccessControlHelper.revokeByAccessor(peerGroup);
		AccessControlHelper.revokeBySubject(peerGroup);
		peerGroup.delete();
	}
	
	@Transactional
	public JsonObject addPeer(User currentUser, PeerGroup peerGroup, JsonObject jsonObject) {
		if (!peerGroup.isLeader(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		String email = jsonObject.getString("email");
		Account account = Account.findByEmail(email);
		
		if (account != null) {
			// Counts any record linking this account to the group, whatever its type, so an
			// existing leader or member cannot be added twice.
			long count = ModelQueries.count(AccessControl.class, (condition) -> {
				condition.addEqual("R_SUBJECT", peerGroup.getId());
				condition.addEqual("R_ACCESSOR", account.getId());
			});
			
			// Duplicates and unknown emails return a code with a translated message instead of
			// throwing, so the client can show why nothing was added.
			if (count > 0) {
				return JsonConverter.buildObject((o) -> {
					o.putString("code", "already_added");
					o.putString("message", I18n.translateWithArgs("label.already_added_peer", email));
				});
			}
			
			// A newly added peer always starts as a member; appointAsLeader can promote them
			// later.
			AccessControl peer = AccessControlHelper.grant(AccessControlType.PEER_GROUP_MEMBER, peerGroup, account.getId());
			
			return peer.toJsonObject();
		} else {
			return JsonConverter.buildObject((o) -> {
				o.putString("code", "unknown_account");
				o.putString("message", I18n.translateWithArgs("label.unknown_peer_by_email", email));
			});
		}
	}
	
	@Transactional
	public void removePeer(AccessControl accessControl) {
		PeerGroup peerGroup = PeerGroup.fromAccessControl(accessControl);
		// When the record has no group, or the caller does not lead it, the call returns quietly
		// without error or deletion.
		if (peerGroup == null || !peerGroup.isLeader(currentUser())) {
			return;
		}
		
		accessControl.delete();
	}
	
	@Transactional
	public JsonObject appointAsLeader(AccessControl accessControl) {
		return appointRole(accessControl, AccessControlType.PEER_GROUP_LEADER);
	}
	
	@Transactional
	public JsonObject appointAsMember(AccessControl accessControl) {
		return appointRole(accessControl, AccessControlType.PEER_GROUP_MEMBER);
	}
	
	private JsonObject appointRole(AccessControl accessControl, AccessControlType accessControlType) {
		// A caller trying to change their own record gets a 401 before any group lookup, so
		// leaders cannot change their own role.
		if (currentUser().getId().equals(accessControl.getAccessor())) {
			throw ErrorType.ERROR_401.newException();
		}
		
		PeerGroup peerGroup = PeerGroup.fromAccessControl(accessControl);
		// Returns null rather than throwing when the group is missing or the caller is not its
		// leader.
		if (peerGroup == null || !peerGroup.isLeader(currentUser())) {
			return null;
		}
		
		accessControl.setType(accessControlType);
		accessControl.save();
		
		// The reply is the new role type's JSON, not the updated record.
		return accessControlType.toJson();
	}
}
