package com.zensario.util;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reflective access to declared fields of models and beans (private ones too), looked up on the
 * class and its superclasses. Reached through {@code AppUtils.fieldAccessor}.
 */
public final class FieldAccessor {

    FieldAccessor() {
    }

    /**
     * The field for a column or field name ("R_USER_NAME" or "userName") declared on the class or a
     * superclass, or null when there is none.
     */
    public final Field getField(Class<?> cls, String name) {
        String fieldName = ColumnNamer.toCamelCase(name);
        // Object's own fields are never searched. The first class declaring the name wins, so a
        // subclass field hides a superclass field of that name.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * The value of the named field of the object as a column stores it, or null when it has no such
     * field: numbers, strings and timestamps as they are; dates as timestamps; time zones by id;
     * enums, locales, booleans, JSON and other values as their text.
     */
    public final Object getFieldValue(Object target, String fieldName) {
        // target must not be null, since its class is read first.
        Field field = getField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            Object value = field.get(target);
            // Only these numbers pass through; Double, BigDecimal and other Number types fall to
            // toString below.
            if (value == null || value instanceof String || value instanceof Integer || value instanceof Long
                    || value instanceof Timestamp) {
                return value;
            }
            // Timestamp extends Date, so it has to be tested first, or it would be copied here.
            if (value instanceof Date) {
                return new Timestamp(((Date) value).getTime());
            }
            if (value instanceof TimeZone) {
                return ((TimeZone) value).getID();
            }
            // name() is used rather than toString(), so an enum that overrides toString still
            // yields its constant name.
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets the field of the object, private or not; failures are rethrown unchecked. */
    public final void setField(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // IllegalArgumentException also covers a value whose type does not fit the field, e.g.
            // a String into an int field.
            throw new RuntimeException("field(" + field.getName() + ")_set_failed", e);
        }
    }
}
