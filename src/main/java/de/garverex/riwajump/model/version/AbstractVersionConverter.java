/*
 * Static helpers shared by the project converters for reading and writing values held in direct
 * children of a JDOM document's root element. Both readers look the child up by name and return
 * its text, parsed or raw. readInt falls back to 0 and readString to null, so a missing element
 * never aborts a converter. setProjectVersion creates the prjversion element when it is missing,
 * so it can stamp documents that never had one.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVersionConverter implements VersionConverter {

    private static final Logger LOG = LoggerFactory.getLogger(de.garverex.riwajump.model.version.AbstractVersionConverter.class);

    public static final Integer readInt(Document doc, String elName) {
        return readInt(doc.getRootElement(), elName);
    }

    public static final String readString(Document doc,
            String elName) {
        return readString(doc.getRootElement(), elName);
    }

    /**
     * A missing child gives null text, which Integer.parseInt rejects, so a missing or non-numeric
     * value such as "abc" ends here as 0 after a warning.
     */
    public static final Integer readInt(Element e,
            String childElementName) {
        try {
            Integer pVersion = Integer.parseInt(e.getChildText(childElementName));
            return pVersion;
        } catch (Exception ex) {
            LOG.warn("unable to get prjversion");
            return 0;
        }
    }

    /**
     * getChildText yields null when no child of that name exists, so callers get null both for a
     * missing element and for a failure.
     */
    public static final String readString(
            Element e, String childElementName) {
        try {
            return e.getChildText(childElementName);
        } catch (Exception ex) {
            LOG.error(String.format("unable to get element '%s' from element '%s': %s", childElementName, e.getName(), ex.getMessage()), ex);
            return null;
        }
    }

    public static String getJavaVersion(Document doc) {
        return readString(doc, "javaversion");
    }

    public static String getProgrammVersion(Document doc) {
        return readString(doc, "version");
    }

    /**
     * A project without a parsable prjversion reads as version 0, so every "version below N" check
     * treats it as the oldest format.
     */
    public static int getProjectVersion(Document doc) {
        return readInt(doc, "prjversion");
    }

    /**
     * Reuses the existing element when present, so repeated calls keep a single prjversion and
     * only replace its text. A missing one is appended as the root's last child.
     */
    public static void setProjectVersion(Document doc, int version) {
        Element prjVersion = doc.getRootElement().getChild("prjversion");
        if (prjVersion == null) {
            prjVersion = new Element("prjversion");
            doc.getRootElement().addContent(prjVersion);
        }
        prjVersion.setText("" + version);
    }

}
