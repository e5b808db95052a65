/*
 * Anonymous endpoint that returns a new random hex string from AppUtils.
 */
package com.zensario.base.controller;

import com.zensario.util.AppUtils;

@SimpleElement
public class UuidController extends BaseController {

	@AccessControl2(allowAnonymous = true)
	public String load() {
		return AppUtils.generateRandomHex();
	}

}
