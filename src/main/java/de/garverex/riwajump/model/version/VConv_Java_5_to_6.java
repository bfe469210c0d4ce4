/*
 * Prepares a project document for a Java 1.5 VM by removing entries that the older runtime cannot
 * handle. needsConversion compares the running VM's java.version property with the project's
 * stored javaversion. convert searches every fontText element for descendants named "null" under
 * its attributes child. It then detaches each such element's parent, so the whole entry holding it
 * leaves the document. Unconverting is not supported, and unconvert does nothing.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

import org.jdom2.filter.ElementFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VConv_Java_5_to_6 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(final Document prjdoc) {
        String prj_javaversion = getJavaVersion(prjdoc);
        String vm_version = System.getProperty("java.version");
        // Only a VM whose version string starts with 1.5 can need this step. There, a project with
        // no javaversion or one written under a 1.6 VM qualifies; every other case returns false.
        if (vm_version.startsWith("1.5")) { // Java5-VMs
            if (prj_javaversion == null) {
                return true;
            }
            if (prj_javaversion.startsWith("1.6")) { // created with Java6-VM
                return true;
            }

        }

        return false;
    }

    @Override
    public int oldVersionNumber() {
        return 5;
    }

    @Override
    public int newVersionNumber() {
        return 6;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void convert(final Document prjdoc) {

        ElementFilter f_mt = new ElementFilter("fontText");
        ElementFilter f_t = new ElementFilter("null");
        Iterator<Element> mt = prjdoc.getRootElement().getDescendants(f_mt);

        // Matches are gathered first and detached afterwards, because detaching while the live
        // descendant iterator walks the tree would change the tree under that iterator.
        List<Element> nodes = new ArrayList<Element>();

        // collect the 'null' elements below 'attributes' of each 'fontText'
        while (mt.hasNext()) {
            Element e = mt.next();
            // Each fontText is expected to have an attributes child; the search for "null"
            // elements covers all of that child's descendants, not just its direct children.
            Iterator<Element> t = e.getChild("attributes").getDescendants(f_t);
            while (t.hasNext()) {
                nodes.add(t.next());
            }
        }

        // remove the parent of each collected element
        for (int i = 0; i < nodes.size(); ++i) {
            Content n = nodes.get(i);
            // The parent is detached rather than the matched element itself, so the enclosing
            // entry is dropped together with the "null" element.
            n.getParentElement().detach();
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final Document prjdoc) {
        
    }
}
