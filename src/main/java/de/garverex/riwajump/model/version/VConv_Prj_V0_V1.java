/*
 * Upgrades a project from version 0 to 1 by giving each layerable a key element. convert visits
 * every layerables element in the document and works through its direct children. Each child
 * without a key gets one built from the text of its name child. Names that repeat within one run
 * are made distinct by prefixing underscores. The list of used keys lives in the converter
 * instance, and convert clears it first.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

import org.jdom2.filter.ElementFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VConv_Prj_V0_V1 extends AbstractVersionConverter {

    /**
     * Keys handed out during the current convert call. Clearing it at the start of convert keeps
     * uniqueness per document rather than across documents.
     */
    private List<String> lstAddedKeys = new ArrayList<String>();

    // adds an element with name 'key' to the given layerable;
    // a key that was already added gets a '_' prefix
    private void addKeyElem(Element elem_layerable, String key) {
        Element e_key = new Element("key");
        // the value of 'key' is already in the list of added keys
        if (lstAddedKeys.contains(key)) {
            addKeyElem(elem_layerable, "_" + key);
            return;
        }

        e_key.setText(key);
        elem_layerable.addContent(e_key);
        lstAddedKeys.add(key);
    }

    @Override
    public void convert(final Document prjdoc) {
        lstAddedKeys.clear();
        ElementFilter f_mt = new ElementFilter("layerables");
        Iterator<Element> mt = prjdoc.getRootElement().getDescendants(f_mt);
        while (mt.hasNext()) {
            Element e_layerables = mt.next();
            for (Element e_layerable : e_layerables.getChildren()) {
                // Layerables that already carry a key are left as they are.
                if (e_layerable.getChild("key") == null) {
                    addKeyElem(e_layerable, e_layerable.getChildText("name"));
                }
            }
        }
    }

    @Override
    public boolean needsConversion(final Document prjdoc) {
        // Documents without prjversion read as 0 and are therefore converted.
        return getProjectVersion(prjdoc) < 1;
    }

    @Override
    public int oldVersionNumber() {
        return 0;
    }

    @Override
    public int newVersionNumber() {
        return 1;
    }

    @Override
    public String oldVersionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final Document prjdoc) {
        
    }




}
