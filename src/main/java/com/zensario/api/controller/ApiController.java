/*
 * Serves the external API endpoint. load reads the first path segment and returns the client IP,
 * returns license figures for a named application, or looks up an Api record and passes it to
 * call. call does not throw on failed checks: an unknown api, a client IP not on the api's
 * allow-list, a missing or non-admin caller, or a bad action or HTTP method each add an error to
 * an ApiResponse. Only an error-free request gets a handler, created by reflection and run as the
 * caller user. The result is written as a custom response, a file or JSON; anything thrown in load
 * becomes a fail JSON.
 */
package com.zensario.api.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ActionType;
import com.zensario.api.domain.Api;
import com.zensario.api.domain.ApiRequestHandler;
import com.zensario.api.domain.ApiResponse;
import com.zensario.api.domain.ApiType;
import com.zensario.api.domain.FileEntry;
import com.zensario.api.domain.RequestParams;
import com.zensario.base.ApplicationModule;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.license.License;
import com.zensario.base.tool.net.IpFilter;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.util.FileOps;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.WordUtils;

@com.zensario.base.controller.ApiController
public class ApiController extends BaseController {

	private static final Logger logger = Logger.getLogger(ApiController.class.getName());

	/**
	 * Anonymous access is allowed here; for API calls the real checks happen inside call, by
	 * client IP and by the api's caller user.
	 */
	@AccessControl2(allowAnonymous = true)
	public void load() {
	    final String target = pathSegment(1);
	    try {
            if ("client_ip".equals(target)) {
                writeJsonObject(json -> json.putString("ip", Users.getClientIp(request)));
            } else if ("license".equals(target)) {
                // The id must exactly equal a registered application's name; the first match
                // writes its license data and returns, so no later app is examined.
                final String appId = pathSegment(2);
                if (StringUtils.isNotBlank(appId)) {
                    for (ApplicationModule app: AppRegistry.getAllApps()) {
                        if (appId.equals(app.getName())) {
                            writeJsonObject(json -> {
                                json.putString("id", appId);
                                final License license = app.getLicense();
                                json.putEnum("type", license.getLicenseType());
                                json.putString("version", license.getMajorVersion());
                                json.putValue("status", license.checkStatus().toJson());
                                json.putInt("numberOfTarget", license.getBookLimit());
                                json.putInt("currentNumberOfTarget", license.getCurrentBookCount());
                                json.putInt("numberOfUser", license.getUserLimit());
                                json.putInt("currentNumberOfUser", license.getMaxUsers());
                            });
                            return;
                        }
                    }
                }
                // Reached when the id is blank or matches no application. The throw is caught by
                // the catch below, so the client receives the fail JSON carrying this exception's
                // message.
                throw ErrorType.ERROR_404.newException();
            } else if ("call".equals(target)) {
                // Both "/call/<id>" and "/<id>" end up here; a lookup that finds nothing passes
                // null, which call reports as UNKNOWN_API.
                call(Api.findById(pathSegment(2)));
            } else {
                call(Api.findById(target));
            }
	    } catch (Throwable t) {
	        // Catches everything, including exceptions rethrown from a handler in call, and logs
	        // them with the path segment that selected the branch.
	        logger.log(Level.SEVERE, "api_call_error(" + target + ")", t);
	        writeJsonObject(json -> {
	           json.putString("status", "fail");
	           json.putArray("errors", items -> {
	               items.addObject(item -> {
	                   item.putEnum("type", ErrorType.THROWABLE);
	                   item.putString("message", t.getMessage());
	               });
	           });
	        });
	    }
	}

    /**
     * Checks run in order and each failure only adds an error to apiResponse, so later checks are
     * skipped through the nested else branches. The handler runs only if the response has no
     * errors. The output branch at the end always runs, so error responses are also written as
     * JSON.
     */
    public void call(final Api api) {
		final RequestParams requestParams = new RequestParams(request, requestJson());
		final ApiResponse apiResponse = new ApiResponse();
		if (api == null) {
			apiResponse.addError(ErrorType.UNKNOWN_API);
		} else {
			final String clientIp = Users.getClientIp(request);
			boolean step = true;
			// The api's "clientIp" array is an allow-list. When it is missing or empty, any client
			// IP passes. Otherwise at least one entry must match; with two entries where only the
			// second matches, allow becomes true on the second pass.
			final JsonArray clientIps = api.getJson().getArray("clientIp");
			if (clientIps != null && !clientIps.isEmpty()) {
				boolean allow = false;
				final IpFilter ipFilter = new IpFilter(clientIp);
				for (JsonValue ip: clientIps.getItems()) {
					// Each entry is passed to the filter as its string form; how patterns match
					// the client address is decided by IpFilter.
					if (ipFilter.matches(ip.toString())) {
						allow = true;
						break;
					}
				}
				step = allow;
			}
			if (!step) {
				apiResponse.addError(ErrorType.NOT_ALLOWED_CLIENT_IP);
			} else {
			    // The call is allowed only when the api has a caller user and that user is an
			    // admin; the handler later runs as this user.
			    final User caller = api.getCallUser();
			    if (caller == null) {
			        apiResponse.addError(ErrorType.UNKNOWN_CALLER);
			    } else if (!caller.isAdmin()) {
			        apiResponse.addError(ErrorType.CALLER_IS_NOT_ADMIN);
			    } else {
    				final ApiType apiType = api.getType();
    				// Stays null for types that need no action; then the HTTP method check is
    				// skipped and the handler class is named after the type.
    				ActionType action = null;
    	            if (apiType.requireAction()) {
    	                action = readAction();
    	                // Only one of these errors is added: an empty or missing action, a name
    	                // that is not an ActionType constant, or an action the type does not
    	                // support.
    	                if (action == ActionType.EMPTY) {
                            apiResponse.addError(ErrorType.ACTION_REQUIRED);
    	                } else if (action == ActionType.UNKNOWN) {
    	                    apiResponse.addError(ErrorType.UNKNOWN_ACTION);
    	                } else if (!apiType.support(action)) {
                            apiResponse.addError(ErrorType.UNSUPPORTED_ACTION);
    	                }
    	            }
    	            // Get-style actions must not come by POST, and all others must come by POST.
    	            // EMPTY and UNKNOWN are not null, so they are also checked here and can add
    	            // this error next to the earlier one.
    	            if (action != null) {
    	                if (action.isGet()) {
    	                    if (isPost()) {
                                apiResponse.addError(ErrorType.UNSUPPORTED_HTTP_METHOD);
    	                    }
    	                } else {
    	                    if (!isPost()) {
                                apiResponse.addError(ErrorType.UNSUPPORTED_HTTP_METHOD);
    	                    }
    	                }
    	            }
    				if (!apiResponse.hasErrors()) {
    					// Copies the action into a final variable so the lambda below can use it.
    					final ActionType action2 = action;
    					final Runnable task = () -> {
    						final ApiRequestHandler apiCall = createCall(apiType, action2);
    						apiCall.init(api, requestParams, apiResponse);
    						// Actions that need a transaction run execute through
    						// SqlTransaction.execute; otherwise execute is called directly.
    						if (action2 != null && action2.transactionRequired()) {
    							SqlTransaction.execute(apiCall::execute);
    						} else {
    							apiCall.execute();
    						}
    					};
    					if (caller == null || task == null) {
    						throw new NullPointerException();
    					}
    					// run the call as the api's caller, then restore the previous user
    					final User previousUser = RequestContext.getUser();
    					try {
    						RequestContext.setUser(caller);
    						task.run();
    					} catch (Throwable t) {
    						// Unchecked exceptions pass through unchanged and checked ones are
    						// wrapped, so load's catch logs them and writes the fail JSON.
    						if (t instanceof RuntimeException) {
    							throw (RuntimeException) t;
    						}
    						throw new RuntimeException(t);
    					} finally {
    						// Runs even when the handler fails, so the rest of the request does
    						// not keep acting as the api's caller.
    						RequestContext.setUser(previousUser);
    					}
    				}
			    }
			}
		}
    	// Precedence is a response handler, then a file, then the built JSON, which holds either
    	// the errors or the handler's results.
    	if (apiResponse.hasResponseHandler()) {
    		apiResponse.getResponseHandler().accept(response);
    	} else if (apiResponse.hasFile()) {
    		final FileEntry entry = apiResponse.getFile();
    		final File file = entry.file;
    		try {
        		// Without a name the file is sent as an attachment; with one, that name is used
        		// for the download and file.length() supplies the size.
        		if (entry.name == null) {
        			sendAttachment(file);
        		} else {
        			sendFileAs(file.getName(), file, entry.name, file.length());
        		}
    		} finally {
    			// Runs in finally, so a file flagged enabled is deleted even when sending it
    			// throws.
    			if (entry.enabled) {
    				FileOps.deleteFile(file);
    			}
    		}
    	} else {
            writeJson(apiResponse.build());
    	}
    }

	/**
	 * Builds the handler class name from the action, or the type when action is null: e.g.
	 * "ADD_CHAPTER" becomes "AddChapter", then "com.zensario.api.domain.AddChapterCall".
	 */
	private static ApiRequestHandler createCall(final ApiType apiType, final ActionType action) {
		try {
			final String className = Strings.CS.remove(WordUtils.capitalizeFully(
					action != null? action.toString(): apiType.toString(), '_'), "_");
            // The class needs a no-argument constructor and must implement ApiRequestHandler. A
            // missing class, a failed instantiation or a failed cast is wrapped in a
            // RuntimeException.
            return (ApiRequestHandler)Class.forName("com.zensario.api.domain." + className
                    + "Call").newInstance();
		} catch (Exception error) {
			throw new RuntimeException(error);
		}
	}

	/**
	 * A POST reads "action" from the request JSON; other methods read the "action" parameter. A
	 * missing JSON body or a blank value gives EMPTY. valueOf is case-sensitive, so a lower-case
	 * spelling of a constant's name gives UNKNOWN.
	 */
	private ActionType readAction() {
		String action;
		if (isPost()) {
			final JsonObject json = requestJson();
			if (json == null) {
				return ActionType.EMPTY;
			}
			action = json.getString("action");
		} else {
			action = stringParameter("action");
		}
		if (StringUtils.isBlank(action)) {
			return ActionType.EMPTY;
		}
		try {
			return ActionType.valueOf(action);
		} catch (Exception error) {
			return ActionType.UNKNOWN;
		}
	}
}
