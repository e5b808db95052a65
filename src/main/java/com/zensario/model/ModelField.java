/*
 * Wraps a reflected field and reads its Association, ModelColumn or ModelRelation annotation to
 * give the target model class, column name, cascade type or join table name. Names are built from
 * AppUtils.columnNamer table names. Methods that need an annotation the field lacks throw a
 * RuntimeException, except getColumnName, which returns null.
 */
package com.zensario.model;

import com.zensario.util.AppUtils;

import java.lang.reflect.Field;

public final class ModelField {

	private final Field field;

	public ModelField(Field field) {
		super();
		this.field = field;
	}

	public final Field getField() {
		return field;
	}

	@SuppressWarnings("unchecked")
	public final <M extends Model> Class<M> getTargetModel() {
		if (hasCascade()) {
			return (Class<M>) field.getAnnotation(Association.class).target();

		} else if (hasModelColumn()) {
			return (Class<M>) field.getAnnotation(ModelColumn.class).targetModel();

		} else if (hasRelation()) {
			return (Class<M>) field.getAnnotation(ModelRelation.class).targetModel();

		} else {
			throw new RuntimeException(field.getName() + " does not support this type annotation.");
		}
	}

	/**
	 * An Association key of DEFAULT becomes the declaring class's table name plus _ID. If the
	 * field also has ModelColumn, that result is replaced: a DEFAULT column name becomes the
	 * target model's table name plus _ID, and that target is taken from the Association if both
	 * annotations are present. With neither annotation, the result is null.
	 */
	public final String getColumnName() {
		String result = null;

		if (hasCascade()) {
			String key = field.getAnnotation(Association.class).key();

			if (key.equals("DEFAULT")) {
				key = AppUtils.columnNamer.getTableName(field.getDeclaringClass()) + "_ID";
			}

			result = key;
		}

		// a model column annotation takes precedence over the association key
		if (hasModelColumn()) {
			String columnName = field.getAnnotation(ModelColumn.class).columnName();

			if (columnName.equals("DEFAULT")) {
				columnName = AppUtils.columnNamer.getTableName(getTargetModel()) + "_ID";
			}

			result = columnName;
		}

		return result;
	}

	private boolean hasModelColumn() {
		return field.isAnnotationPresent(ModelColumn.class);
	}

	private boolean hasCascade() {
		return field.isAnnotationPresent(Association.class);
	}

	private boolean hasRelation() {
		return field.isAnnotationPresent(ModelRelation.class);
	}

	public final CascadeType getCascade() {
		if (hasCascade()) {
			return field.getAnnotation(Association.class).cascade();

		} else {
			throw new RuntimeException(field.getName() + " does not support this type annotation.");
		}
	}

	/**
	 * With declaringFirst, the declaring table comes first; otherwise the target table does. For
	 * example, if the table names are BOOK and CHAPTER, the join table is BOOK_CHAPTER or
	 * CHAPTER_BOOK.
	 */
	public final String getJoinTableName() {
		if (hasRelation()) {
			final String tableName;

			if (field.getAnnotation(ModelRelation.class).declaringFirst()) {
				tableName = AppUtils.columnNamer.getTableName(field.getDeclaringClass()) + "_" + AppUtils.columnNamer.getTableName(getTargetModel());
			} else {
				tableName = AppUtils.columnNamer.getTableName(getTargetModel()) + "_" + AppUtils.columnNamer.getTableName(field.getDeclaringClass());
			}

			return tableName;

		} else {
			throw new RuntimeException(field.getName() + " does not support this type annotation.");
		}
	}
}
