/*
 * Moves project documents between versions 11 and 12 with recursive walks from the root.
 * convertElement removes every lstLayerVisible child from a wmsStyle. It appends bolUseUrl set to
 * false to each basicStyle, defaultStyle or redlineBasicStyle and stops descending there.
 * unconvertElement removes the first lstLayerInvisible from a wmsStyle and resets prjversion to
 * 11. It also removes bolUseUrl and strUrl from the styles.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V11_V12 extends AbstractVersionConverter {

    @Override
    public boolean needsConversion(final Document prjdoc) {
        int prj_version = getProjectVersion(prjdoc);
        // Any version below 12 qualifies, so a document at version 10 or without prjversion, which
        // reads as 0, matches as well.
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

    private void convertElement(final Element e) {
        if (e.getName().equals("wmsStyle")) {
            // Removes every lstLayerVisible child, including the copy that the 10-to-11 step adds.
            e.removeChildren("lstLayerVisible", e.getNamespace());
        }
        if (e.getName().equals("basicStyle")
                || e.getName().equals("defaultStyle")
                || e.getName().equals("redlineBasicStyle")) {

            // create new Element 'bolUseUrl'
            Element bolUseUrl = new Element("bolUseUrl", e.getNamespace());
            bolUseUrl.setText("false");
            // Only bolUseUrl is added; no strUrl is created, although unconvertElement removes one
            // if present.
            e.addContent(bolUseUrl);
        } else {
            for (Element p_children : e.getChildren()) {
                convertElement(p_children);
            }
        }
    }

    private void unconvertElement(final Element e) {
        if (e.getName().equals("wmsStyle")) {
            // removeChild drops only the first direct lstLayerInvisible child.
            e.removeChild("lstLayerInvisible");
        }

        if (e.getName().equals("prjversion")) {
            // reset the project version
            e.setText("11");
        }

        if (e.getName().equals("basicStyle")
                || e.getName().equals("defaultStyle")
                || e.getName().equals("redlineBasicStyle")) {
            e.removeChildren("bolUseUrl", e.getNamespace());
            e.removeChildren("strUrl", e.getNamespace());
        } else {
            for (Element p_children : e.getChildren()) {
                unconvertElement(p_children);
            }
        }
    }

    @Override
    public boolean supportsUnconvert() {
        return false;
    }

    @Override
    public void unconvert(final Document prjdoc) {
        Element root = prjdoc.getRootElement();
        unconvertElement(root);
    }

    @Override
    public void convert(final Document prjdoc) {
        Element root = prjdoc.getRootElement();
        convertElement(root);
    }
}
