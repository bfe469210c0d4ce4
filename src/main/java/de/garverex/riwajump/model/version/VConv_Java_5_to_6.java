package de.garverex.riwajump.model.version;

import b6.g_2;
import b6.l_2;
import b6.m_2;

import c6.e_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VConv_Java_5_to_6 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(final l_2 prjdoc) {
        String prj_javaversion = getJavaVersion(prjdoc);
        String vm_version = System.getProperty("java.version");
        // Conversion is only ever requested when running on a 1.5 VM; a project without a java
        // version element or one saved under 1.6 then qualifies.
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
    public void convert(final l_2 prjdoc) {

        e_2 f_mt = new e_2("fontText");
        e_2 f_t = new e_2("null");
        // The iterator is fully drained into a list before anything is removed, so the tree is not
        // changed while it is being walked.
        Iterator<m_2> mt = prjdoc.n().U(f_mt);

        List<m_2> nodes = new ArrayList<m_2>();

        // collect the 'null' elements below 'attributes' of each 'fontText'
        while (mt.hasNext()) {
            m_2 e = mt.next();
            Iterator<m_2> t = e.J("attributes").U(f_t);
            while (t.hasNext()) {
                nodes.add(t.next());
            }
        }

        // remove the parent of each collected element
        for (int i = 0; i < nodes.size(); ++i) {
            g_2 n = nodes.get(i);
            // This removes the parent of the collected element from the grandparent, so the whole
            // 'attributes' block goes, not just the 'null' element.
            n.f().f().D(n.f());
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final l_2 prjdoc) {
        
    }
}
