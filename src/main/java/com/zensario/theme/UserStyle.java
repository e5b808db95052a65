/*
 * Style of type USER_STYLE whose name and tag name are both the string given to the constructor.
 */
package com.zensario.theme;

public final class UserStyle extends Style
{
	private final String value;

	public UserStyle(String value)
	{
		super(StyleType.USER_STYLE);
		this.value = value;
	}

	@Override
	public String getName()
	{
		return this.value;
	}

	@Override
	public String getTagName()
	{
		return this.value;
	}
}
