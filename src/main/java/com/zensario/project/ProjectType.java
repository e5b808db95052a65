/*
 * Kinds of project; Project uses them to tell plain projects from directories.
 */
package com.zensario.project;

public enum ProjectType {

	PROJECT,

	DIRECTORY,

	IMAGE_DIRECTORY,
	
	INLINE_IMAGE_DIRECTORY,
	
	LABEL_DIRECTORY,

	TEMPLATE_DIRECTORY,

	WEB_PAGE,

	AGENT_WORK;

}
