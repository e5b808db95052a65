package com.zensario.base;

import com.zensario.ErrorException;
import com.zensario.ErrorType;
import com.zensario.MessageType;
import com.zensario.base.controller.RestoreController;
import com.zensario.base.domain.Preference;
import com.zensario.base.web.WebUtils;
import com.zensario.html.page.LoginPage;
import com.zensario.html.page.MessagePage;
import com.zensario.json.JsonObject;
import com.zensario.migration.MigrationManager;
import com.zensario.util.AppUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The servlet entry point, mapped to every path: opens a RequestContext around each request and
 * hands it to the current RouteHandler, InstallFilter until installed, DispatchFilter once the
 * modules are set up. Static files under /resource/ go to the container; error dispatches render
 * the error page.
 */
public final class FrontFilter implements Filter {

    private static final Logger logger = Logger.getLogger(FrontFilter.class.getName());

    /**
     * The one handler every request goes to; setDelegate and setCurrentFilter both replace it.
     */
    private static volatile RouteHandler delegate;

    public static void setDelegate(RouteHandler handler) {
        delegate = handler;
    }

    public static RouteHandler getCurrentFilter() {
        return delegate;
    }

    public static void setCurrentFilter(RouteHandler handler) {
        delegate = handler;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        Preference.loadFromFile();
        // isInstalled reads the users through the models, which need the base tables' schema.
        SchemaRegistry.getInstance().registerSchema(new BaseApplicationLoader());
        if (!Preference.isInstalled()) {
            logger.info("Not installed: install mode");
            setDelegate(new InstallFilter());
            return;
        }
        // Setup must run while the context starts, so that it can still add listeners.
        new AppContextInitializer().setup(config.getServletContext());
        setDelegate(new DispatchFilter());
        Preference.load();
        if (AppUtils.isMigrationPending()) {
            MigrationManager.startMigrationMode();
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getServletPath();

        // Static files skip the RequestContext, the IP filter and the delegate, so an IP filter
        // never blocks anything under /resource/.
        if (path.startsWith("/resource/")) {
            chain.doFilter(request, response);
            return;
        }

        // Paired with the close in finally, so the context is closed on every early return and
        // every rethrow.
        RequestContext.open();
        try {
            if (request.getDispatcherType() == DispatcherType.ERROR) {
                // Before install or during a restore there is no database for the error page: the
                // container's plain status answer stands.
                if (!(delegate instanceof InstallFilter) && !(delegate instanceof RestoreFilter)) {
                    renderError(request, response);
                }
                return;
            }
            if (!IpFilterProcessor.isAllowed(request)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The volatile field is read once, so the InstallFilter check and the call below use
            // the same handler even if another thread swaps the delegate meanwhile.
            RouteHandler handler = delegate;
            if (handler instanceof InstallFilter && path.startsWith("/r/restore")) {
                // Restore is offered only before install; nothing else routes it.
                restore(request, response, path);
                return;
            }
            handler.doFilter(request, response, chain);
        }
        catch (Throwable t) {
            // The ErrorException may sit anywhere in the cause chain, so a wrapped one still gets
            // its proper answer. Any other throwable is rethrown as its own type, and a checked
            // one that is neither IOException nor ServletException is wrapped in a
            // ServletException.
            ErrorException error = ExceptionUtils.throwableOfType(t, ErrorException.class);
            if (error == null) {
                if (t instanceof IOException) throw (IOException) t;
                if (t instanceof ServletException) throw (ServletException) t;
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new ServletException(t);
            }
            handleError(request, response, error);
        }
        finally {
            RequestContext.close();
        }
    }

    /**
     * "/r/restore/start" takes a POST with a JSON body and answers with JSON. Any other
     * "/r/restore..." path loads the restore page.
     */
    private static void restore(HttpServletRequest request, HttpServletResponse response, String path) {
        RestoreController controller = new RestoreController();
        controller.init(request, response);
        if (path.equals("/r/restore/start")) {
            if (!WebUtils.isPost(request)) {
                throw ErrorType.POST_METHOD_REQUIRED.newException();
            }
            WebUtils.writeJson(response, controller.start((JsonObject) WebUtils.readJsonBody(request)));
        }
        else {
            controller.load();
        }
    }

    /**
     * Answers an ErrorException: 404 and 401 as such, a missing login with the login page (or 401
     * for controller and ajax calls), anything else as 400 with {"error", "type"} JSON.
     */
    private static void handleError(HttpServletRequest request, HttpServletResponse response, ErrorException error)
            throws IOException {
        // Once the response is committed, its status and headers can no longer change, so the
        // error is only logged.
        if (response.isCommitted()) {
            logger.log(Level.WARNING, "error after the response was committed: " + request.getServletPath(), error);
            return;
        }
        // Paths under "/r/" and ajax calls count as API calls; they get a 401 instead of the login
        // page.
        boolean api = request.getServletPath().startsWith("/r/") || WebUtils.isAjax(request);
        ErrorType type = error.type;
        if (type == ErrorType.ERROR_404) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        else if (type == ErrorType.ERROR_401) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        else if (type == ErrorType.LOGIN_REQUIRED) {
            if (api) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            else {
                new LoginPage(request, response).handleRequest();
            }
        }
        else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, request.getServletPath(), error);
            }
            // Drops any partly written body but keeps the headers, so the JSON below is the whole
            // body.
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            JsonObject json = new JsonObject();
            // When the exception carries no message, the type's i18n text is used instead.
            json.putString("error", error.getMessage() != null ? error.getMessage() : type.i18n());
            json.putString("type", type.name());
            WebUtils.writeJson(response, json);
        }
    }

    /**
     * Renders the error page of an ERROR dispatch. The page reads the original path from the
     * forward attribute, which the container sets only for forwards, so it is filled from the
     * error request URI when absent.
     */
    private static void renderError(HttpServletRequest request, HttpServletResponse response) {
        if (request.getAttribute("javax.servlet.forward.servlet_path") == null) {
            String uri = (String) request.getAttribute("javax.servlet.error.request_uri");
            String contextPath = request.getContextPath();
            // With context "/app", the URI "/app/docs/1" becomes "/docs/1", the same form a
            // servlet path has.
            if (uri != null && contextPath != null && uri.startsWith(contextPath)) {
                uri = uri.substring(contextPath.length());
            }
            request.setAttribute("javax.servlet.forward.servlet_path", uri != null ? uri : "");
        }
        // If the container gave no status code, the response's current status is used.
        if (request.getAttribute("javax.servlet.error.status_code") == null) {
            request.setAttribute("javax.servlet.error.status_code", response.getStatus());
        }
        WebUtils.writeHtml(response, new MessagePage(MessageType.ERROR).renderError(request));
    }

    @Override
    public void destroy() {
    }

}
