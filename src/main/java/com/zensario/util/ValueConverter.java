package com.zensario.util;

import com.zensario.base.SchemaRegistry;
import com.zensario.base.tool.sql.schema.Column;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.base.tool.sql.schema.TableDefinition;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts values read from JDBC or from request maps into the type of the field (or the schema
 * column) that receives them.
 */
public final class ValueConverter {

    private ValueConverter() {
    }

    /**
     * The raw value as the given type. Null (and a blank text for non-text types) gives null, or
     * 0/false for primitives. Numbers, booleans ("true"), enums (by name), Locale ("en_US"),
     * TimeZone (id), Timestamp (from a date, epoch millis or "yyyy-mm-dd hh:mm:ss"), MfDate,
     * JsonObject and JsonArray (from their text) are converted; other values are returned as they are.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convert(Class<?> type, Object raw) {
        // The CLOB is read first, so the blank check and the text conversions below see its text.
        if (raw instanceof Clob) {
            raw = clobText((Clob) raw);
        }
        // A blank text stays as it is for String. For every other type it counts as no value.
        if (raw == null || (!(type == String.class) && raw instanceof String && StringUtils.isBlank((String) raw))) {
            return defaultOf(type);
        }
        // A value already of the type, or of its wrapper, is returned unparsed, so an Integer for
        // int passes straight through.
        if (ClassUtils.primitiveToWrapper(type).isInstance(raw)) {
            return raw;
        }
        String text = raw.toString().trim();

        // String gets the untrimmed value; the trimmed text is only used for parsing.
        if (type == String.class) return raw.toString();
        // Numbers are narrowed as Java casts do, so a long outside the int range wraps. Text is
        // parsed strictly, so "1.5" for int throws NumberFormatException.
        if (type == int.class || type == Integer.class) return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(text);
        if (type == long.class || type == Long.class) return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(text);
        if (type == short.class || type == Short.class) return raw instanceof Number ? ((Number) raw).shortValue() : Short.valueOf(text);
        if (type == float.class || type == Float.class) return raw instanceof Number ? ((Number) raw).floatValue() : Float.valueOf(text);
        if (type == double.class || type == Double.class) return raw instanceof Number ? ((Number) raw).doubleValue() : Double.valueOf(text);
        if (type == boolean.class || type == Boolean.class) {
            if (raw instanceof Number) return ((Number) raw).intValue() != 0;
            // Any other text, such as "yes", is false.
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        // The name must match exactly; an unknown name throws IllegalArgumentException.
        if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>) type, text);
        if (type == Locale.class) return LocaleUtils.toLocale(text);
        // An unknown id gives GMT rather than failing.
        if (type == TimeZone.class) return TimeZone.getTimeZone(text);
        // A Date target also gets a Timestamp, which is a Date.
        if (type == Timestamp.class || type == Date.class) {
            Timestamp timestamp;
            if (raw instanceof Date) timestamp = new Timestamp(((Date) raw).getTime());
            else if (raw instanceof Number) timestamp = new Timestamp(((Number) raw).longValue());
            else if (StringUtils.isNumeric(text)) timestamp = new Timestamp(Long.parseLong(text));
            else timestamp = Timestamp.valueOf(text);
            return timestamp;
        }
        if (type == MfDate.class) return raw instanceof Date ? new MfDate(((Date) raw).getTime()) : new MfDate(text);
        if (type == JsonObject.class) return new JsonParser(text).parseObject();
        if (type == JsonArray.class) return new JsonParser(text).parseArray();
        // The value is returned unconverted and may not be an instance of the type.
        return raw;
    }

    /**
     * The raw value as the type of the schema column: CLOB text as String, INTEGER as Integer,
     * BIGINT as Long, TIMESTAMP as Timestamp; any other column (or one not in the schema) keeps the
     * value, with a CLOB read as text.
     */
    public static Object convert(String tableName, String columnName, Object raw) {
        if (raw instanceof Clob) {
            raw = clobText((Clob) raw);
        }
        if (raw == null) {
            return null;
        }
        // A missing schema, table or column leaves the value unconverted.
        DatabaseSchema schema = SchemaRegistry.getInstance().getSchema();
        TableDefinition table = schema == null ? null : schema.getTable(tableName);
        Column column = table == null ? null : table.getColumn(columnName);
        if (column == null) {
            return raw;
        }
        switch (column.getType()) {
            case Column.CLOB:
                return raw.toString();
            case Column.INTEGER:
                return convert(Integer.class, raw);
            case Column.BIGINT:
                return convert(Long.class, raw);
            case Column.TIMESTAMP:
                return convert(Timestamp.class, raw);
            default:
                return raw;
        }
    }

    private static String clobText(Clob clob) {
        // The reader is closed by the try block; a read failure is rethrown unchecked.
        try (Reader reader = clob.getCharacterStream()) {
            return IOUtils.toString(reader);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object defaultOf(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        // Goes through the numeric branches, for example 0L for long and 0.0 for double. This
        // cannot recurse again, because 0 is neither null nor blank.
        return convert(type, 0);
    }
}
