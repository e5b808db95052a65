/*
 * Indexes a model class's declared fields by which of the three mapping annotations they carry and
 * returns the ModelField list for one annotation. A field with more than one of these annotations
 * gets a separate ModelField in each list. Only fields declared directly on the class are scanned,
 * so inherited fields are not included.
 */
package com.zensario.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModelFieldIndex {

	/**
	 * Looked up by model class before a new index is built.
	 */
	private static final Map<Class<? extends Model>, ModelFieldIndex> cache = new HashMap<>();

	private final HashMap<Class<? extends Annotation>, List<ModelField>> fieldsByAnnotation = new HashMap<>();

	/**
	 * Seeds an empty list for each supported annotation so addField never finds a missing list.
	 * Asking for any other annotation returns null.
	 */
	private ModelFieldIndex() {
		super();
		fieldsByAnnotation.put(Association.class, new ArrayList<ModelField> ());
		fieldsByAnnotation.put(ModelColumn.class, new ArrayList<ModelField> ());
		fieldsByAnnotation.put(ModelRelation.class, new ArrayList<ModelField> ());
	}

	public static List<ModelField> fieldsWithAnnotation(Class<? extends Model> modelClass, Class<? extends Annotation> annotation) {
		ModelFieldIndex modelFieldIndex = cache.get(modelClass);

		if (modelFieldIndex == null) {
			modelFieldIndex = new ModelFieldIndex();

			// Each annotation is checked independently rather than with else-if, so one field can
			// appear in several lists.
			for (final Field field : modelClass.getDeclaredFields()) {
				if (field.isAnnotationPresent(Association.class)) {
					modelFieldIndex.addField(Association.class, new ModelField(field));
				} 
				if (field.isAnnotationPresent(ModelColumn.class)) {
					modelFieldIndex.addField(ModelColumn.class, new ModelField(field));
				} 
				
				if (field.isAnnotationPresent(ModelRelation.class)) {
					modelFieldIndex.addField(ModelRelation.class, new ModelField(field));
				} 
			}//end of creating
		}//end of checking cache

		return modelFieldIndex.fieldsByAnnotation.get(annotation);
	}

	private void addField(Class<? extends Annotation> annotation, ModelField field) {
		fieldsByAnnotation.get(annotation).add(field);
	}
}
