/*
 * Abstraction of a map feature: a typed set of attributes reachable by index or name, plus an
 * optional geometry and an ID, which the formula tools read.
 */
package de.garverex.android.feature;

import app.feature.FeatureSchema;

import org.locationtech.jts.geom.Geometry;

public interface Feature extends Cloneable, Comparable<Feature>
{
	FeatureSchema getFeatureType();

	Feature cloneFeature(boolean cloneGeometry);


	Object getAttribute(int propIndex);
	Object getAttribute(String propName);
	Object getAttributeValue(String property);

	int getAttributeIndex(String propertyName);

	Geometry getGeometry();

	String getID();

	void putAttribute(String property, Object value);

	void setAttribute(int field, Object newValue);
	void setAttribute(String property, Object newValue);
	void setGeometry(Geometry geometry);

	String getString(String attrName);
}
