package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

import j6.a_2;
import j6.b_2;

/**
 * Shared base for project-document converters, reading and writing the version values stored as
 * child elements of the document root.
 */
public abstract class AbstractVersionConverter implements VersionConverter {

    private static final a_2 LOG = b_2.i(de.garverex.riwajump.model.version.AbstractVersionConverter.class);

    public static final Integer readInt(l_2 doc, String elName) {
        return readInt(doc.n(), elName);
    }

    public static final String readString(l_2 doc,
            String elName) {
        return readString(doc.n(), elName);
    }

    public static final Integer readInt(m_2 e,
            String childElementName) {
        try {
            // Any failure here, including a missing or non-numeric element, is logged and yields
            // 0, so an unreadable project version counts as version 0.
            Integer pVersion = Integer.parseInt(e.N(childElementName));
            return pVersion;
        } catch (Exception ex) {
            LOG.j("unable to get prjversion");
            return 0;
        }
    }

    public static final String readString(
            m_2 e, String childElementName) {
        try {
            return e.N(childElementName);
        } catch (Exception ex) {
            // Failures are logged with the element names and the method returns null rather than
            // throwing.
            LOG.f(String.format("unable to get element '%s' from element '%s': %s", childElementName, e.V(), ex.getMessage()), ex);
            return null;
        }
    }

    public static String getJavaVersion(l_2 doc) {
        return readString(doc, "javaversion");
    }

    public static String getProgrammVersion(l_2 doc) {
        return readString(doc, "version");
    }

    public static int getProjectVersion(l_2 doc) {
        return readInt(doc, "prjversion");
    }

    public static void setProjectVersion(l_2 doc, int version) {
        // The value is written as text, so an int version 12 is stored as "12".
        doc.n().J("prjversion").C0("" + version);
    }

}
