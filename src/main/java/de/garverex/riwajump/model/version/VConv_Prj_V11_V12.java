package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

public class VConv_Prj_V11_V12 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(final l_2 prjdoc) {
        int prj_version = getProjectVersion(prjdoc);
        // True for any version below 12, including projects that read as 0.
        if (prj_version < 12) {
            return true;
        }

        return false;
    }

    @Override
    public int oldVersionNumber() {
        return 11;
    }

    @Override
    public int newVersionNumber() {
        return 12;
    }

    @Override
    public String oldVersionName() {
        return "";
    }

    private void convertElement(final m_2 e) {
        if (e.V().equals("wmsStyle")) {
            // The visible-layer list added by the 10 to 11 step is removed again here for every
            // 'wmsStyle'.
            e.t0("lstLayerVisible", e.W());
        }
        if (e.V().equals("basicStyle")
                || e.V().equals("defaultStyle")
                || e.V().equals("redlineBasicStyle")) {

            // create new Element 'bolUseUrl'
            m_2 bolUseUrl = new m_2("bolUseUrl", e.W());
            bolUseUrl.C0("false");
            e.o(bolUseUrl);
        } else {
            for (m_2 p_children : e.P()) {
                convertElement(p_children);
            }
        }
    }

    private void unconvertElement(final m_2 e) {
        if (e.V().equals("wmsStyle")) {
            // This removes 'lstLayerInvisible', an element name that convert never adds.
            e.r0("lstLayerInvisible");
        }

        if (e.V().equals("prjversion")) {
            // reset the project version
            e.C0("11");
        }

        if (e.V().equals("basicStyle")
                || e.V().equals("defaultStyle")
                || e.V().equals("redlineBasicStyle")) {
            // Style elements end the recursion; their children are not walked.
            e.t0("bolUseUrl", e.W());
            e.t0("strUrl", e.W());
        } else {
            for (m_2 p_children : e.P()) {
                unconvertElement(p_children);
            }
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final l_2 prjdoc) {
        m_2 root = prjdoc.n();
        unconvertElement(root);
    }

    @Override
    public void convert(final l_2 prjdoc) {
        m_2 root = prjdoc.n();
        convertElement(root);
    }
}
