/*
 * Routes each request to a controller method after authentication and access checks. doFilter
 * first resolves a remember-me user or the request locale. For paths outside "/r/" it handles the
 * welcome page, Markdown files and the start page, applies rewrite redirects, and finds a
 * Publishing by its link, then swaps in a request wrapper whose servlet path names an internal
 * route. That final path selects a controller and method, which must pass cookie, license, login,
 * HTTP method, role and handler checks before running, inside a SqlTransaction when Transactional.
 * A RequestContext must already be open on the thread.
 */
package com.zensario.base;

import com.zensario.AppType;
import com.zensario.ErrorException;
import com.zensario.ErrorMode;
import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.AccessHandler;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ControllerInvoker;
import com.zensario.base.controller.ControllerRegistry;
import com.zensario.base.controller.SameSiteNoneCookie;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.license.License;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Cacheable;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DownloadPathRequest;
import com.zensario.book.domain.MarkdownViewRequestWrapper;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.domain.RouterRegistry;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.html.page.AppPage;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.html.page.LoginPage;
import com.zensario.model.AccessControlHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DispatchFilter extends RouteHandler {

    private static final Logger logger = Logger.getLogger(DispatchFilter.class.getName());
    /**
     * Used both as the wrapper target when forwarding and as the source of the redirect URL.
     */
    private final WelcomePage welcome;
    /**
     * One invoker is shared by every request this filter handles.
     */
    private final ControllerInvoker invoker = new ControllerInvoker();

    public DispatchFilter() {
        welcome = new WelcomePage();
    }

    @Override
    @SneakyThrows
    public final void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        // Comes only from the remember-me check below; null makes the start page, rewrite and
        // login checks treat the request as anonymous.
        User user;

        // REMEMBER-ME 인증 처리
        if ((user = RememberMeAuth.authenticate(request, response)) != null) {
            // setUser also replaces the context locale with the user's, so the request locale is
            // used only when no remember-me user is found.
            RequestContext.setUser(user); // Remember-Me 사용자 등록
        } else {
            RequestContext.setLocale(LocaleResolver.localeFromRequest(request));
        }

        // Each time request is replaced by a wrapper, servletPath is read again, so the controller
        // lookup below uses the rewritten path.
        String servletPath = request.getServletPath();
        BaseController controller;

        // -------------------------------------------------------------------------------------------------------
        // 0. 프론트 요청 처리
        // -------------------------------------------------------------------------------------------------------

        if (!servletPath.startsWith("/r/")) {
            // 0-1. 웰컴 페이지 지정 & 포워딩
            if (StringUtils.isNotBlank(Preference.WELCOME_PAGE.getString()) && servletPath.equals("/")) {
                // Reached only for exactly "/" with a non-blank WELCOME_PAGE; because this branch
                // comes first, such a request never gets the start page, and a forwarded one skips
                // rewrites and publishing lookup.
                if (Preference.ENABLE_WELCOME_PAGE_FORWARD.isTrue()) {
                    // Forwarding keeps the browser URL and only changes what getServletPath
                    // returns.
                    request = new ServletPathRequestWrapper(request, welcome);
                    servletPath = request.getServletPath();
                } else {
                    // Without forwarding the browser is sent to the welcome URL and this request
                    // ends.
                    response.sendRedirect(welcome.resolveUrl());
                    return;
                }
            }

            // 0-2. JSP 포워딩 금지 - 개발자용
            else if (servletPath.endsWith(".jsp")) {
                throw ErrorType.JSP_NOT_ALLOWED.newException();
            }

            // 0-3. 마크다운 문서 파일 포워딩
            else if (servletPath.endsWith(".md")) {
                // The wrapped request reports a new servlet path, which goes straight to the
                // controller lookup without rewrite or publishing checks.
                request = new MarkdownViewRequestWrapper(request);
                servletPath = request.getServletPath();
            }

            // 0-3. 시작 페이지 / 로그인 페이지
            else if ((servletPath.equals("/") || servletPath.equals("/!"))) {
                // Reached for "/!" always and for "/" only when no welcome page is set; a
                // signed-in user gets the app page, anyone else the login page.
                if (user != null) {
                    WebUtils.writePage(response, new AppPage().buildPage());
                    return;
                } else {
                    new LoginPage(request, response).handleRequest();
                    return;
                }
            }
            else {
                // 0-4. 라우트 체크
                // 리다이렉션 : 관리자 또는 작성자가 아닌 경우에는 라우팅을 체크한다.
                if (user == null || (!user.isAdmin() && !user.isWriter())) {
                    // Admins and writers skip rewrites so they reach the path they asked for; a
                    // null result means no rule matched and routing continues.
                    String redirect = RouterRegistry.INSTANCE.rewrite(servletPath);
                    if (redirect != null) {
                        try {
                            response.sendRedirect(redirect);
                            return;
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }

                // 0-5. 출판(Publishing) 존재 여부 체크하여 프론트 요청인지 확인
                String resolvePath = servletPath.replaceFirst("/", "")
                        .replace(".pdf", "")
                        .replace(".epub", "")
                        .replace(".zip", "")
                        .replace(".docx", "");
                // resolvePath drops the leading slash and every occurrence of the four export
                // extensions, so "/guide/intro.pdf" becomes "guide/intro", and a page and its
                // download resolve to the same link.
                Publishing publishing;
                if ((publishing = PublishingLookup.findByLink(resolvePath)) == null) {

                    // 상위 디렉터리 레벨로 탐색
                    while (true) {
                        // Walks up one segment at a time: "guide/ch1/sec2" tries "guide/ch1", then
                        // "guide"; once no slash is left, index is -1 and the search ends with the
                        // first segment in resolvePath.
                        int index = resolvePath.lastIndexOf("/");
                        if (index <= 0) {
                            // UUID 접근 허용 옵션이 켜져 있는 경우에만 처리
                            if (Preference.ENABLE_UUID_ACCESS.isTrue()) {
                                Book book;
                                // With UUID access on, the first segment is tried as a book ID and
                                // wrapped in a synthetic publishing that is not public, so the
                                // access checks below apply to it.
                                if ((book = BookUtils.findBookById(resolvePath)) != null) {
                                    publishing = new Publishing();
                                    publishing.setPublicAccessible(false);
                                    publishing.setType(PublishingType.ALWAYS_PRESENT);
                                    publishing.setBook(book);
                                    publishing.setLink(resolvePath);
                                    break;
                                }
                            }
                            // No match leaves publishing null, so the request falls through to the
                            // alias lookup.
                            publishing = null;
                            break;
                        }

                        resolvePath = resolvePath.substring(0, index);
                        if ((publishing = PublishingLookup.findByLink(resolvePath)) != null) {
                            break;
                        }
                    }
                }

                // A resolved publishing is stored in the request context once its checks pass, so
                // later code can read it from there.
                if (publishing != null) {
                    // 0-6. 로그인 없이 발행 차단
                    if (user == null && Preference.DISABLE_PUBLISHING.isTrue()) {
                        // With DISABLE_PUBLISHING every published path needs a signed-in user,
                        // before any type-specific check.
                        new LoginPage(request, response).handleRequest();
                        return;
                    }

                    // 0-7. 접근 권한 체크
                    final PublishingType type;
                    // Web pages get no book access check here; the WebPage is looked up by the
                    // publishing's book ID.
                    if ((type = publishing.getType()) == PublishingType.WEB_PAGE) {
                        WebPage page;
                        // Only WebPage entries of type PAGE are served through ApiRequest;
                        // anything else is sent to the web page loader path, which the invoker
                        // reads from the request as well.
                        if ((page = WebPage.findById(publishing.getBookId())) != null && page.getType() == WebPageType.PAGE) {
                            request = new ApiRequest(request, publishing);
                            servletPath = request.getServletPath();
                        } else {
                            // For book ID "abc" the loader path is "/r/web_page/load/abc", and the
                            // anonymous wrapper reports it as the servlet path.
                            final String loaderPath = new StringBuilder().append("/r/web_page/load/").append(publishing.getBookId()).toString();
                            request = new HttpServletRequestWrapper(request) {
                                @Override
                                public String getServletPath() {
                                    return loaderPath;
                                }
                            };
                            servletPath = loaderPath;
                        }
                    } else {
                        // Only these three types serve export files: a path ending in one of the
                        // four extensions becomes a download request, anything else a content
                        // request.
                        if (type == PublishingType.ALWAYS_PRESENT
                                || type == PublishingType.TIME_TAG
                                || type == PublishingType.LIBRARY) {
                            if (servletPath.endsWith(".pdf")
                                    || servletPath.endsWith(".epub")
                                    || servletPath.endsWith(".zip")
                                    || servletPath.endsWith(".docx")) {
                                // 파일 다운로드 PATH 권한 체크
                                if (!publishing.isPublicAccessible() && !checkPublishingAccess(publishing, request, response)) {
                                    // checkPublishingAccess has already written the login page or
                                    // a 401, so the request just ends.
                                    return;
                                }
                                // Reached only when the publishing is public or the user passed
                                // the access check.
                                request = new DownloadPathRequest(request, publishing);
                                servletPath = request.getServletPath();
                            } else {
                                // 본문 접근 권한 체크
                                if ((type == PublishingType.ALWAYS_PRESENT
                                        || type == PublishingType.TIME_TAG
                                        || type == PublishingType.VIDEO)) {
                                    // Of the three types, LIBRARY content is served without this
                                    // check.
                                    if (!publishing.isPublicAccessible() && !checkPublishingAccess(publishing, request, response)) {
                                        return;
                                    }
                                }
                                request = new ApiRequest(request, publishing);
                                servletPath = request.getServletPath();
                            }
                        } else {
                            // 본문 접근 권한 체크
                            if ((type == PublishingType.ALWAYS_PRESENT
                                    || type == PublishingType.TIME_TAG
                                    || type == PublishingType.VIDEO)) {
                                // Among the remaining types only VIDEO is checked, since
                                // ALWAYS_PRESENT and TIME_TAG never reach this branch; export
                                // extensions here are not turned into downloads.
                                if (!publishing.isPublicAccessible() && !checkPublishingAccess(publishing, request, response)) {
                                    return;
                                }
                            }
                            request = new ApiRequest(request, publishing);
                            servletPath = request.getServletPath();
                        }
                    }
                    // 출판 정보 캐시
                    RequestContext.cacheModel(publishing);
                } else {
                    // 0-5. 출판(Publishing) 존재 여부 체크하여 별칭(ALIAS)으로 viewer 요청이 있었는지 확인
                    String bookId;
                    // The alias lookup uses the full servlet path, slash included; for alias
                    // "/intro" of book "b1" the browser is sent to "/r/viewer/book/b1#intro".
                    if ((bookId = BookUtils.findBookIdByAlias(servletPath)) != null) {
                        String anchor = servletPath.replaceFirst("/", "");
                        String path = new StringBuilder()
                                .append("/r/viewer/book/")
                                .append(bookId)
                                .append("#")
                                .append(anchor)
                                .toString();
                        try {
                            response.sendRedirect(path);
                            return;
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
        }

        // -------------------------------------------------------------------------------------------------------
        // 0. 컨트롤러 요청 처리
        // -------------------------------------------------------------------------------------------------------

        // 1. 컨트롤러 존재 여부 체크
        if ((controller = ControllerRegistry.findController(servletPath)) == null) {
            // 1-1. 컨트롤러 없음
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(new StringBuilder().append("not_found: ").append(servletPath).append(", Client IP: ").append(Users.getClientIp(request)).toString());
            }

            // An unknown path gets 404 before any controller is initialised; the debug log above
            // also records the client IP.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            // init gives the controller this request and response before its method is found and
            // invoked.
            controller.init(request, response);

            Method method;
            // 1-2. @ApiController method 처리
            // 컨트롤러 메소드 조회 (클래스 단위 ApiController 생성 및 호출)
            if (controller.getClass().isAnnotationPresent(ApiController.class)) {
                // ApiController classes always run their load method, whatever the path.
                method = ControllerRegistry.findMethod(controller.getClass(), "load");
            } else {
                // 1-3. 컨트롤러 method 처리
                Class<?> ctrlClazz = controller.getClass();
                // Uses the same local servletPath that was used to find the controller.
                String methodName = ControllerRegistry.toMethodName(servletPath);

                // 메소드 조회
                method = ControllerRegistry.findMethod(ctrlClazz, methodName);
            }

            // path is used only in the log lines below.
            String path = request.getServletPath();
            // 1-4. 메소드 실행을 위한 작업
            if (method != null) {
                // SameSite=none 사용 여부 체크
                if (method.isAnnotationPresent(SameSiteNoneCookie.class)) {
                    // Adds Secure and SameSite=None to the first Set-Cookie header value and sets
                    // it back, which replaces any other Set-Cookie headers; "sid=1; HttpOnly"
                    // becomes "sid=1; HttpOnly; Secure; SameSite=None", and with no cookie the
                    // header holds only the two attributes.
                    String cookie = response.getHeader("Set-Cookie");
                    if (StringUtils.isBlank(cookie)) {
                        cookie = "SameSite=None; Secure";
                        response.setHeader("Set-Cookie", cookie);
                    } else {
                        if (!cookie.contains("Secure")) {
                            cookie += "; Secure";
                        }
                        cookie += "; SameSite=None";
                        response.setHeader("Set-Cookie", cookie);
                    }
                }

                // 라이센스 체크
                if (method.isAnnotationPresent(MethodDescription.class)) {
                    // The description names the app whose license gates this method; an app with
                    // no registered license is not checked.
                    MethodDescription desc = method.getAnnotation(MethodDescription.class);
                    String appName;
                    License license;
                    if ((license = AppRegistry.getAppLicense((appName = desc.description()))) != null) {
                        // 라이센스 사용 만료 체크
                        if (license.isTrialExpired()) {
                            // An expired trial ends the request with a license error page instead
                            // of an exception.
                            WebUtils.writeLicenseErrorPage(response, new LicenseErrorPage(ErrorType.TRIAL_PERIOD_END));
                            logger.info(new StringBuilder().append("trial_check_fail : ").append(path).toString());
                            return;
                        }

                        LicenseChecker licenseChecker;
                        // The upper-cased app name must match an AppType constant, otherwise
                        // valueOf throws IllegalArgumentException.
                        if (!(licenseChecker = new LicenseChecker()).hasSeatsAvailableOrEqual(AppType.valueOf(StringUtils.upperCase(appName)))) {
                            // An app with no free seats ends the same way, with its own error
                            // type.
                            WebUtils.writeLicenseErrorPage(response, new LicenseErrorPage(ErrorType.EXCEED_USER_LIMIT));
                            logger.info(new StringBuilder().append("trial_check_fail : ").append(path).toString());
                            return;
                        }
                    }
                }

                // 1-4-5. @AccessControl method 처리 (사용자 필요)
                // 컨트롤러가 입력한 사용자를 필요로 하는 경우 / @AccessControl 예외처리
                final AccessControl2 login;
                // An anonymous request continues only when the method has AccessControl2 with
                // allowAnonymous true.
                if (user == null) {
                    if ((login = method.getAnnotation(AccessControl2.class)) == null || !login.allowAnonymous()) {
                        throw ErrorType.LOGIN_REQUIRED.newException();
                    }
                }

                // 1-4-6. @AccessControl method 처리 (POST 요청 여부 체크 및 접근 권한 체크)
                if (method.isAnnotationPresent(AccessControl2.class)) {
                    AccessControl2 anno = method.getAnnotation(AccessControl2.class);
                    HttpMethod httpMethod;
                    // ANY skips the method check; only POST and GET are enforced here.
                    if ((httpMethod = anno.method()) != HttpMethod.ANY) {
                        if (httpMethod == HttpMethod.POST && !WebUtils.isPost(request)) {
                            throw ErrorType.POST_METHOD_REQUIRED.newException();
                        }
                        if (httpMethod == HttpMethod.GET && !WebUtils.isGet(request)) {
                            throw ErrorType.GET_METHOD_REQUIRED.newException();
                        }
                    }

                    // Reads the user from the request context, which holds the remember-me user
                    // registered at the start.
                    final User userInContext = RequestContext.getUser();
                    if (!(anno = method.getAnnotation(AccessControl2.class)).allowAnonymous() && userInContext == null) {
                        new LoginPage(request, response).handleRequest();
                        logger.info(new StringBuilder().append("access_fail : ").append(path).toString());
                        return;
                    } else {
                        // Access needs both parts: an empty roles list grants the role part even
                        // to anonymous users, a non-empty list needs a signed-in user holding one
                        // of the roles, and the handler is asked only after the role part passes.
                        boolean access = false, roleGranted = false, handlerGranted = false;
                        // 1) 롤 체크
                        if (anno.roles().length == 0) {
                            roleGranted = true;
                        } else {
                            if (userInContext != null) {
                                for (Role role : anno.roles()) {
                                    if (Role.hasRole(userInContext.getRole(), role)) {
                                        roleGranted = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // 2) 핸들러 체크
                        if (roleGranted) {
                            // 컨트롤러에서 호출 가능한 사용자 체크 함수
                            if (newController(anno.handler()).check(request, anno.accessTypes())) {
                                handlerGranted = true;
                            }
                        }

                        access = roleGranted && handlerGranted;
                        if (!access) {
                            // A refused anonymous user gets the login page, a signed-in one a 401.
                            if (userInContext == null) {
                                // 미인증 사용자이면 로그인 페이지로 아니면 오류 에러 응답
                                new LoginPage(request, response).handleRequest();
                            } else {
                                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            }
                            logger.info(new StringBuilder().append("access_fail : ").append(path).toString());
                            return;
                        }
                    }
                }

                // 1-4-7. 트레이스 ID 설정 @Cacheable
                if (method.isAnnotationPresent(Cacheable.class)) {
                    // The trace ID is the Cacheable timeout as text, so a timeout of 60 gives
                    // "60".
                    RequestContext.setTraceId(String.valueOf(method.getAnnotation(Cacheable.class).timeout()));
                }

                // 1-4-8. 트렌젝션
                if (method.isAnnotationPresent(Transactional.class)) {
                    // requireNonNull throws NullPointerException when no context is open on this
                    // thread.
                    SqlTransaction transaction = Objects.requireNonNull(RequestContext.getTransaction());
                    try {
                        transaction.begin();
                        this.invoker.invoke(controller, method, request, response);
                        transaction.commit();
                    } catch (Throwable t) {
                        // 최종원인이 ErrorException 이고 ErrorMode.SUPPORT_TX 인 경우 정상 처리 완료로 커밋한다.
                        Throwable root = ExceptionUtils.getRootCause(t);
                        // The error is rethrown after either commit or rollback, and end runs in
                        // every case.
                        if (root instanceof ErrorException && ((ErrorException) root).mode == ErrorMode.SUPPORT_TX) {
                            transaction.commit();
                        } else {
                            transaction.rollback();
                        }
                        throw t;
                    } finally {
                        transaction.end();
                    }
                } else {
                    // Without Transactional the method runs with no begin, commit or rollback.
                    this.invoker.invoke(controller, method, request, response);
                }
            } else {
                // A controller without a method for this path also gets 404.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * 도서 또는 문서의 공개 상태를 체크하고 접근 권한이 있는지 확인한다.
     *
     * @param publishing 출판 객체
     * @param request    요청 객체
     * @param response   응답 객체
     * @return 사용자의 접근 성공/실패
     */
    @SneakyThrows
    private static boolean checkPublishingAccess(Publishing publishing, HttpServletRequest request, HttpServletResponse response) {
        Book book;
        // Looks up the book by the publishing's book ID and asks whether the context user is its
        // owner, collaborator or reviewer. On refusal this method writes the response itself,
        // either the login page or a 401, so callers must end the request when it returns false.
        if (!AccessControlHelper.hasAccess(book = BookUtils.findBookById(publishing.getBookId()),
                RequestContext.getUser(),
                AccessControlType.BOOK_OWNER,
                AccessControlType.BOOK_COLLABORATOR,
                AccessControlType.BOOK_REVIEWER)) {
            if (RequestContext.getUser() == null) { // 접근 권한이 없는 경우 (현재 계정에서)
                new LoginPage(request, response).handleRequest();
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return false;
        }
        return true;
    }

    private static AccessHandler newController(Class<? extends AccessHandler> controller) {
        try {
            // A new handler is made on each call, so the class needs an accessible no-argument
            // constructor; any failure is wrapped in RuntimeException.
            return controller.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
