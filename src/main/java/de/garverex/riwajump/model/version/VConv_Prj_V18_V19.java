package de.garverex.riwajump.model.version;

import org.jdom2.Namespace;
import org.jdom2.Document;
import org.jdom2.Element;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds and removes the multi-part labelling options on every text and tooltip style block between
 * versions 18 and 19.
 */
public class VConv_Prj_V18_V19 extends AbstractVersionConverter {

	/**
	 * Set of element names which are valid text styles.
	 */
	private final Set<String> textStyleBlocks;

	/**
	 * Default constructor.
	 */
	public VConv_Prj_V18_V19() {
		this.textStyleBlocks = new HashSet<String>();
		this.textStyleBlocks.add("textStyle"); //$NON-NLS-1$
		this.textStyleBlocks.add("tooltipStyle"); //$NON-NLS-1$
	}

	/**
	 * Adds an element with specific name and value if the same named element
	 * is not existing.
	 * @param elem Parent element where to add a potential new element.
	 * @param name Name for a potential new element.
	 * @param value Value for a potential new element.
	 */
	private void addElementIfNotPresent(Element elem, String name, String value) {
		// Existing values are kept, so converting again or converting a partly updated document
		// never overwrites settings.
		if (elem.getChild(name) != null) return;
		Element child = new Element(name, elem.getNamespace());
		child.setText(value);
		elem.addContent(child);
	}

	/**
	 * Adds or extends RIWAJUMP element by the new labeling options for multi-part features.
	 * @param parentElem Project element of RIWAJUMP element for a text or tooltip style.
	 */
	private void addNewLabelingOptions(Element parentElem) {
		if (parentElem == null) return;

		// Labeling options
		this.addElementIfNotPresent(parentElem, "bolOnlyLabelFirstPoint", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		// New options start at "false", "0" and "0".
		this.addElementIfNotPresent(parentElem, "intMultiLine", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		this.addElementIfNotPresent(parentElem, "intMultiPolygon", "0"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Base conversion method. Processes an element if it is a matching one. After that
	 * all children of the passed element are processed recursively.
	 * @param elem Project element to process. The method will adjust properties in this
	 * element itself directly.
	 */
	private void convertElement(Element elem) {
		final String elemName = elem.getName();

		// Matched by element name only, anywhere in the tree, whatever the parent.
		if (this.textStyleBlocks.contains(elemName)) {
			// Add new labeling options to text or tooltip style
			this.addNewLabelingOptions(elem);
		}

		// Call conversion method for all child elements
		for (Element child : elem.getChildren()) {
			this.convertElement(child);
		}
	}

	/**
	 * Removes the new labeling options for multi-part features from the passed
	 * element. If no element is passed nothing will happen.
	 * @param parentElem Project element of RIWAJUMP element for a text or tooltip style.
	 */
	private void removeNewLabelingOptions(Element parentElem) {
		if (parentElem == null) return;
		Namespace layer2 = parentElem.getNamespace();
		// Removes the three options in the style's own namespace so that a version 18 reader does
		// not see them.
		parentElem.removeChildren("bolOnlyLabelFirstPoint", layer2); //$NON-NLS-1$
		parentElem.removeChildren("intMultiLine", layer2); //$NON-NLS-1$
		parentElem.removeChildren("intMultiPolygon", layer2); //$NON-NLS-1$
	}

	/**
	 * Base unconversion method. Processes an element if it is a matching one. After that
	 * all children of the passed element are processed recursively.
	 * @param elem Project element to process. The method will adjust properties in this
	 * element itself directly.
	 */
	private void unconvertElement(Element elem) {
		final String elemName = elem.getName();

		if (this.textStyleBlocks.contains(elemName)) {
			// Remove new labeling options from text or tooltip style
			this.removeNewLabelingOptions(elem);
		}

		// Call unconversion method for all child elements
		for (Element child : elem.getChildren()) {
			this.unconvertElement(child);
		}
	}

	@Override
	public void convert(Document doc) {
		this.convertElement(doc.getRootElement());
	}

	@Override
	public boolean needsConversion(Document doc) {
		int version = AbstractVersionConverter.getProjectVersion(doc);
		return (version < 19);
	}

	@Override
	public int newVersionNumber() {
		return 19;
	}


	@Override
	public String oldVersionName() {
		return this.oldVersionNumber() + " Client 2.5.x - 2.6.x"; //$NON-NLS-1$
	}

	@Override
	public int oldVersionNumber() {
		return 18;
	}

	@Override
	public boolean supportsUnconvert() {
		return true;
	}

	@Override
	public void unconvert(Document doc) {
		this.unconvertElement(doc.getRootElement());
	}

}
