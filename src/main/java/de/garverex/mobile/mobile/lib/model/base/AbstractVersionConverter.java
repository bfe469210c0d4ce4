/*
 * Gives version converters static helpers that read a child of a JDOM document's root as text or
 * as an int, and that read or write the root's "version" child. The document overloads delegate to
 * the element overloads on the root element. Reading does not throw on bad data: a missing or
 * non-numeric int yields 0 with a warning.
 */
package de.garverex.mobile.mobile.lib.model.base;

import org.jdom2.Document;
import org.jdom2.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVersionConverter implements VersionConverter {

	public static final String ATTR_VERSION = "version";

	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractVersionConverter.class);

	public static final Integer readInt(final Document document,
			final String sElement) {
		return readInt(document.getRootElement(), sElement);
	}

	public static final String readString(final Document document,
			final String sElement) {
		return readString(document.getRootElement(), sElement);
	}

	/**
	 * Integer.parseInt throws on null, so an absent child also lands in the catch; for example,
	 * both <version>abc</version> and no <version> at all give 0.
	 */
	public static final Integer readInt(final Element element,
			final String sAttribute) {
		int i;
		try {
			i = Integer.parseInt(element.getChildText(sAttribute));
		} catch (final Exception ex) {
			LOG.warn(String.format(
					"unable to get element \"%s\" as int from element \"%s\": %s",
					sAttribute, element.getName(), ex.getMessage()));
			i = 0;
		}
		return i;
	}

	public static final String readString(final Element element,
			final String sElement) {
		String value = null;
		try {
			value = element.getChildText(sElement);
		} catch (final Exception ex) {
			LOG.error(String.format(
					"unable to get element \"%s\" from element \"%s\": %s",
					sElement, element.getName(), ex.getMessage()), ex);
		}
		return value;
	}

	public static int getVersion(final Document document) {
		return readInt(document, AbstractVersionConverter.ATTR_VERSION);
	}

	public static void setVersion(final Document project,
			final int nVersion) {
		// Writes the number as text into the version child that is already there; this method does
		// not create that child.
		project.getRootElement().getChild(AbstractVersionConverter.ATTR_VERSION).setText("" + nVersion);
	}
}
