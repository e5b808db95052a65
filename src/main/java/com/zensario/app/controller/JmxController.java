/*
 * Lets administrators browse JMX MBeans and live thread stacks as JSON trees. list names the beans
 * of either the platform or the tomcat server, mbean turns one bean's attributes into name nodes
 * with optional children, and thread dumps every live thread's stack. The helpers flatten
 * composite and tabular open-MBean values into child name nodes.
 */
package com.zensario.app.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.monitor.MBeans;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.Collection;
import java.util.Map;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularDataSupport;

public class JmxController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		return new ViewResult("Jmx");
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray list(boolean platform) throws InstanceNotFoundException {
		JsonArray array = new JsonArray();
		MBeanServer server = MBeans.getServer(platform ? "platform" : "tomcat");
		for (ObjectName objectName : MBeans.sortedNames(server)) {
			// Names are split by the Catalina prefix: platform mode skips them and the other mode
			// keeps only them, so each bean shows in at most one list.
			if (platform && objectName.toString().startsWith("Catalina")) {
				continue;
			}
			if (!platform && !objectName.toString().startsWith("Catalina")) {
				continue;
			}
			JsonObject bean = new JsonObject();
			bean.putString("name", objectName.toString());
			bean.putString("class", server.getObjectInstance(objectName).getClassName());
			array.addValue(bean);
		}
		return array;
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray mbean(JsonObject json) throws InstanceNotFoundException, IntrospectionException,
			MalformedObjectNameException, ReflectionException {
		JsonArray array = new JsonArray();
		// The body names the server and the bean's ObjectName; a malformed name throws
		// MalformedObjectNameException and an unknown bean InstanceNotFoundException.
		MBeanServer server = MBeans.getServer(json.getString("server"));
		ObjectName objectName = new ObjectName(json.getString("name"));
		MBeanInfo info = server.getMBeanInfo(objectName);
		MBeanAttributeInfo[] keys = info.getAttributes();
		// All attribute names are fetched in one getAttributes call; attributes that can't be read
		// are left out of the returned list, so the result may be shorter than the names array.
		String[] names = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			names[i] = keys[i].getName();
		}
		Collection<Attribute> attributes = server.getAttributes(objectName, names).asList();
		for (Attribute attr : attributes) {
			JsonObject item = new JsonObject();
			item.putString("name", attr.getName());
			Object value = attr.getValue();
			// String arrays, composite data (single or array) and tabular data become child nodes;
			// any other non-null value is appended to the name, e.g. "Uptime = 1234", and a null
			// value leaves just the attribute name.
			if (value instanceof String[]) {
				item.putArray("children", c -> {
					for (String s : (String[]) value) {
						c.addObject(c2 -> c2.putString("name", s));
					}
				});
			} else if (value instanceof CompositeData[]) {
				item.putArray("children", c -> {
					for (CompositeData cd : (CompositeData[]) value) {
						addCompositeChildren(c, cd);
					}
				});
			} else if (value instanceof CompositeData) {
				item.putArray("children", c -> {
					addCompositeChildren(c, (CompositeData) value);
				});
			} else if (value instanceof TabularDataSupport) {
				addTabularChildren(item, (TabularDataSupport) value);
			}else if (value != null) {
				item.putString("name", attr.getName() + " = " + value);
			}
			array.addValue(item);
		}
		return array;
	}

	private static void addTabularChildren(JsonObject item, TabularDataSupport tabularData) {
		item.putArray("children", c -> {
			// Only the row type's item names are listed, not the table's rows or values.
			for (String k : tabularData.getTabularType().getRowType().keySet()) {
				c.addObject(p -> p.putString("name", k));
			}
		});
	}

	private void addCompositeChildren(JsonArray c, CompositeData composite) {
		// Each composite item becomes "key = value", except nested tabular data, which gets its
		// column names as children.
		for (String k : composite.getCompositeType().keySet()) {
			Object o = composite.get(k);
			JsonObject p = new JsonObject();
			if (o instanceof TabularDataSupport) {
				p.putString("name", k);
				addTabularChildren(p, (TabularDataSupport) o);
			} else {
				p.putString("name", k + " = " + o);
			}
			c.addValue(p);
		}
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray thread() {
		JsonArray array = new JsonArray();
		// Threads come from one snapshot, in the map's key order; each stack frame is followed by
		// a carriage return in the trace string.
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		for (Thread thread : traces.keySet()) {
			array.addObject(o -> {
				o.putLong("id", thread.getId());
				o.putString("name", thread.getName());
				StringBuilder sb = new StringBuilder();
				for (StackTraceElement e : traces.get(thread)) {
					sb.append(e).append("\r");
				}
				o.putString("trace", sb.toString());
			});
		}
		return array;
	}

}
