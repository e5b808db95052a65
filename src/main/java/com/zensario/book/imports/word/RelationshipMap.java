/*
 * Reads the relationship parts of an unpacked Word document and maps relationship ids to image
 * resources and hyperlink targets. Document and footnote relationships share one map per kind, and
 * footnote ids get a '_' prefix so the same id in both parts stays distinct. Images are registered
 * as unloaded ImageResource objects that point back to this map for baseDir. They are copied and
 * stored only when a lookup asks for them.
 */
package com.zensario.book.imports.word;

import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class RelationshipMap {

    /**
     * Shared logger, also used by ImageResource.
     */
    static final Logger logger = Logger.getLogger(RelationshipMap.class.getName());

    private final Map<String, ImageResource> imageRelations = new HashMap<>();
    private final Map<String, String> hyperlinkTargets = new HashMap<>();
    /**
     * Directory two levels above the relationship file, e.g. word/_rels/document.xml.rels gives
     * word; image targets resolve against it, and it stays null if neither file exists.
     */
    File baseDir;

    RelationshipMap(File documentRels, File footnoteRels) {
        if (documentRels.exists()) {
            baseDir = documentRels.getParentFile().getParentFile();
            readRelationships(documentRels, false);
        }
        if (footnoteRels.exists()) {
            if (baseDir == null) {
                // Taken from documentRels here too, so both relationship files are expected in the
                // same _rels folder.
                baseDir = documentRels.getParentFile().getParentFile();
            }
            readRelationships(footnoteRels, true);
        }
    }

    /**
     * Read or parse failures are rethrown unchecked and stop construction. Only Type values ending
     * in 'image' or 'hyperlink' are kept, and a later entry with the same scoped id replaces an
     * earlier one.
     */
    private void readRelationships(File rels, boolean isFootnote) {
        try (InputStream in = Files.newInputStream(rels.toPath())) {
            Document doc = AppUtils.pageHelper.parse(in);
            NodeList relList = doc.getElementsByTagName("Relationship");
            for (int i = 0; i < relList.getLength(); i++) {
                Element rel = (Element) relList.item(i);
                String type = rel.getAttribute("Type");
                if (type.endsWith("image")) {
                    registerImage(rel, isFootnote);
                } else if (type.endsWith("hyperlink")) {
                    registerHyperlink(rel, isFootnote);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void registerImage(Element rel, boolean isFootnote) {
        String id = scopeId(rel.getAttribute("Id"), isFootnote);
        // The first '/word/' is removed, turning '/word/media/a.png' into 'media/a.png', while a
        // relative target such as 'media/a.png' passes unchanged.
        imageRelations.put(id, new ImageResource(this, rel.getAttribute("Target").replaceFirst("/word/", "")));
    }

    private void registerHyperlink(Element rel, boolean isFootnote) {
        String id = scopeId(rel.getAttribute("Id"), isFootnote);
        hyperlinkTargets.put(id, rel.getAttribute("Target"));
    }

    /**
     * Triggers the lazy copy and insert of the image on first call; returns null for unknown ids
     * and for images that failed to load.
     */
    final String getImageId(String relId, boolean isFootnote) {
        relId = scopeId(relId, isFootnote);
        if (imageRelations.containsKey(relId)) {
            ImageResource res = imageRelations.get(relId);
            Model model = res.getUpload();
            if (model != null) {
                return model.getId();
            }
        }
        return null;
    }

    /**
     * Looks the id up as given, without adding the footnote prefix, and returns the resource only
     * if its upload succeeds, loading it if needed.
     */
    final ImageResource getImage(String relId) {
        if (imageRelations.containsKey(relId)) {
            ImageResource imageResource = imageRelations.get(relId);
            if (imageResource != null && imageResource.getUpload() != null) {
                return imageResource;
            }
        }
        return null;
    }

    final String getHyperlinkTarget(String id, boolean isFootnote) {
        return hyperlinkTargets.get(scopeId(id, isFootnote));
    }

    /**
     * For example 'rId5' from a footnote part becomes '_rId5'.
     */
    private static String scopeId(String id, boolean isFootnote) {
        if (isFootnote) {
            id = "_" + id;
        }
        return id;
    }

}
