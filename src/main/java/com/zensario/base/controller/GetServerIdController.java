/*
 * Anonymous endpoint that returns the application key from the registry as a string.
 */
package com.zensario.base.controller;

import com.zensario.base.domain.AppRegistry;

@SimpleElement
public class GetServerIdController extends BaseController {

	@AccessControl2(allowAnonymous = true)
	public String load() {
		return AppRegistry.getAppKey();
	}

}
