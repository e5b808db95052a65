package com.zensario.word.part;

import com.zensario.base.tool.text.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * One XML part of a Word package, written to its path under the package folder. A part either
 * returns a finished template, or is built as its root element with the namespaces it adds and
 * the content it writes.
 */
public abstract class XmlPart {

	private final String rootTag;
	private final String path;
	/**
	 * Alternating name and uri entries, appended to the root tag as openTag arguments.
	 */
	private final List<Object> namespaces = new ArrayList<>();

	protected XmlPart(String rootTag, String path) {
		this.rootTag = rootTag;
		this.path = path;
	}

	/** The whole part as text, or null to build it from the root tag and content. */
	protected String getTemplate() {
		return null;
	}

	/** Runs before the part is written. */
	protected void prepare() {
	}

	/** Adds the namespace declarations of the root element through addNamespace. */
	protected void writeNamespaces() {
	}

	protected final void addNamespace(String name, String uri) {
		namespaces.add(name);
		namespaces.add(uri);
	}

	protected abstract void writeContent(XmlWriter writer);

	public final void write(File packageDir) throws IOException {
		// prepare runs even when a template is returned.
		prepare();
		String text = getTemplate();
		if (text == null) {
			// Cleared so that writing the part twice does not repeat the declarations.
			namespaces.clear();
			writeNamespaces();
			XmlWriter writer = new XmlWriter();
			writer.appendText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
			List<Object> open = new ArrayList<>();
			open.add(rootTag);
			open.addAll(namespaces);
			writer.openTag(open.toArray());
			writeContent(writer);
			// The closing tag is written through openTag with a slash before the name.
			writer.openTag("/" + rootTag);
			text = writer.toString();
		}
		// The path is relative to the package folder. FileUtils creates missing parent folders.
		FileUtils.writeStringToFile(new File(packageDir, path), text, StandardCharsets.UTF_8);
	}
}
