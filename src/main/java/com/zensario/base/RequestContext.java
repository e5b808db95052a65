/*
 * Holds per-thread state for the current request: user, locale, trace ID, isolation level,
 * transaction, revision type, sequence, exporter, label resolver and one cached model per class.
 * open or runAs creates the context, and close, or runAs when it opened it, removes it. Getters
 * tolerate a missing context and return null, -1, 0 or the current time, but setUser, setLocale,
 * setTraceId, setIsolation, setRevisionType, cacheModel and putModel throw NullPointerException
 * without one, while setSequence, setExporter and removeModel do nothing.
 */
package com.zensario.base;

import com.zensario.base.callback.Lockable;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.sql.TransactionStatus;
import com.zensario.book.domain.render.ReferenceLabelResolver;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.model.LinkRevisionTask;
import com.zensario.model.Model;
import com.zensario.model.RevisionType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 현재 스레드의 사용자 및 데이터 컨텍스트 정보를 담는다.
 */
public final class RequestContext {

    public static void runInContext(Runnable runnable) {
        runAs(null, runnable);
    }

    /**
     * Checked exceptions are wrapped. A context opened by this call is removed afterwards; one that
     * was open before the call is kept.
     */
    public static void runAs(User user, Runnable runnable) {
        // Remembered so a nested call leaves the outer context in place; a user passed to a nested
        // call replaces the outer user and is not restored.
        boolean wasActive = isActive();
        try {
            open();
            if (user != null) {
                setUser(user);
            }
            runnable.run();
        } catch (Exception e) {
            // Any Exception, runtime ones included, comes out wrapped in a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (!wasActive) {
                current.remove();
            }
        }
    }

    private final static ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private final SqlTransaction transaction;
    /**
     * -1 is also what getIsolation returns when no context is open.
     */
    private int isolation = -1;
    private User user;
    private Locale locale;
    private String traceId;
    /**
     * Taken when the context is created, so it marks when open first ran on this thread.
     */
    private long startTime;
    private RevisionType revisionType;
    /**
     * Keyed by class, so each class holds at most one model.
     */
    private final Map<Class<? extends Model>, Model> entities;
    private long sequence;
    private HtmlResourceExporter exporter;

    private ReferenceLabelResolver domainCache;

    private RequestContext() {
        entities = new HashMap<>();
        transaction = new SqlTransaction();
        startTime = System.currentTimeMillis();
    }

    public static boolean isActive() {
        if (current.get() != null) {
            return true;
        }
        return false;
    }

    public static void open() {
        RequestContext context;
        if ((context = current.get()) == null) {
            context = new RequestContext();
            current.set(context);
        }
    }

    public static long getStartTime() {
        if (current.get() == null)
            return System.currentTimeMillis();
        // Without a context the current time is returned, so an elapsed time computed from it is
        // about 0.
        return current.get().startTime;
    }

    public static SqlTransaction getTransaction() {
        if (current.get() == null) {
            return null;
        }
        return current.get().transaction;
    }

    public static int getIsolation() {
        RequestContext context;
        if ((context = current.get()) == null) {
            return -1;
        }
        return context.isolation;
    }

    public static void setIsolation(int isolation) {
        current.get().isolation = isolation;
    }

    public static User getUser() {
        if (current.get() == null) {
            return null;
        }
        return current.get().user;
    }

    public static User requireUser() {
        return Objects.requireNonNull(getUser());
    }

    public static void setUser(User user) {
        // A null user is ignored and leaves any existing user in place; otherwise the locale
        // becomes the user's locale.
        if (user != null) {
            current.get().user = user;

            // 사용자 로케일 적용
            setLocale(user.getLocale());
        }
    }

    public static Locale getLocale() {
        if (current.get() == null) {
            return null;
        }
        return current.get().locale;
    }

    public static void setLocale(Locale locale) {
        current.get().locale = locale;
    }

    public static String getTraceId() {
        if (current.get() == null) {
            return null;
        }
        return current.get().traceId;
    }

    public static void setTraceId(String requestTrace) {
        current.get().traceId = requestTrace;
    }

    public static void close() {
        current.remove();
    }

    public static void setRevisionType(RevisionType revisionType) {
        current.get().revisionType = revisionType;
    }

    public static void setSequence(long sequence) {
        RequestContext context;
        if ((context = current.get()) != null) {
            context.sequence = sequence;
        }
    }

    public static long getSequence() {
        if (current.get() == null) {
            return 0l;
        }
        return current.get().sequence;
    }

    public static RevisionType resolveRevisionType(RevisionType type) {
        // A revision type set on the context overrides the one passed in; the argument is used
        // only when none is set or no context is open.
        RevisionType revisionType = current.get() == null ? null : current.get().revisionType;
        if (revisionType != null) {
            return revisionType;
        }
        return type;
    }

    public static HtmlResourceExporter getExporter() {
        RequestContext context;
        if ((context = current.get()) != null) {
            return context.exporter;
        }
        return null;
    }

    public static void setExporter(HtmlResourceExporter exporter) {
        RequestContext context;
        if ((context = current.get()) != null) {
            context.exporter = exporter;
        }
    }

    public static ReferenceLabelResolver getDomainCache() {
        // Inside a context one resolver is created lazily and reused; outside, each call gets a
        // fresh one, so nothing is shared.
        if (isActive()) {
            RequestContext context;
            if ((context = current.get()).domainCache == null) {
                context.domainCache = new ReferenceLabelResolver();
            }
            return context.domainCache;
        }
        return new ReferenceLabelResolver();
    }

    /**
     * 현재 트렌젝션에 같은 클래스의 엔티티가 존재하는지 여부를 체크한다.
     *
     * @param clazz 엔티티 클래스 타입
     * @return 정의 엔티티
     */
    public static Lockable findTransactional(Class<? extends Lockable> clazz) {
        List elements;
        SqlTransaction tx;
        // Searches only while the transaction is in TRANSACTION status, from the newest resource
        // backwards, matching the exact class, so subclasses are not found.
        if ((tx = RequestContext.getTransaction()) != null && tx.getStatus().equals(TransactionStatus.TRANSACTION)) {
            elements = tx.getResources();
            int i = elements.size();
            while (i-- > 0) {
                Lockable element = (Lockable) elements.get(i);
                if (element.getClass() == clazz) {
                    return element;
                }
            }
        }
        return null;
    }

    public static void addToTransaction(LinkRevisionTask task) {
        SqlTransaction tx;
        if ((tx = RequestContext.getTransaction()) != null && tx.getStatus().equals(TransactionStatus.TRANSACTION)) {
            // Outside an active transaction the task is dropped.
            tx.addResource(task.getKey(), task);
        }
    }

    /**
     * 엔티티 ID 없이 저장한다.
     *
     * @param model 엔티티
     * @param <M>   엔티티 타입
     */
    public static <M extends Model> void cacheModel(M model) {
        if (model == null) {
            return;
        }
        // Keyed by the model's runtime class, so getModel finds it only with that exact class.
        current.get().entities.put(model.getClass(), model);
    }

    /**
     * 컨텍스트에 엔티티를 등록한다.
     *
     * @param clazz 엔티티 클래스
     * @param entity 엔티티 객체
     * @param <M> 엔티티 타입
     */
    public static <M extends Model> void putModel(Class<M> clazz, M entity) {
        if (entity == null) {
            removeModel(clazz);
        }
        // For a null entity the key ends up mapped to null, so getModel returns null either way.
        current.get().entities.put(clazz, entity);
    }

    /**
     * 컨텍스트 캐시 엔티티를 클래스로 조회한다.
     *
     * @param clazz 엔티티 클래스
     * @param <M>   엔티티 타입
     * @return 엔티티
     */
    public static <M extends Model> M getModel(Class<M> clazz) {
        RequestContext context;
        if ((context = current.get()) == null) {
            return null;
        }
        return (M) context.entities.get(clazz);
    }

    /**
     * 컨텍스트 캐시 엔티티를 클래스로 조회한다. (없으면 예외)
     *
     * @param clazz 엔티티 클래스
     * @param <M>   엔티티 타입
     * @return 엔티티
     */
    public static <M extends Model> M requireModel(Class<M> clazz) {
        // Throws NullPointerException when no model of that class is cached or no context is open.
        return (M) Objects.requireNonNull(getModel(clazz));
    }

    /**
     * 컨텍스트 엔티티를 삭제한다.
     *
     * @param clazz 엔티티 클래스
     * @param <M>   엔티티 타입
     */
    public static <M extends Model> void removeModel(Class<M> clazz) {
        RequestContext context;
        if ((context = current.get()) != null) {
            context.entities.remove(clazz);
        }
    }
}
