/*
 * Only MAIN_GOAL and CATEGORY nodes expand children in Mandala VIEW JSON.
 */
package com.zensario.task.domain;

public enum MandalaType {

	GOAL,
	MAIN_GOAL,
	CATEGORY

}
