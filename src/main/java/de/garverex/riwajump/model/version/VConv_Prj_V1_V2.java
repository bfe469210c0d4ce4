/*
 * Upgrades a project document from version 1 to 2 in place, with no way back. On each path the
 * walk stops at the first basicStyle or defaultStyle element. There lineUnit becomes lengthUnit,
 * oriUnit is added as 0 and fillPattern is dropped. In its tooltipStyle and textStyle children,
 * intUnitHeight is replaced by intUnitLength and intUnitTrans is removed. Other elements are only
 * descended into.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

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
    private void convertElement(Element element) {
		if (element.getName().equals("basicStyle") || element.getName().equals("defaultStyle")) {
			// ObjectUtils.toString turns a missing child into an empty string, so an absent or
			// empty lineUnit yields lengthUnit 0, while a present value such as 2 is carried over.
			String oldValue = ObjectUtils.toString(element.getChildText("lineUnit"));
			String newValue;
			if (oldValue.length() == 0) {
				newValue = "0";
			} else {
				newValue = oldValue;
			}
			element.removeChild("lineUnit");
			// New children are created with no namespace and appended after the existing ones.
			Element line1Child = new Element("lengthUnit"); 
			line1Child.setText(newValue);
			element.addContent(line1Child);

			// "oriUnit"
			Element oriChild = new Element("oriUnit"); 
			oriChild.setText("0");
			element.addContent(oriChild);
			
			element.removeChild("fillPattern");
			
			Element tooltipElem = element.getChild("tooltipStyle");
			if (tooltipElem != null) {
				oldValue = ObjectUtils.toString(tooltipElem.getChildText("intUnitHeight"));
				if (oldValue.length() == 0) {
					newValue = "0";
				} else {
					newValue = oldValue;
				}
				// intUnitOrient is read before it is removed and then re-added with the same text,
				// or 0 if it was missing, so it ends up at the end of the child list.
				String oldOrientValue = ObjectUtils.toString(tooltipElem.getChildText("intUnitOrient"));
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
				tooltipElem.removeChild("intUnitHeight");
				tooltipElem.removeChild("intUnitTrans");
				
				Element lengthUnitChild = new Element("intUnitLength"); 
				lengthUnitChild.setText(newValue);
				tooltipElem.addContent(lengthUnitChild);
				Element orientUnitChild = new Element("intUnitOrient"); 
				orientUnitChild.setText(newOrientValue);
				tooltipElem.addContent(orientUnitChild);
			}
			
			// This is the same rewrite as for tooltipStyle; only direct children of the style are
			// looked at.
			Element textStyleElem = element.getChild("textStyle");
			if (textStyleElem != null) {
				oldValue = ObjectUtils.toString(textStyleElem.getChildText("intUnitHeight"));
				if (oldValue.length() == 0) {
					newValue = "0";
				} else {
					newValue = oldValue;
				}

				String oldOrientValue = ObjectUtils.toString(textStyleElem.getChildText("intUnitOrient"));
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
				
				Element lengthUnitChild = new Element("intUnitLength"); 
				lengthUnitChild.setText(newValue);
				textStyleElem.addContent(lengthUnitChild);
				Element orientUnitChild = new Element("intUnitOrient"); 
				orientUnitChild.setText(newOrientValue);
				textStyleElem.addContent(orientUnitChild);
			}
		} else {
			// recursive call for all children
			for (Element child : element.getChildren()) {
				// Reached only for non-style elements; a matching style's own subtree is never
				// walked, so styles nested inside it stay unconverted.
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
		return (version < 2);
	}

	@Override
	public int newVersionNumber() {
		return 2;
	}

	@Override
	public String oldVersionName() {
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
	
	/**
	 * The body is empty: downgrading is not supported, which supportsUnconvert reports as false.
	 */
	@Override
	public void unconvert(Document doc) {
	}
}
