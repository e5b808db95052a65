/*
 * Plain field holder tying a model and accessor type to an access-control type and a grant flag.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.AccessorType;
import com.zensario.model.Model;

final class AccessRule {

	boolean hasAccess;
	AccessControlType accessControl;
	Model model;
	AccessorType accessor;

}
