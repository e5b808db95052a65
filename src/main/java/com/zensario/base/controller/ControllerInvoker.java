/*
 * Calls a controller method by reflection, building each argument from its declared parameter
 * type, then writes the return value to the response. Path-based parameters (String, enum,
 * numbers, boolean, Locale, MfDate, non-JSON models, BookHolder) each take the next segment from
 * one PathCursor, so their declaration order must match the URL. JsonObject parameters and models
 * read from JSON share one parsed body per call, and servlet objects and the current user come
 * from the request. A result whose exact class has a ResultWriter is written by it. Null and any
 * other result leave the response to the method itself.
 */
package com.zensario.base.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.BookHolder;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.UserPredicate;
import com.zensario.util.MfDate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.LocaleUtils;

public final class ControllerInvoker {

    /**
     * Keyed by the result's exact runtime class, because lookup uses getClass. Subclasses of these
     * types find no writer. Boolean results go to TextResultWriter.
     */
    private static final Map<Class<?>, ResultWriter> controllerWriters;

    static {
        // @formatter:off
        controllerWriters = new HashMap<>();
        controllerWriters.put(ViewResult.class, new ViewResultWriter());
        controllerWriters.put(JsonArray.class, new JsonArrayWriter());
        controllerWriters.put(JsonObject.class, new JsonObjectWriter());
        controllerWriters.put(String.class  , new StringResultWriter());
        controllerWriters.put(Integer.class , new IntegerWriter());
        controllerWriters.put(Boolean.class , new TextResultWriter());
        // @formatter:on
    }

    public final void invoke(BaseController controller,
            Method method,
            HttpServletRequest request,
            HttpServletResponse response) {
        Object[] args;
        boolean jsonController = controller.getClass().isAnnotationPresent(ApiController.class);
 
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        args = new Object[types.length];
        PathCursor pathCursor = new PathCursor(request.getServletPath(), jsonController);
        // Parsed the first time a JsonObject parameter, or a model fed from JSON, needs it, then
        // reused, since the request body can be read only once.
        JsonObject json = null;

        // Unmatched parameter types keep a null argument. Models are matched by assignability;
        // every other branch compares the exact class.
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t == String.class) {
                args[i] = pathCursor.next();
            }
            else if (t == JsonObject.class) {
                // A JSON parameter on a request that is not a POST fails with POST_METHOD_REQUIRED
                // before the method runs.
                if (WebUtils.isPost(request)) {
                    if (json == null) {
                        json = (JsonObject) WebUtils.readJsonBody(request);
                    }
                    args[i] = json;
                }
                else {
                    throw ErrorType.POST_METHOD_REQUIRED.newException();
                }
            }
            else if (t == JsonArray.class) {
                if (WebUtils.isPost(request)) {
                    // The array is read from the body directly and is not stored in json.
                    args[i] = WebUtils.readJsonBody(request);
                }
                else {
                    throw ErrorType.POST_METHOD_REQUIRED.newException();
                }
            }
            else if (t.isEnum()) {
                String s = pathCursor.next();
                // The segment is upper-cased before lookup, so "abc" selects constant ABC. An
                // unknown name makes Enum.valueOf throw IllegalArgumentException.
                args[i] = s == null ? null : Enum.valueOf((Class<Enum>) t, s.toUpperCase());
            }
            else if (t == int.class) {
                args[i] = pathCursor.getInt();
            }
            else if (t == long.class) {
                args[i] = pathCursor.getLong();
            }
            else if (t == boolean.class) {
                args[i] = pathCursor.getBoolean();
            }
            else if (t == Locale.class) {
                // The segment is consumed either way. A missing code leaves the argument null, and
                // codes look like "en_GB".
                String code = pathCursor.next();
                if (code != null) {
                    args[i] = LocaleUtils.toLocale(code);
                }
            }
            else if (t == User.class) {
                args[i] = Users.getCurrentUser(request);
            }
            else if (t == MfDate.class) {
                args[i] = new MfDate(pathCursor.next());
            }
            else if (t == HttpServletRequest.class) {
                args[i] = request;
            }
            else if (t == HttpSession.class) {
                args[i] = request.getSession();
            }
            else if (t == ServletContext.class) {
                args[i] = request.getServletContext();
            }
            else if (Model.class.isAssignableFrom(t)) {
            	
                boolean required = false;
                boolean checkAllowed = false;
                boolean fromJson = false;
                boolean updateJson = false;
                // The flags stay false when there is no annotation. A single annotation is cast to
                // ModelParam, so any other single annotation throws ClassCastException.
                if (annotations[i] != null && annotations[i].length == 1) {
                    ModelParam param = (ModelParam) annotations[i][0];
                    required = param.required();
                    checkAllowed = param.checkAllowed();
                    fromJson = param.fromJsonBody();
                    updateJson = param.updateFromJson();
                }
                // Builds a new model from the body and consumes no path segment.
                if (fromJson) {
                    if (WebUtils.isPost(request)) {
                        if (json == null) {
                            json = (JsonObject) WebUtils.readJsonBody(request);
                        }
                        args[i] = JsonConverter.toModel(t, json);
                       
                    }
                    else {
                        throw ErrorType.POST_METHOD_REQUIRED.newException();
                    }
                }
                else {
                	Model modelValue;
                	String s = pathCursor.next();
                	
                    // When the segment is missing or no model is found, required false ends in a
                    // 404 and required true yields a null argument.
                    if (s == null) {
                    	   if (!required) {
                               throw ErrorType.ERROR_404.newException();                            
                           }
                           else {
                               modelValue = null;
                        	}
                    }else{
	                    // A model already held in RequestContext for this type wins over the path
	                    // id. The id is only looked up when none is held, but the segment is
	                    // consumed either way.
	                    modelValue = RequestContext.getModel((Class<Model>) t);
	                    if (modelValue == null) {
	                    	modelValue = ModelQueries.findById((Class<Model>) t, s);
	                    	
	                    }
	                    if (modelValue == null) {
	                        if (!required) {
	                            throw ErrorType.ERROR_404.newException();
	                        }
	                        else {
	                            modelValue = null;
	                        }
	                    }
                    }
                    // The model type must implement UserPredicate. If the model does not allow the
                    // current user, a 401 is thrown.
                    if (checkAllowed && !((UserPredicate) modelValue).isAllowed(Users.getCurrentUser(request))) {
                        throw ErrorType.ERROR_401.newException();
                    }
                    // Overwrites the loaded model's fields from the body. This needs a POST and is
                    // skipped when no model was found.
                    if (updateJson && modelValue != null) {
                        if (WebUtils.isPost(request)) {
                            if (json == null) {
                                json = (JsonObject) WebUtils.readJsonBody(request);
                            }
                            JsonConverter.fillModel((Class<Model>) t, modelValue, json);
                        }
                        else {
                            throw ErrorType.POST_METHOD_REQUIRED.newException();
                        }
                    }
                    args[i] = modelValue;
                }
            }
            else if (t == BookHolder.class) {
                String id = pathCursor.next();
                // A missing segment gives a null argument.
                args[i] = id != null ? BookHolder.create(id) : null;
            }
        }
        try {
            // Exceptions from building the arguments, such as 404 or POST_METHOD_REQUIRED, were
            // thrown before this try and propagate as they are.
            Object o = method.invoke(controller, args);        
            if (o != null) {
                ResultWriter controllerWriter = controllerWriters.get(o.getClass());
                if (controllerWriter != null) {
                    controllerWriter.write(response, o);
                }
            }
        }
        catch (Throwable t) {
            // Any throwable is rethrown unchanged, including the InvocationTargetException that
            // wraps the method's own exception, so callers receive the wrapper rather than its
            // cause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Because of erasure the cast does nothing at runtime, so checked exceptions escape methods
     * that declare none. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
