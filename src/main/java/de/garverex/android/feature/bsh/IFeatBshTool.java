/*
 * Lists every function a formula may call. FeatBshTool implements these directly, and the classes
 * that getEvalString generates implement them by forwarding. A method added here must also be
 * added to the forwarding source in getEvalString before compiled formulas can reach it. Callers
 * set the feature before reading any value.
 */
package de.garverex.android.feature.bsh;

import de.garverex.android.feature.Feature;

import java.text.ParseException;

/** Interface prescribing methods a script can use to access feature values
 */
public interface IFeatBshTool
{
	/** sets the tool a generated formula delegates its functions to. */
	public void setFeatBshTool(IFeatBshTool thebsh);

	/** set to another feature is fetching should be performed for the
	 * new feature. */
	public void setFeature(Feature aFeat);


	/**
	 * Geometry area; the int variant returns it formatted with exactly that many fraction digits
	 * in the default locale.
	 */
	public double area();
	public String area(int decimals);

	/**
	 * Geometry length; the int variant formats it the same way as area.
	 */
	public double length();
	public String length(int decimals);


	/** @return the formatted date, returns empty string if value is null */
	public String date(String name);
	/** @return the date formatted with the given format, returns empty string if value is null */
	public String date(String name, String format);

	/**
	 * The attribute value as read by num, truncated toward zero.
	 */
	public int integer(String name);

	public long lng(String name);

	public String fid();

	/**
	 * @return parsed attribute value or 0 if null or no Number/String attribute
	 */
	public double num(String name);
	/**
	 * @return localized formated String representation of attribute value
	 * or empty string if value is null. */
	public String num(String name, int decimals);

	/**
	 * @return formated String representation of attribute value according to
	 * the format or empty string if value is null. */
	public String num(String name, String format);

	/**
	 * @return	parse the object value into a double value
	 * 			return 0 if null or not provided. */
	public double formatNum(Object numberObj);
	/**
	 * @return	localized format of the object value with the given decimals.
	 *			simply call toString if a string value cannot be parsed.
	 *			Return empty string if numberObj is null. */
	public String formatNum(Object numberObj, int decimals);
	/**
	 * Unlike formatNum, lets a ParseException escape when a String value cannot be parsed.
	 */
	public double parseNumberObj(Object numberObj) throws ParseException;

	public String str(String name);

	/** fetch the defined attribute name and return the value. */
	public Object val(String name);
}
