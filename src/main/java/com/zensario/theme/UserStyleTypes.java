/*
 * Keeps the stored user style types in three static lists, sorted into character, table and block
 * styles. The lists are filled at class load only under a Tomcat deployment; otherwise they stay
 * empty until load or reload runs. load builds complete new lists before swapping the references,
 * so a caller holding an old list keeps a consistent snapshot.
 */
package com.zensario.theme;

import com.zensario.base.tool.event.EventType;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class UserStyleTypes
{
	private static List<UserStyleType> blockUserStyles;
	private static List<UserStyleType> tableUserStyles;
	private static List<UserStyleType> characterUserStyles;

	static
	{
		blockUserStyles = new ArrayList<UserStyleType>();
		tableUserStyles = new ArrayList<UserStyleType>();
		characterUserStyles = new ArrayList<UserStyleType>();
		if (AppUtils.isTomcatDeployment())
		{
			load(false);
		}
	}

	public static boolean isUserStyleName(String styleName)
	{
		// User style names are recognised only by the "r_" prefix.
		return styleName != null && styleName.startsWith("r_");
	}

	public static List<UserStyleType> getBlockUserStyles()
	{
		return blockUserStyles;
	}

	public static List<UserStyleType> getTableUserStyles()
	{
		return tableUserStyles;
	}

	public static List<UserStyleType> getCharacterUserStyles()
	{
		return characterUserStyles;
	}

	/**
	 * Maps a name's suffix to a style type, for example "r_note_div" to ADMONITION. A name
	 * matching none of the suffixes, such as "r_mark", falls back to CHARACTER.
	 */
	public static StyleType typeOf(String styleName)
	{
		if (styleName.endsWith("_p"))
		{
			return StyleType.NORMAL;
		}
		else if (styleName.endsWith("_pre"))
		{
			return StyleType.CODE;
		}
		else if (styleName.endsWith("_div"))
		{
			return StyleType.ADMONITION;
		}
		else if (styleName.endsWith("_dl"))
		{
			return StyleType.DEFINITION_LIST;
		}
		else if (styleName.endsWith("_table"))
		{
			return StyleType.TABLE;
		}
		return StyleType.CHARACTER;
	}

	/**
	 * Reloads without broadcasting, unlike load(true).
	 */
	public static void reload()
	{
		load(false);
	}

	public static void load(boolean fireEvent)
	{
		List<UserStyleType> blockStyles = new ArrayList<>();
		List<UserStyleType> characterStyles = new ArrayList<>();
		List<UserStyleType> tableStyles = new ArrayList<>();
		for (UserStyleType styleType : ModelQueries.findAll(UserStyleType.class))
		{
			// Any type other than CHARACTER or TABLE is treated as a block style.
			if (styleType.getType() == StyleType.CHARACTER)
			{
				characterStyles.add(styleType);
			}
			else if (styleType.getType() == StyleType.TABLE)
			{
				tableStyles.add(styleType);
			}
			else
			{
				blockStyles.add(styleType);
			}
		}
		blockUserStyles = blockStyles;
		tableUserStyles = tableStyles;
		characterUserStyles = characterStyles;
		if (fireEvent)
		{
			// With fireEvent set, other cluster nodes are told that the user style types changed.
			ClusterBroadcaster.INSTANCE.broadcast(EventType.USER_STYLE_TYPE_CHANGE);
		}
	}
}
