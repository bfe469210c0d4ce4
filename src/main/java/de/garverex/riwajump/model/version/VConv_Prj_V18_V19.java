package de.garverex.riwajump.model.version;

import b6.Layer2;
import b6.ProjectDocument;
import b6.ProjectElement;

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
	private void addElementIfNotPresent(ProjectElement elem, String name, String value) {
		// Existing values are kept, so converting again or converting a partly updated document
		// never overwrites settings.
		if (elem.getChild(name) != null) return;
		ProjectElement child = new ProjectElement(name, elem.getNamespace());
		child.setText(value);
		elem.addChild(child);
	}

	/**
	 * Adds or extends RIWAJUMP element by the new labeling options for multi-part features.
	 * @param parentElem Project element of RIWAJUMP element for a text or tooltip style.
	 */
	private void addNewLabelingOptions(ProjectElement parentElem) {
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
	private void convertElement(ProjectElement elem) {
		final String elemName = elem.getName();

		// Matched by element name only, anywhere in the tree, whatever the parent.
		if (this.textStyleBlocks.contains(elemName)) {
			// Add new labeling options to text or tooltip style
			this.addNewLabelingOptions(elem);
		}

		// Call conversion method for all child elements
		for (ProjectElement child : elem.getChildren()) {
			this.convertElement(child);
		}
	}

	/**
	 * Removes the new labeling options for multi-part features from the passed
	 * element. If no element is passed nothing will happen.
	 * @param parentElem Project element of RIWAJUMP element for a text or tooltip style.
	 */
	private void removeNewLabelingOptions(ProjectElement parentElem) {
		if (parentElem == null) return;
		Layer2 layer2 = parentElem.getNamespace();
		// Removes the three options in the style's own namespace so that a version 18 reader does
		// not see them.
		parentElem.removeChildrenOf("bolOnlyLabelFirstPoint", layer2); //$NON-NLS-1$
		parentElem.removeChildrenOf("intMultiLine", layer2); //$NON-NLS-1$
		parentElem.removeChildrenOf("intMultiPolygon", layer2); //$NON-NLS-1$
	}

	/**
	 * Base unconversion method. Processes an element if it is a matching one. After that
	 * all children of the passed element are processed recursively.
	 * @param elem Project element to process. The method will adjust properties in this
	 * element itself directly.
	 */
	private void unconvertElement(ProjectElement elem) {
		final String elemName = elem.getName();

		if (this.textStyleBlocks.contains(elemName)) {
			// Remove new labeling options from text or tooltip style
			this.removeNewLabelingOptions(elem);
		}

		// Call unconversion method for all child elements
		for (ProjectElement child : elem.getChildren()) {
			this.unconvertElement(child);
		}
	}

	@Override
	public void convert(ProjectDocument doc) {
		this.convertElement(doc.getRoot());
	}

	@Override
	public boolean needsConversion(ProjectDocument doc) {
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
	public void unconvert(ProjectDocument doc) {
		this.unconvertElement(doc.getRoot());
	}

}
