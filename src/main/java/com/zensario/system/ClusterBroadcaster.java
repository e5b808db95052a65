/*
 * Forwards an event to every peer node listed in a comma-separated system property. The list is
 * parsed once, when the singleton is built, and does not change afterwards. All three broadcast
 * overloads return at once when no peers were configured. The first two build a parameter object
 * and hand off to the third, which calls send on each peer.
 */
package com.zensario.system;

import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Peer-node broadcasting
 **/
public class ClusterBroadcaster {
	// Logger
	private static final Logger logger = Logger.getLogger(ClusterBroadcaster.class.getName());
	
	// Singleton
	public static final ClusterBroadcaster INSTANCE = new ClusterBroadcaster();
	
	// Configuration
	public final boolean mainNode;
	public final boolean enabled;
	private final List<PeerNode> peers;
	
	// Constructor
	private ClusterBroadcaster() {
		peers = new ArrayList<>();
		String val;
		if (StringUtils.isNotBlank((val = System.getProperty("3rabbitz.peer_nodes")))) {
			// Blank entries are skipped and the rest trimmed, so "a, ,b" yields two peers.
			for (String t : val.split(",")) {
				if (StringUtils.isNotBlank(t)) {
					peers.add(new PeerNode(t.trim()));
				}
			}
		}
		this.enabled = !peers.isEmpty();
		this.mainNode = "true".equals(System.getProperty("3rabbitz.main_node"));
	}

	// Broadcasting
	/**
	 * Broadcast to all peer-nodes
	 */
	public final void broadcast(EventType event) {
		if (!this.enabled) {
			return;
		}
		broadcast(event, new JsonObject());
	}
	
	// Broadcasting
	/**
	 * Broadcast to all peer-nodes with parameters
	 */
	public final void broadcast(EventType event, Consumer<JsonObject> paramSetup) {
		if (!this.enabled) {
			return;
		}
		JsonObject param = new JsonObject();
		// The consumer runs only when broadcasting is enabled, so its setup work is skipped
		// otherwise.
		paramSetup.accept(param);
		broadcast(event, param);
	}

	// Broadcasting
	public final void broadcast(EventType event, JsonObject params) {
		if (!this.enabled) {
			return;
		}
		try {
			// send only starts one thread per peer, so this catch covers failures while starting
			// threads; failed requests are logged inside each thread.
			this.peers.forEach(peer -> {
				peer.send(event, params);
			});
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
