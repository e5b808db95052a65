/*
 * Sends a prompt to an AI provider over HTTP and records each call as an AILog. run is the entry
 * point: it prepares the log, picks a provider client through get, calls send, and saves the log
 * with status, elapsed time and response in a finally block. send drives the subclass hooks in a
 * fixed order: createConnector builds the request, getParameter supplies the JSON body, the
 * response is read and optionally logged with secrets masked, then format shapes the result.
 * Subclasses can build on getConnector for the common POST headers.
 */
package com.zensario.ai.prompt;

import com.zensario.ErrorType;
import com.zensario.ai.AiUtils;
import com.zensario.ai.domain.AILog;
import com.zensario.ai.domain.AIModel;
import com.zensario.ai.domain.AIProviderType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Status;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Subclasses supply the three abstract hooks; instances hold no state of their own, and get
 * creates a fresh one per call.
 */
public abstract class AiProviderClient {

    private static final Logger LOGGER = Logger.getLogger(AiProviderClient.class.getName());

    // Request headers whose values are masked when logged
    private static final Set<String> KEY_HEADERS;
    static {
        KEY_HEADERS = new HashSet<>();
        KEY_HEADERS.add("x-api-key");
        KEY_HEADERS.add("x-goog-api-key");
        KEY_HEADERS.add("Authorization");
    }

    /**
     * Maps the model's provider type to a new client instance; a type not listed here yields null,
     * which run turns into a NullPointerException through requireNonNull.
     */
    public static AiProviderClient get(final AIModel aiModel) {
        AIProviderType type;
        if ((type = aiModel.getProvider().getType()) == AIProviderType.CLAUDE) {
            return new Claude();
        } else if (type == AIProviderType.GEMINI) {
            return new Gemini();
        } else if (type == AIProviderType.GROK) {
            return new Grok();
        } else if (type == AIProviderType.OLLAMA) {
            return new Ollama();
        } else if (type == AIProviderType.OPEN_AI) {
            return new OpenAI();
        } else if (type == AIProviderType.OPEN_ROUTER) {
            return new Grok();
        }
        return null;
    }

    public static JsonObject run(final AIModel model, final Prompt prompt) {
        AILog log;
        log = prompt.buildLog();
        String sessionId;
        // When the prompt has no session id but points to a parent log, the session is taken from
        // that parent's R_SESSION_ID so follow-up calls share it; a missing parent leaves the
        // session blank and no attribute is set.
        if (StringUtils.isBlank(sessionId = prompt.getSessionId())
                && StringUtils.isNotBlank(prompt.getCorrelationId())) {
            AILog parent;
            if ((parent = ModelQueries.findById(AILog.class, prompt.getCorrelationId())) != null) {
                sessionId = parent.getStringAttribute("R_SESSION_ID");
            }
        }
        if (StringUtils.isNotBlank(prompt.getCorrelationId())) {
            log.setAttribute("R_PARENT_ID", prompt.getCorrelationId());
        }
        if (StringUtils.isNotBlank(sessionId)) {
            log.setAttribute("R_SESSION_ID", sessionId);
        }
        StopWatch stopWatch;
        (stopWatch = new StopWatch()).start();
        Status status = null;
        JsonObject jo = null;
        try {
            // jo stays null until send returns, which the finally block relies on when deciding
            // whether to attach logId.
            jo = Objects.requireNonNull(get(model)).send(model, prompt);
            return jo;
        } catch (final RuntimeException e) {
            status = Status.ERROR;
            // On failure the log gets a synthetic response holding the exception message, while
            // the exception itself still propagates to the caller.
            jo = new JsonObject();
            jo.putString("content", e.getMessage());
            throw e;
        } finally {
            stopWatch.stop();
            // Any failure while saving the log is only logged, so it never replaces the returned
            // result or the original exception.
            try {
                log.setStatus(status == null ? Status.OK : status);
                log.setElapsed((int) stopWatch.getTime(TimeUnit.MILLISECONDS));
                log.setResponse(jo);
                log.save();
                // logId is attached after save so callers can refer back to the log entry; on
                // error this object is dropped along with the rethrown exception.
                if (jo != null) {
                    jo.putString("logId", log.getId());
                }
            } catch (final Throwable e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    public JsonObject send(final AIModel model, final Prompt prompt) {
        final HttpRequest connector = createConnector(model);

        final JsonObject parameter = getParameter(model, prompt);
        connector.setJsonBody(parameter);

        // The body must already be set on the connector before the response is read here.
        final JsonObject response = connector.toJson();

        // Logging needs both the prompt's opt-in and INFO enabled on this logger; only then are
        // the header copies built.
        if (prompt.isLoggable() && LOGGER.isLoggable(Level.INFO)) {
            final JsonObject requestHeader = new JsonObject();
            connector.getHeaders().forEach((name, value) -> {
                if (KEY_HEADERS.contains(name)) {
                    requestHeader.putString(name, AiUtils.maskSecret(value));
                } else {
                    requestHeader.putString(name, value);
                }
            });
            final JsonObject responseHeader = new JsonObject();
            // Response headers with null or blank names are skipped; a single value is written as
            // a string, several as an array, and an empty list is dropped.
            connector.getHeaderFields().forEach((name, value) -> {
                if (StringUtils.isNotBlank(name)) {
                    if (value.size() == 1) {
                        responseHeader.putString(name, value.get(0));
                    } else if (value.size() > 1) {
                        responseHeader.putValue(name, JsonConverter.buildArray(array -> {
                            for (String v : value) {
                                array.addString(v);
                            }
                        }));
                    }
                }
            });
            LOGGER.info(new JsonObject(
                    "requestHeader", requestHeader,
                    "parameter", parameter,
                    "responseHeader", responseHeader,
                    "response", response
            ).render());
        }

        // A top-level error key in the provider response becomes an exception carrying the
        // rendered error, so format only sees responses without it.
        if (response.hasKey("error")) {
            throw ErrorType.ERROR.newExceptionWithMessage(response.getValue("error").render());
        }
        return format(model, response);
    }

    /**
     * Base POST request with the configured user agent and a UTF-8 JSON content type.
     */
    protected HttpRequest getConnector(final String url) {
        final HttpRequest connection = new HttpRequest(url, HttpMethod.POST);
        connection.addHeader("User-Agent", Preference.USER_AGENT.getString());
        connection.addHeader("Content-Type", "application/json; charset=UTF-8");
        return connection;
    }

    /**
     * Called once per send; the returned request then receives the JSON body from getParameter.
     */
    protected abstract HttpRequest createConnector(final AIModel model);

    protected abstract JsonObject getParameter(final AIModel model, final Prompt prompt);

    /**
     * Receives only responses without an error key; its result is what send and run return.
     */
    protected abstract JsonObject format(final AIModel model, final JsonObject json);
}
