/*
 * Holds the settings of an external data source, either a JDBC database or an API, as a model row
 * plus a JSON object of properties. It turns those settings into connections, sync handlers and
 * JSON views. Static finders load systems, filtered by access control for a user. A built-in
 * database system is built in memory under a fixed id instead of being read from storage. Property
 * lookups check top-level JSON keys before the jdbc_properties array, and getConnection, getUrl
 * and toJson all depend on that lookup.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Group;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ExternalSystem extends Model {

    private static final Logger LOGGER = Logger.getLogger(ExternalSystem.class.getName());

    public static final String RABBITZ_ID = "_3rabbitz_";
    public static final String SYSID = "es_id";
    public static final String SYS_ITEM_ID = "es_item_id";
    public static final String SYS_ELEMENT_ID = "es_element_id";
    public static final String SYS_SHA_1 = "es_sha_1";

	private static final long serialVersionUID = -7871870183412264675L;

    /**
     * Returns stored rows only; unlike listForUser, the built-in system is not added.
     */
    public static List<ExternalSystem> listAll() {
        List<ExternalSystem> entries = ModelQueries.findAll(ExternalSystem.class);
        sortByTypeAndName(entries);
        return entries;
    }

    /**
     * Keeps systems whose id is the SUBJECT of an ACCESS_CONTROL row of type ES_ACCESSOR whose
     * ACCESSOR is the user or one of the user's groups. The OR sub-group holds those accessor
     * alternatives, and the outer group combines them with the type.
     */
    public static List<ExternalSystem> listForUser(User user) {
        List<ExternalSystem> entries = ModelQueries.findAll(ExternalSystem.class, query -> {
            ConditionGroup group = new ConditionGroup();
            group.addCondition(ConditionClauseType.OR, subGroup -> {
                subGroup.addEqual("ACCESSOR", user.getId());
                for (Group g : user.getGroups()) {
                    subGroup.addEqual("ACCESSOR", g.getId());
                }
            });
            group.addCondition(subGroup -> subGroup.addEqual("TYPE", AccessControlType.ES_ACCESSOR));
            query.addInSubquery("ID", "SUBJECT", "ACCESS_CONTROL", group.toCondition());
        });
        sortByTypeAndName(entries);
        // Added after sorting, so the built-in system always comes first whatever its name, and
        // the user needs no grant to see it.
        entries.add(0, findBySysid(ExternalSystem.RABBITZ_ID));
        return entries;
    }

    // sorts DB systems first, then by name
    private static void sortByTypeAndName(List<ExternalSystem> entries) {
        // With only two types, differing types put DB first; e.g. API "Alpha" and DB "Zeta" order
        // as Zeta, Alpha. Same-type names use case-sensitive compareTo, so "Zeta" precedes
        // "alpha".
        entries.sort((one, two) -> {
            if (one.getType() == two.getType()) {
                return one.getName().compareTo(two.getName());
            }
            return one.getType() == ExternalSystemType.DB ? -1 : 1;
        });
    }

    public static ExternalSystem findBySysid(String sysid) {
        // The built-in system is never loaded: each call builds a fresh unsaved object with id and
        // sysid both set to the fixed id and type DB.
        if (ExternalSystem.RABBITZ_ID.equals(sysid)) {
            final ExternalSystem externalSystem = new ExternalSystem();
            externalSystem.setId(sysid);
            externalSystem.setSysid(sysid);
            externalSystem.setType(ExternalSystemType.DB);
            externalSystem.setName(I18n.translate("label.3rabbitz"));
            DatabaseType type = ConnectionPool.getDatabaseType();
            // Derby gets no jdbc_properties at all. Oracle gets a slash-escaped table-name pattern
            // and every other database a backslash-escaped one.
            if (type != DatabaseType.DERBY) {
                externalSystem.setJson(json-> {
                    json.putArray("jdbc_properties", properties -> {
                        properties.addObject(property -> {
                            property.putString("name", "jdbc_table_name_pattern");
                            property.putString("value", type == DatabaseType.ORACLE ? "R/_%" : "R\\_%");
                        });
                    });
                });
            }
            return externalSystem;
        }
        return ModelQueries.findById(ExternalSystem.class, sysid);
    }

    public static ExternalSystem findBySysidOrNull(String sysid) {
        if (ExternalSystem.RABBITZ_ID.equals(sysid)) {
            return findBySysid(sysid);
        }
        // Unlike findBySysid, stored systems are matched on the SYSID column. With several matches
        // the first returned row wins, and no match yields null.
        List<ExternalSystem> externalSystems = ModelQueries.findAll(ExternalSystem.class, query -> {
            query.addEqual("SYSID", sysid);
        });
        return externalSystems.isEmpty() ? null : externalSystems.get(0);
    }
    
	private String sysid;

	private ExternalSystemType type;

	private String name;

	private String description;

    /**
     * Starts as an empty object so property lookups work before setJson is ever called.
     */
    private JsonObject json = new JsonObject();

	public String getSysid() {
        return this.sysid;
    }

	public final void setSysid(String sysid) {
        this.sysid = sysid;
    }

	public ExternalSystemType getType() {
        return this.type;
    }

	public final void setType(ExternalSystemType type) {
        this.type = type;
    }

	public String getName() {
        return this.name;
    }

	public final void setName(String name) {
        this.name = name;
    }

	public final void setDescription(String description) {
		this.description = description;
	}

	// true if there are any jdbc_properties entries
	private boolean hasProperties() {
		// Also false when json is null or the array key is missing.
		if (json == null) {
			return false;
		}
		JsonArray jsonArray = json.getArray("jdbc_properties");
		return jsonArray != null && !jsonArray.getItems().isEmpty();
	}

	public JsonArray getProperties() {
		return json.getArray("jdbc_properties");
	}

    public String getUrl() {
    	// Database systems take their URL from jdbc_url, every other type from api_item_url, both
    	// through getProperty.
    	if (type == ExternalSystemType.DB) {
    		return getProperty("jdbc_url");
    	}
		return getProperty("api_item_url");
    }

    /**
     * Top-level keys win over jdbc_properties entries; e.g. with
     * {"jdbc_user":"a","jdbc_properties":[{"name":"jdbc_user","value":"b"}]} the result is "a". In
     * the array the first entry with a matching name wins, and a key found nowhere returns null.
     */
    public final String getProperty(String key) {
    	if (json == null) {
    		return null;
    	}
    	String value = json.getString(key);
    	if (value != null) {
    		return value;
    	}
    	if (hasProperties()) {
	    	for (JsonValue item : getProperties().getItems()) {
	    		final JsonObject entry = (JsonObject)item;
	    		if (key.equals(entry.getString("name"))) {
	    			return entry.getString("value");
	    		}
	    	}
    	}
    	return null;
    }

    @Override
    public void delete() {
        // Grants are revoked before the row is removed so none is left naming a deleted system.
        AccessControlHelper.revokeSystemAccess(AccessControlType.ES_ACCESSOR, this);
        super.delete();
    }

    /**
     * Replaces the whole JSON with the one the consumer fills, so earlier properties are dropped,
     * not merged.
     */
    public final void setJson(Consumer<JsonObject> consumer) {
		JsonObject json = new JsonObject();
		consumer.accept(json);
		this.json = json;
	}

	public boolean isUnique() {
    	// True only when no stored row has this sysid in R_SYSID.
    	if (ModelQueries.count(ExternalSystem.class, query -> query.addEqual("R_SYSID", getSysid())) == 0) {
    		return true;
    	}
    	return false;
    }

    public Connection getConnection() {
        try {
            // The built-in system borrows a pooled connection instead of opening one through
            // DriverManager.
            if (RABBITZ_ID.equals(getId())) {
                return ConnectionPool.acquireConnection();
            }
            Properties props = new Properties();
            String param = getProperty("jdbc_user");
            if (param != null) {
                props.put("user", param);
            }
            param = getProperty("jdbc_password");
            if (param != null) {
                props.put("password", param);
            }
            // Every jdbc_properties entry is also passed to the driver, after user and password,
            // so an entry named user or password replaces them.
            if (hasProperties()) {
                getProperties().getItems().forEach(property -> {
                    final JsonObject entry = (JsonObject) property;
                    props.put(entry.getString("name"), entry.getString("value"));
                });
            }
            return DriverManager.getConnection(getUrl(), props);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final ChapterElementSync createHandler(Locale locale) {
        switch (getType()) {
        case API:
            return new ApiExternalSystem(this, locale);
        case DB:
            return new JdbcExternalSystem(this, locale);
        default:
            return null;
        }
    }

    public final boolean canAccess(User user) {
        // the built-in system is accessible by default
        if (RABBITZ_ID.equals(getId()) && getType() == ExternalSystemType.DB) {
            return true;
        }
        // Every other system needs an ES_ACCESSOR grant for this user, checked through the
        // access-control helper.
        return AccessControlHelper.hasAccess(this, user, AccessControlType.ES_ACCESSOR);
    }

    public Map<String, String> getDatabaseProperties() {
        // LinkedHashMap keeps the labels in the order they are read below. Each read has its own
        // try, so one failing call only drops its own label. If the connection cannot be opened,
        // the map is returned empty.
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        try (Connection c = getConnection()) {
            DatabaseMetaData metaData = c.getMetaData();
            try {
                properties.put("Database Product Name", metaData.getDatabaseProductName());
            }
            catch (Throwable e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
            try {
                properties.put("Database Product Version", metaData.getDatabaseProductVersion());
            }
            catch (Throwable e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
            try {
                properties.put("Catalog", c.getCatalog());
            }
            catch (Throwable e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
            // Catching Throwable also covers drivers that fail on getSchema with an error rather
            // than an exception; the user name then stands in as the schema.
            try {
                properties.put("Schema", c.getSchema());
            }
            catch (Throwable e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
                // Fallback
                try {
                    properties.put("Schema", metaData.getUserName());
                }
                catch (Throwable ignored) {
                    LOGGER.log(Level.WARNING, ignored.getMessage(), ignored);
                }
            }
            // Table types are joined with commas, e.g. TABLE and VIEW give "TABLE,VIEW"; the
            // result set is closed by try-with-resources.
            try (ResultSet rs = metaData.getTableTypes()) {
                List<String> tableTypes = new ArrayList<String>();
                while (rs.next()) {
                    tableTypes.add(rs.getString("TABLE_TYPE"));
                }
                properties.put("Table Types", String.join(",", tableTypes));
            }
            catch (Throwable e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
            try {
                properties.put("Search String Escape", metaData.getSearchStringEscape());
            }
            catch (Throwable e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        catch (Throwable ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        return properties;
    }

    public StyleType getTableNameType() {
        // Only database systems have a table-name style; other types return null.
        if (type != ExternalSystemType.DB) {
            return null;
        }
        String value = getProperty("jdbc_table_name_type");
        // A blank or missing setting defaults to HEADING1, and the exact string "none" turns the
        // style off. Any other value is upper-cased and looked up, e.g. "heading2" gives HEADING2.
        if (StringUtils.isBlank(value)) {
            return StyleType.HEADING1;
        }
        if (value.equals("none")) {
            return null;
        }
        try {
            StyleType type = StyleType.valueOf(value.toUpperCase());
            // Only these seven styles are accepted. Another StyleType, or a name that is no
            // StyleType at all (valueOf throws and is logged), falls back to HEADING1.
            if (type == StyleType.HEADING1 ||
                    type == StyleType.HEADING2 ||
                    type == StyleType.HEADING3 ||
                    type == StyleType.HEADING4 ||
                    type == StyleType.HEADING5 ||
                    type == StyleType.HEADLINE ||
                    type == StyleType.NORMAL) {
                return type;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return StyleType.HEADING1;
    }

	@Override
	public JsonObject toJson(JsonMode mode) {
		final JsonObject data = new JsonObject();
		data.putString("id", getId());
		data.putEnum("type", type);
		data.putString("sysid", sysid);
		data.putString("name", name);
        data.putString("url", getUrl());
		data.putString("description", description);
		data.putLong("createTime", getCreateTimeInMillis());
		data.putLong("updateTime", getUpdateTimeInMillis());
		if (type == ExternalSystemType.DB) {
	        for (String property : new String[]{"jdbc_url", "jdbc_user", "jdbc_password"}) {
	        	// The password is written only in FORM mode; every other mode omits it.
	        	if ("jdbc_password".equals(property) && mode != JsonMode.FORM) {
	        		continue;
	        	}
	        	data.putString(property, getProperty(property));
	        }
			if (hasProperties()) {
			    if (mode == JsonMode.FORM) {
			        // FORM flattens the properties into name=value lines, e.g. two entries become
			        // "a=1\nb=2". VIEW sends them as an array under jdbcProperties, and other
			        // modes leave them out.
			        StringBuilder buffer = new StringBuilder();
			        for (JsonValue item : getProperties().getItems()) {
		                if (buffer.length() > 0) {
		                    buffer.append("\n");
		                }
		                buffer.append(String.format("%s=%s", ((JsonObject)item).getString("name"), ((JsonObject)item).getString("value")));
			        }
	                data.putString("jdbc_properties", buffer.toString());
			    }
			    else if (mode == JsonMode.VIEW) {
                    data.putArray("jdbcProperties", array -> {
                        getProperties().getItems().forEach(item -> {
                            array.addObject(value -> {
                                value.putString("name", ((JsonObject)item).getString("name"));
                                value.putString("value", ((JsonObject)item).getString("value"));
                            });
                        });
                    });
			    }
			}
            // Opens a connection on every call for a DB system; dbProperties is added only when at
            // least one metadata value was read.
            Map<String, String> properties = getDatabaseProperties();
            if (!properties.isEmpty()) {
                data.putArray("dbProperties", array -> {
                    properties.forEach((name, value) -> {
                        array.addObject(entry -> {
                            entry.putString("name", name);
                            entry.putString("value", value);
                        });
                    });
                });
            }
		}
		else if (type == ExternalSystemType.API) {
	        // API systems expose their two URL settings, read through getProperty.
	        for (String property : new String[]{"api_item_url", "api_element_url"}) {
	        	data.putString(property, getProperty(property));
	        }
		}
		return data;
	}
}
