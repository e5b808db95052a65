/*
 * Handles the admin side of user management: paged listing, detail views, create and edit forms,
 * saving, removal, password resets and a cache reload, plus a login check and a role-filtered user
 * list. Most handlers require the ADMIN role through @AccessControl2. Several handlers first ask
 * UserDataProtector whether protection has expired and, if it has, return its protected message
 * instead of user data. update builds the form options and save persists the posted form,
 * branching on whether the user already exists. Lookups and paging go through ModelQueries, and
 * results return to the client as JsonObject or ViewResult.
 */
package com.zensario.app.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.domain.Password;
import com.zensario.base.domain.PasswordPolicy;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.TimeZoneList;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserCreator;
import com.zensario.base.domain.UserDataProtector;
import com.zensario.base.domain.UserGroupUpdater;
import com.zensario.base.domain.UserToken;
import com.zensario.base.domain.UserType;
import com.zensario.base.domain.Users;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.login.Login;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.PageList;
import com.zensario.model.SortType;
import com.zensario.util.AppUtils;
import com.zensario.util.EmailValidator;

import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class UserController extends BaseController {
	
	/**
	 * Writes the audit lines for removals, password resets and cache reloads.
	 */
	private static final Logger logger = Logger.getLogger(UserController.class.getName()); 

	// -------------------------------
	// Login
	// -------------------------------
	@AccessControl2(allowAnonymous=true)
	public boolean logined() {
		// Anonymous callers are allowed here, so a request without a session user gets false
		// rather than an access error.
		User user = RequestContext.getUser();
		return user != null;
	}
	
	// -------------------------------
	// Load/View
	// -------------------------------
	@AccessControl2(roles=Role.ADMIN)
	public ViewResult load(User user) {
		UserDataProtector protector = new UserDataProtector();
		// The protection window is checked for the user passed in; when it has expired, only the
		// protected message is returned.
		if (protector.isProtectionExpired(user)) {
			return UserDataProtector.createProtectedMessage("label.user_list");
		}
		return new ViewResult("Users");
	}
	
	@AccessControl2(roles={Role.ADMIN})
	public ViewResult view(User user, String id) {
		UserDataProtector protector = new UserDataProtector();
		if (protector.isProtectionExpired(user)) {
			return UserDataProtector.createProtectedMessage("label.user_details");
		}
		
		User targetUser = ModelQueries.getById(User.class, id);
		
		JsonObject json = new JsonObject();
		json.putBoolean("disablePasswordReset", AppUtils.isPasswordResetDisabled());
		// True when the admin is viewing their own record.
		json.putBoolean("me", currentUser().getId().equals(targetUser.getId()));
		JsonObject userValue = targetUser.toJson(JsonMode.SIMPLE);
		userValue.putString("locale", AppUtils.getLocaleDisplayName(targetUser.getLocale()));
		userValue.putString("timeZone", AppUtils.formatTimeZone(targetUser.getTimeZone()));
		userValue.putString("role", targetUser.getRoleDisplay());
		if (!targetUser.getGroups().isEmpty()) {
			userValue.putString("group", targetUser.getGroupDisplay());
		}
		
		json.putValue("user", userValue);
		
		// Holds only the first page of at most 5 logins, matched on R_USERID against the target's
		// user id rather than its record id.
		json.putArray("logins", (items) -> {
			List<Login> logins = ModelQueries.paginate(
					Login.class, 
					Condition.ofPairs("R_USERID", targetUser.getUserid()), 
					1, 5);
			for(Login login: logins) {
				items.addValue(login.toJson(JsonMode.SIMPLE));
			}
		});
		
		return new ViewResult("User", json);
	}

	// -------------------------------
	// List Pagination
	// -------------------------------
	@AccessControl2(roles={Role.ADMIN})
	public JsonObject page(JsonObject json) {
		int page = json.getInt("page");
		// A missing or zero page number is treated as the first page.
		if (page == 0) {
			page = 1;
		}
		
		ConditionGroup conditionGroup = null;
		JsonObject query = json.getObject("query");
		String nameOrId = query.getString("query");
		String roleName = query.getString("type");
		// A condition group is built only when a text or role filter is present; otherwise null is
		// passed on and paginate applies no filter.
		if (StringUtils.isNotBlank(nameOrId) || StringUtils.isNotBlank(roleName)) {
			conditionGroup = new ConditionGroup();
			if (StringUtils.isNotBlank(nameOrId)) {
				// An OR clause, so the text matches if it is LIKE either the user id or the name.
				Condition nameCondition = new Condition(ConditionClauseType.OR);
				nameCondition.addLike("R_USERID", nameOrId);
				nameCondition.addLike("R_NAME", nameOrId);
				conditionGroup.add(nameCondition);
			}
			if (StringUtils.isNotBlank(roleName)) {
				// Role.valueOf throws IllegalArgumentException for an unknown name, and ROLE_CASES
				// supplies the stored R_ROLE values that an IN clause matches for this role.
				Role type = Role.valueOf(roleName);
				Condition roleCondition = new Condition();
				roleCondition.addInLongValues("R_ROLE", Role.ROLE_CASES.get(type));
				conditionGroup.add(roleCondition);
			}
		}
		
		// The sort key is the client's "id" field, defaulting to createTime and converted with
		// TextUtils.toSnakeCase. sortMode is upper-cased so that "asc" also works, and it defaults
		// to DESC.
		OrderBy orderBy = new OrderBy(TextUtils.toSnakeCase(json.getStringOrDefault("id", "createTime")), 
				SortType.valueOf(json.getStringOrDefault("sortMode", "DESC").toUpperCase()));
		
		PageList<User> pageList = ModelQueries.paginate(
				User.class, conditionGroup == null ? null : conditionGroup.toCondition(), orderBy, page);
		
		return pageList.toPageJson(); 
	}
	
	// -------------------------------
	// Create/Update/Delete
	// -------------------------------
	@AccessControl2(roles=Role.ADMIN)
	@Transactional
	public JsonObject save(JsonObject data) {
		final String id = data.getString("id");
		// A blank id means a new, unsaved user; any other id loads the existing record.
		User user = (StringUtils.isBlank(id)) ? 
				new User() 
				:
				ModelQueries.getById(User.class, id);
		
		// These fields are set in both branches, before any validation runs.
		user.setName(data.getString("name"));
		user.setEmail(data.getString("email"));
		user.setLocale(data.getLocale("locale"));
		user.setTimeZone(data.getTimeZone("timeZone"));
		
		if (user.isPersistent()) {
			// The posted role array is combined into one flag value.
			long role = AppUtils.parseFlags(data.getArray("role"));
			// This guards against demoting the last admin. The count still includes this user, so
			// with a single admin the count is 1, which is below 2, and the change is refused.
			if (user.isAdmin() && !Role.hasRole(role, Role.ADMIN)) {
				long adminCount = ModelQueries.count(User.class, condition -> 
						condition.addInLongValues("R_ROLE", Role.ROLE_CASES.get(Role.ADMIN)));
				if (adminCount < 2) {
					return errorJson("message.at_least_one_admin_user_must_exist");
				}
			}
			user.setRole(role);
			if (!EmailValidator.isValid(user.getEmail())) {
				return errorJson("label.illegal_email");
			}
			
			LicenseChecker checker = new LicenseChecker();
			if (!checker.hasValidBookLicense(user)) {
				return errorJson("message.exceed_user_limit");
			}
			
			// The save happens only after the role, email and license checks pass; an earlier
			// error return leaves the changes unsaved.
			user.save();
			
			User currentUser = currentUser();
			// If admins edit their own account, the session copy is replaced so the session sees
			// the new name, role or locale.
			if (currentUser.getUserid().equals(user.getUserid())) {
				Users.setSessionUser(request, user);
			}
		}
		else {
			// The role and user id must be set before the license check and the user id checks
			// that follow.
			user.setRole(AppUtils.parseFlags(data.getArray("role")));
			user.setUserid(data.getString("userId"));
			LicenseChecker checker = new LicenseChecker();
			if (!checker.hasValidBookLicense(user)) {
				return errorJson("message.exceed_user_limit");
			}
			if (!Users.isUserIdAvailable(user.getUserid())) {
				return errorJson("label.is_not_unique_userid");
			}
			if (!AppUtils.isValidName(user.getUserid())) {
				return errorJson("label.invalid_userid");
			}
			if (!EmailValidator.isValid(user.getEmail())) {
				return errorJson("label.illegal_email");
			}
			// The salt is generated before UserCreator turns the plain password into a stored one.
			user.generateSalt();
			user.setType(UserType.ACTIVE);
			String plainPassword = data.getString("password");
			// validate returns "ok" or a status word, and that word is turned into the "label."
			// message key.
			String status = new PasswordPolicy().validate(plainPassword);
			if (!Strings.CS.equals(status, "ok")) {
				return errorJson("label." + status);
			}
			// A null password is refused here as a mismatch, and the retyped value must match
			// exactly.
			if (plainPassword == null || !plainPassword.equals(data.getString("retypePassword"))) {
				return errorJson("message.password_mismatch");
			}
			UserCreator userCreator = UserCreator.INSTANCE;
			// The returned user replaces the local reference, so the group update and the JSON
			// below use the created record.
			user = userCreator.createUser(user, plainPassword);
		}
		
		// Groups are applied in both branches, once the user exists.
		UserGroupUpdater updater = new UserGroupUpdater(user);
		updater.setGroupsFromArray(data.getArray("group"));

		// When user data protection is on, UserDataProtector is told about the current admin after
		// each successful save.
		if (AppUtils.isUserDataProtected()) {
			UserDataProtector.markDataProtected(currentUser());
		}
		
		return user.toJson(JsonMode.SIMPLE);
	}
	
	@AccessControl2(roles=Role.ADMIN)
	public ViewResult create() {
		// Reuses the form with a null id, which skips the protection check and fills defaults
		// instead of an existing user.
		return update(null);
	}
	
	@AccessControl2(roles=Role.ADMIN)
	public ViewResult update(String id) {
		UserDataProtector protector = new UserDataProtector();
		// The protection check applies only when an existing user is being edited.
		if (id != null && protector.isProtectionExpired(currentUser())) {
			return UserDataProtector.createProtectedMessage("label.update_user");
		}
		
		JsonObject json = new JsonObject();
		
		if (id != null) {
			User user = ModelQueries.getById(User.class, id);
			json.putValue("user", user.toJson(JsonMode.FORM));
		}
		else {
			// A new user defaults to the language of the detected locale and the JVM default time
			// zone.
			json.putString("defaultLocale", I18n.detectLocale().getLanguage());
			json.putString("defaultTimeZone", TimeZone.getDefault().getID());
		}
		
		// Korean and English are always offered; Japanese and Chinese appear only when their
		// preferences are on.
		json.putArray("languages", (items) -> {
			items.addObject((item) -> {
				item.putString("name", AppUtils.localeDisplayName("ko"));
				item.putString("value", "ko");
			});
			items.addObject((item) -> {
				item.putString("name", AppUtils.localeDisplayName("en"));
				item.putString("value", "en");
			});
			if (Preference.SUPPORT_JAPANESE.isTrue()) {
				items.addObject((item) -> {
					item.putString("name", AppUtils.localeDisplayName("ja"));
					item.putString("value", "ja");
				});
			}
			if (Preference.SUPPORT_CHINESE.isTrue()) {
				items.addObject((item) -> {
					item.putString("name", AppUtils.localeDisplayName("zh"));
					item.putString("value", "zh");
				});
			}
		});
		
		json.putValue("timeZones", TimeZoneList.buildOptions());
		
		json.putArray("roles", (items) -> {
			for(Role role: Role.values()) {
				// Only roles marked configurable are offered in the form.
				if (role.configurable()) {
					items.addValue(role.toJson());
				}
			}
		});
		
		json.putValue("groups", ModelQueries.toJsonArray(
				Group.class, 
				OrderBy.asc("R_NAME"), 
				JsonMode.SIMPLE));
		
		return new ViewResult("UserForm", json);
	}
	
	@AccessControl2(roles=Role.ADMIN)
	@Transactional
	public ViewResult remove(String id) {
		User user = ModelQueries.getById(User.class, id);
		
		// A GET shows the confirmation view; only a POST deletes, and it returns no view.
		if (isPost()) {
			User current = currentUser();
			// Admins cannot remove their own account.
			if (current.getId().equals(user.getId())) {
				throw new IllegalArgumentException("cannot_remove_user_by_myself");
			}
			user.delete();
			
			logger.info(user + "_removed_by_" + currentUser());
			
			return null;
		}
		
		JsonObject json = new JsonObject();
		json.putValue("user", user.toJson(JsonMode.SIMPLE));
		return new ViewResult("UserRemove", json);
	}
	
	@AccessControl2(roles=Role.ADMIN)
	public ViewResult updatePassword(String id) {
		// While password reset is disabled, both the form and savePassword answer with a 401
		// error.
		if (AppUtils.isPasswordResetDisabled()) {
			throw ErrorType.ERROR_401.newException();
		}
		
		JsonObject json = new JsonObject();
		json.putString("id", id);
		return new ViewResult("PasswordForm", json);
	}
	
	@AccessControl2(roles=Role.ADMIN)
	@Transactional
	public void savePassword(String id, JsonObject data) {
		if (AppUtils.isPasswordResetDisabled()) {
			throw ErrorType.ERROR_401.newException();
		}
		
		User user = ModelQueries.getById(User.class, id);
		User current = currentUser();
		// Admins cannot reset their own password through this path.
		if (current.getId().equals(user.getId())) {
			throw new IllegalArgumentException("cannot_change_password_by_myself");
		}
		String newPassword = data.getString("password");
		// Checks run in order: blank, then complexity, then the retyped match; the first one that
		// fails throws.
		if (StringUtils.isBlank(newPassword)) {
			throw ErrorType.ENTER_PASSWORD.newException();
		}
		if (new PasswordPolicy().isNotComplex(newPassword)) {
			throw ErrorType.IS_NOT_COMPLEX_MESSAGE.newException();
		}
		if (!newPassword.equals(data.getString("retypePassword"))) {
			throw ErrorType.PASSWORD_MISMATCH.newException();
		}
		
		final Password password = new Password();
		password.updatePassword(user, newPassword);
		user.setPassword(password);
		// Clears the failed-login counter along with setting the new password.
		user.setLoginFailCount(0);
		user.save();
		
		// 기존 발급된 토큰 무효화
		UserToken.deleteByUser(user);
		
		logger.info(user.getUserid() + "_password_updated_by_" + currentUser());
	}
	
	@AccessControl2(roles=Role.ADMIN)
	public void loadUserCache() {
		// Rebuilds the Users cache on request and logs the admin who asked.
		Users.refreshCache();
		logger.info("user_info_reloaded_by_" + currentUser());
	}
	
	@AccessControl2(roles=Role.WRITER)
	public JsonArray getUsers(Role type) {
		return ModelQueries.toJsonArray(
				User.class, 
				(condition) -> condition.addInLongValues("R_ROLE", Role.ROLE_CASES.get(type)), 
				OrderBy.asc("R_NAME"));
	}
}
