package de.garverex.riwajump.model.version;

import b6.ProjectDocument;
import b6.ProjectElement;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Project document version converter from 1 to 2.
 */
public class VConv_Prj_V1_V2 extends AbstractVersionConverter {
    

    /**
     * Convert old element to version 2.
     *
     * @param element
     *            element to convert
     */
    private void convertElement(ProjectElement element) {
		// Matching styles are converted and not descended into; other elements are searched
		// recursively.
		if (element.getName().equals("basicStyle") || element.getName().equals("defaultStyle")) {
			// A missing "lineUnit" becomes an empty string, and then "0" as the new "lengthUnit".
			String oldValue = ObjectUtils.toString(element.getChildValue("lineUnit"));
			String newValue;
			if (oldValue.length() == 0) {
				newValue = "0";
			} else {
				newValue = oldValue;
			}
			element.removeChild("lineUnit");
			ProjectElement line1Child = new ProjectElement("lengthUnit"); 
			line1Child.setText(newValue);
			element.addChild(line1Child);

			// "oriUnit"
			ProjectElement oriChild = new ProjectElement("oriUnit"); 
			// "oriUnit" always starts at "0", because version 1 had no value for it.
			oriChild.setText("0");
			element.addChild(oriChild);
			
			element.removeChild("fillPattern");
			
			ProjectElement tooltipElem = element.getChild("tooltipStyle");
			if (tooltipElem != null) {
				// The tooltip and text style blocks are migrated the same way: the height unit
				// becomes "intUnitLength", the orientation is kept, and empty values default to
				// "0".
				oldValue = ObjectUtils.toString(tooltipElem.getChildValue("intUnitHeight"));
				if (oldValue.length() == 0) {
					newValue = "0";
				} else {
					newValue = oldValue;
				}
				String oldOrientValue = ObjectUtils.toString(tooltipElem.getChildValue("intUnitOrient"));
				String newOrientValue;
				if (oldOrientValue.length() == 0) {
					newOrientValue = "0";
				} else {
					newOrientValue = oldOrientValue;
				}
									
				/*
				 * use a intUnitLength child element for the value of intUnitHeight and remove intUnitHeight
				 */
				tooltipElem.removeChild("intUnitOrient");
				// "intUnitOrient" was removed and is added again below, so it ends up after
				// "intUnitLength".
				tooltipElem.removeChild("intUnitHeight");
				tooltipElem.removeChild("intUnitTrans");
				
				ProjectElement lengthUnitChild = new ProjectElement("intUnitLength"); 
				lengthUnitChild.setText(newValue);
				tooltipElem.addChild(lengthUnitChild);
				ProjectElement orientUnitChild = new ProjectElement("intUnitOrient"); 
				orientUnitChild.setText(newOrientValue);
				tooltipElem.addChild(orientUnitChild);
			}
			
			ProjectElement textStyleElem = element.getChild("textStyle");
			if (textStyleElem != null) {
				oldValue = ObjectUtils.toString(textStyleElem.getChildValue("intUnitHeight"));
				if (oldValue.length() == 0) {
					newValue = "0";
				} else {
					newValue = oldValue;
				}

				String oldOrientValue = ObjectUtils.toString(textStyleElem.getChildValue("intUnitOrient"));
				String newOrientValue;
				if (oldOrientValue.length() == 0) {
					newOrientValue = "0";
				} else {
					newOrientValue = oldOrientValue;
				}
									
				/*
				 * use a intUnitLength child element for the value of intUnitHeight and remove intUnitHeight
				 */
				textStyleElem.removeChild("intUnitOrient");
				textStyleElem.removeChild("intUnitHeight");
				textStyleElem.removeChild("intUnitTrans");
				
				ProjectElement lengthUnitChild = new ProjectElement("intUnitLength"); 
				lengthUnitChild.setText(newValue);
				textStyleElem.addChild(lengthUnitChild);
				ProjectElement orientUnitChild = new ProjectElement("intUnitOrient"); 
				orientUnitChild.setText(newOrientValue);
				textStyleElem.addChild(orientUnitChild);
			}
		} else {
			// recursive call for all children
			for (ProjectElement child : element.getChildren()) {
				this.convertElement(child);
			}
		}
	}

	@Override
	public void convert(ProjectDocument doc) {
		this.convertElement(doc.getRoot());
	}

	@Override
	public boolean needsConversion(ProjectDocument doc) {
		int version = AbstractVersionConverter.getProjectVersion(doc);
		return (version < 2);
	}

	@Override
	public int newVersionNumber() {
		return 2;
	}

	@Override
	public String oldVersionName() {
		// Unconvert is not supported, so no old version name is needed.
		throw new UnsupportedOperationException("Not supported yet."); //$NON-NLS-1$
	}

	@Override
	public int oldVersionNumber() {
		return 1;
	}

	@Override
	public boolean supportsUnconvert() {
		return false;
	}
	
	@Override
	public void unconvert(ProjectDocument doc) {
	}
}
