/*
 * Admin endpoint that dumps the connected database's JDBC metadata as one flat JSON object. It
 * reflects over the public methods of the driver's DatabaseMetaData class, calls each one that
 * takes no parameters, and stores the stringified result under the method's name. The connection
 * goes back to the pool in finally, whatever happens.
 */
package com.zensario.query.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.json.JsonObject;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DatasourceController extends BaseController {

	@AccessControl2(roles = { Role.ADMIN })
	public JsonObject options(String id) throws SQLException {
		JsonObject object = new JsonObject();
		Connection connection = null;
		try {
			connection = ConnectionPool.acquireConnection();
			DatabaseMetaData metaData = connection.getMetaData();
			Method[] methods = metaData.getClass().getMethods();
			for (Method method : methods) {
				int parameterCount = method.getParameterTypes().length;
				// Object's wait and notify methods also take no arguments, so they are excluded by
				// name; everything else without parameters is invoked, including inherited Object
				// methods.
				if (parameterCount == 0 && method.getReturnType() != Void.class && !method.getName().equals("wait") && !method.getName().startsWith("notify")) {
					Object value;
					try {
						value = method.invoke(metaData);
						// A call that throws, such as one for an unsupported feature, records
						// "N/A" instead of aborting the whole dump. Comma lists become readable,
						// e.g. "ABS,ACOS" turns into "ABS, ACOS", while non-string results are
						// only stringified.
						if (value instanceof String) {
							value = value.toString().replace(",", ", "); // insert space after commas
						}
					} catch (Exception e) {
						value = "N/A";
					}
					// A null result is stored as null; any other value, including numbers and
					// booleans, is stored through toString.
					object.putString(method.getName(), value != null ? value.toString() : null);
				}
			}
		} finally {
			ConnectionPool.releaseConnection(connection);
		}
		return object;
	}

}
