/*
 * Adds or removes the isCascadingDeletionEnabled element on the root of an import document, moving
 * it between versions 2000 and 2001.
 */
package de.garverex.mobile.mobile.lib.model.base.versions.imp;

import org.jdom2.Document;
import org.jdom2.Element;

import de.garverex.mobile.mobile.lib.model.base.AbstractVersionConverter;

public class VConv_Imp_V2000_V2001 extends AbstractVersionConverter
{
	public static final String ATTR_IS_CASCADING_DELETION_ENABLED = "isCascadingDeletionEnabled";

	private void convertElement(Element element)
	{
		// Upgraded documents get the value false for the new flag.
		Element isCascadingDeletionEnabled = new Element(ATTR_IS_CASCADING_DELETION_ENABLED).setText("false");
		Element isUdfEnabledElement = element.getChild("isUdfEnabled");
		if (isUdfEnabledElement != null)
		{
			// Inserting at the content index of isUdfEnabled places the new element just before
			// it: importAll, isUdfEnabled, tables becomes importAll, isCascadingDeletionEnabled,
			// isUdfEnabled, tables. Without isUdfEnabled it goes to the end.
			element.addContent(element.indexOf(isUdfEnabledElement), isCascadingDeletionEnabled);
		}
		else
		{
			element.addContent(isCascadingDeletionEnabled);
		}
	}
	
	private void unconvertElement(Element element)
	{
		// Removes only the first child of that name; unconvert then sets the version back to 2000.
		element.removeChild(ATTR_IS_CASCADING_DELETION_ENABLED);
	}
	
	@Override
	public void convert(Document document)
	{
		convertElement(document.getRootElement());
		setVersion(document, newVersionNumber());
	}
	
	@Override
	public boolean needsConversion(Document document)
	{
		return (getVersion(document) < newVersionNumber());
	}
	

	@Override
	public int newVersionNumber()
	{
		return 2001;
	}

	@Override
	public String oldVersionName()
	{
		return String.valueOf(oldVersionNumber());
	}

	@Override
	public int oldVersionNumber()
	{
		return 2000;
	}

	@Override
	public boolean supportsUnconvert()
	{
		return true;
	}

	@Override
	public void unconvert(Document document)
	{
		unconvertElement(document.getRootElement());
		setVersion(document, oldVersionNumber());;
	}

}
