package com.zensario.base.controller;

import com.zensario.base.tool.text.TextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps the first path segment after "/r" to a controller class, and a method segment to a public
 * controller method. The key of a controller is its class @ParamName name if present, else "/" +
 * the snake_case simple name without "Controller" (WebPageEditorController gives
 * "/web_page_editor").
 */
public final class ControllerRegistry {

    private static final Logger logger = Logger.getLogger(ControllerRegistry.class.getName());

    /**
     * Lookups come from request threads while scanning may still register, hence the concurrent
     * maps.
     */
    private static final Map<String, Class<? extends BaseController>> controllers = new ConcurrentHashMap<>();

    private static final Map<String, Method> methods = new ConcurrentHashMap<>();

    private ControllerRegistry() {
    }

    /**
     * Registers a scanned class; abstract classes and classes that are no BaseController are
     * skipped.
     */
    @SuppressWarnings("unchecked")
    public static void registerController(Class<?> c) {
        if (Modifier.isAbstract(c.getModifiers()) || c.isInterface() || !BaseController.class.isAssignableFrom(c)) {
            return;
        }
        register((Class<? extends BaseController>) c);
    }

    public static void register(Class<? extends BaseController> c) {
        String key = toKey(c);
        // Under a shared key the later class wins. Registering the same class again is silent.
        Class<? extends BaseController> old = controllers.put(key, c);
        if (old != null && old != c) {
            logger.warning("controller " + key + " of " + old.getName() + " replaced by " + c.getName());
        }
    }

    public static void reset() {
        controllers.clear();
        // Cached methods are keyed by class name, so they are cleared together with the
        // controllers they belong to.
        methods.clear();
    }

    /**
     * A new controller instance for the path, or null. "/r/x/..." looks up "/x"; other paths are
     * known static requests (favicon, logo, robots.txt and the like).
     */
    public static BaseController findController(String servletPath) {
        if (servletPath == null) {
            return null;
        }
        Class<? extends BaseController> c;
        if (servletPath.startsWith("/r/")) {
            // "/r/book/get_chapter/1" gives segment "book" and key "/book". "/r/book" has no slash
            // left, so the whole rest is the segment.
            String rest = servletPath.substring(3);
            int slash = rest.indexOf('/');
            String segment = slash < 0 ? rest : rest.substring(0, slash);
            c = controllers.get("/" + segment);
        }
        else if (KnownStaticRequestController.isKnownPath(servletPath)) {
            c = controllers.get(toKey(KnownStaticRequestController.class));
        }
        else {
            c = null;
        }
        if (c == null) {
            return null;
        }
        try {
            // Each request gets a fresh instance, so every controller needs an accessible
            // no-argument constructor. A failure is rethrown unchecked.
            return c.getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The public method of that name, inherited ones included; methods of BaseController and
     * Object are refused. Null when none.
     */
    public static Method findMethod(Class<?> c, String name) {
        if (name == null) {
            return null;
        }
        // Only one method per class and name is cached. The first match from getMethods wins, so
        // overloads of one name are not told apart.
        String key = c.getName() + '#' + name;
        Method m = methods.get(key);
        if (m == null) {
            for (Method candidate : c.getMethods()) {
                if (candidate.getName().equals(name)
                        && !isBaseMethod(candidate)
                        && !Modifier.isStatic(candidate.getModifiers())) {
                    m = candidate;
                    break;
                }
            }
            // Misses are not cached, so an unknown name is searched again on each call.
            if (m == null) {
                return null;
            }
            methods.put(key, m);
        }
        return m;
    }

    /**
     * Segment 1 after the controller in camelCase ("/r/book/get_chapter/1" gives "getChapter"),
     * or "load" when absent.
     */
    public static String toMethodName(String servletPath) {
        // "/r/book/get_chapter/1" splits into "", "book", "get_chapter" and "1"; index 2 is the
        // method.
        String[] segments = servletPath.replace("/r/", "/").split("/");
        if (segments.length < 3 || segments[2].isEmpty()) {
            return "load";
        }
        String s = segments[2];
        StringBuilder sb = new StringBuilder(s.length());
        boolean upper = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '_') {
                // An underscore upper-cases the next character only after something has been
                // appended. "_get_x" gives "getX", "a__b" gives "aB", and a trailing underscore is
                // dropped.
                upper = sb.length() > 0;
            }
            else {
                sb.append(upper ? Character.toUpperCase(ch) : ch);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * A public method of BaseController or Object (init, toString...), also when overridden.
     */
    private static boolean isBaseMethod(Method candidate) {
        // Only overrides of a base method are kept out; a controller's own method that shares a
        // base method's name with other parameters (LinkController.init(Book)) stays reachable.
        for (Method m : BaseController.class.getMethods()) {
            // Both name and parameter types must match for a method to count as an override of a
            // base method.
            if (m.getName().equals(candidate.getName()) && Arrays.equals(m.getParameterTypes(), candidate.getParameterTypes())) {
                return true;
            }
        }
        return false;
    }

    private static String toKey(Class<?> c) {
        ParamName name = c.getAnnotation(ParamName.class);
        if (name != null) {
            return name.name();
        }
        return "/" + TextUtils.toSnakeCase(StringUtils.removeEnd(c.getSimpleName(), "Controller"));
    }

}
