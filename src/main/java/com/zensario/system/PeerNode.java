/*
 * Targets one peer's cluster synchronize endpoint and, on each call, posts an event's JSON
 * parameters to it from a newly started thread, logging the request and reply.
 */
package com.zensario.system;

import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.util.logging.Level;
import java.util.logging.Logger;

class PeerNode {
	// Logger
	private static final Logger logger = Logger.getLogger(PeerNode.class.getName());

	// Members
	private final String url;

	PeerNode(String uri) {
		if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
			uri = "http://" + uri;
		}
		url = uri + "/r/cluster/synchronize/";
	}

	// Send
	final void send(EventType type, JsonObject params) {
		// Task
		TaskThread task = new TaskThread(() -> {
			// Any error from the request is logged inside the thread and never reaches the caller.
			try {
				// URL
				String uri = this.url + type;
				// Execute
				HttpRequest req = new HttpRequest(uri, HttpMethod.POST);
				req.setJsonBody(params);
				JsonValue res = req.toJson();
				// Debug
				if (logger.isLoggable(Level.INFO)) {
					logger.info(uri + "@" + params.render() + "@" + res.render());
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		});
		// Run in background without thread pool
		task.start();
	}
}
