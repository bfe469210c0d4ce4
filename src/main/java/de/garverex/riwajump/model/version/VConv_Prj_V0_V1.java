package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

import c6.e_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VConv_Prj_V0_V1 extends AbstractVersionConverter {

    private List<String> lstAddedKeys = new ArrayList<String>();

    // adds an element with name 'key' to the given layerable;
    // a key that was already added gets a '_' prefix
    private void addKeyElem(m_2 elem_layerable, String key) {
        // Keys must be unique within this converter instance; a repeated name such as "roads"
        // becomes "_roads", and a third "roads" becomes "__roads".
        m_2 e_key = new m_2("key");
        // the value of 'key' is already in the list of added keys
        if (lstAddedKeys.contains(key)) {
            addKeyElem(elem_layerable, "_" + key);
            return;
        }

        e_key.C0(key);
        elem_layerable.o(e_key);
        lstAddedKeys.add(key);
    }

    @Override
    public void convert(final l_2 prjdoc) {
        e_2 f_mt = new e_2("layerables");
        Iterator<m_2> mt = prjdoc.n().U(f_mt);
        while (mt.hasNext()) {
            m_2 e_layerables = mt.next();
            for (m_2 e_layerable : e_layerables.P()) {
                // Layerables that already have a key keep it, and their key is not recorded in the
                // list of added keys.
                if (e_layerable.J("key") == null) {
                    addKeyElem(e_layerable, e_layerable.N("name"));
                }
            }
        }
    }

    @Override
    public boolean needsConversion(final l_2 prjdoc) {
        // A missing or unreadable version reads as 0, so such projects are always converted.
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
    public void unconvert(final l_2 prjdoc) {
        
    }




}
