/*
 * Upgrades a project document from version 2 to 3 in place by removing the children symOriAtt,
 * symHeightAtt, symWidthAtt, symDXAtt and symDYAtt from each fmd element reached in a walk from
 * the root.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Project document version converter from 2 to 3.
 */
public class VConv_Prj_V2_V3 extends AbstractVersionConverter {

    /**
     * Convert old element to version 3.
     *
     * @param element
     *            element to convert
     */
    private void convertElement(Element element) {
	// The walk does not descend below an fmd element, so an fmd nested inside another keeps its
	// children; removeChild drops only the first child of each name.
	if (element.getName().equals("fmd")) {
	    element.removeChild("symOriAtt");
	    element.removeChild("symHeightAtt");
	    element.removeChild("symWidthAtt");
	    element.removeChild("symDXAtt");
	    element.removeChild("symDYAtt");
	} else {
	    // recursive call for all children
	    for (Element child : element.getChildren()) {
		this.convertElement(child);
	    }
	}
    }

    @Override
    public void convert(Document doc) {
	this.convertElement(doc.getRootElement());
    }

    @Override
    public boolean needsConversion(Document doc) {
	int version = AbstractVersionConverter.getProjectVersion(doc);
	return (version < 3);
    }

    @Override
    public int newVersionNumber() {
	return 3;
    }

    @Override
    public String oldVersionName() {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int oldVersionNumber() {
	return 2;
    }

    @Override
    public boolean supportsUnconvert() {
	return false;
    }

    @Override
    public void unconvert(Document doc) {
    }
}
