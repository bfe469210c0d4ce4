/*
 * Supplies the functions a formula can call on the current feature: geometry length and area,
 * attribute values as numbers, strings, dates or raw objects, and the feature ID. Hand-built
 * formulas extend this class and call the functions on themselves. Formulas compiled by the
 * BeanShell interpreter are wrapped by getEvalString in a class that forwards every call to a
 * separate instance set through setFeatBshTool. An instance holds state: the current feature and a
 * NumberFormat whose fraction digits the formatting calls change. Concurrent use of one instance
 * therefore needs outside locking, which FeatBshCache provides per formula kind.
 */
package de.garverex.android.feature.bsh;

import app.feature.FeatureAttributes;
import app.feature.FeatureSchema;

import logging.Logger;

import de.garverex.android.feature.Feature;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/** Class providing a basic tool-set for formula interfaces */
public class FeatBshTool
implements IFeatBshTool
{
	protected FeatBshTool(){}

	/**
	 * Must be set through setFeature before any function is called, because every accessor reads
	 * attributes or geometry from it.
	 */
	private Feature feature = null;

	/**
	 * Returned by the numeric functions when there is no geometry or no usable value.
	 */
	private double dbldefault = 0;
	/**
	 * Returned by str and date when the attribute is null or cannot be read.
	 */
	private String strDefault = "";

	private final Locale locale = Locale.getDefault();
	/**
	 * Shared by all number formatting and parsing in this instance. The decimals variants set both
	 * minimum and maximum fraction digits before each format, so an earlier call's digits never
	 * carry over into formatted output.
	 */
	private final NumberFormat nf = NumberFormat.getInstance(this.locale);


	/**
	 * Length as reported by the JTS Geometry, for example the perimeter of a polygon; 0 when the
	 * feature has no geometry.
	 */
	@Override
	public double length()
	{
		if(this.feature.getGeometry()!=null)
			return this.feature.getGeometry().getLength();
		return this.dbldefault;
	}

	/**
	 * Setting minimum and maximum to the same value fixes the digit count: a length of 12.3456
	 * with 2 decimals gives 12.35 in an English locale and 12,35 in a German one.
	 */
	@Override
	public String length(final int decimals)
	{
		this.nf.setMaximumFractionDigits(decimals);
		this.nf.setMinimumFractionDigits(decimals);
		return this.nf.format(this.length());
	}


	/**
	 * Area as reported by the JTS Geometry; lines and points have area 0, and a missing geometry
	 * also gives 0.
	 */
	@Override
	public double area()
	{
		if(this.feature.getGeometry()!=null)
			return this.feature.getGeometry().getArea();
		return this.dbldefault;
	}

	@Override
	public String area(final int decimals)
	{
		this.nf.setMaximumFractionDigits(decimals);
		this.nf.setMinimumFractionDigits(decimals);
		return this.nf.format(this.area());
	}


	@Override
	public double num(final String strAttName)
	{
		final Object aNumberObj = FeatureAttributes.getAttributeCaseInsensitive(this.feature, strAttName);
		// A missing value, or one that cannot be parsed, ends up as 0 through formatNum.
		return this.formatNum(aNumberObj);
	}

	/**
	 * Unlike num(name), a String value that cannot be parsed is returned as its text rather than
	 * 0. An IllegalArgumentException from the attribute lookup is logged and yields an empty
	 * string.
	 */
	@Override
	public String num(final String strAttName, final int decimals)
	{
		try
		{
			final Object numberObject = FeatureAttributes.getAttributeCaseInsensitive(this.feature, strAttName);
			return this.formatNum(numberObject, decimals);
		}
		catch(final IllegalArgumentException e)
		{
			Logger.error(e);
		}
		return "";
	}


	@Override
	public String num(final String strAttName, final String pattern)
	{
		try
		{
			final Object numberObject = FeatureAttributes.getAttributeCaseInsensitive(this.feature, strAttName);
			// The pattern 0.00 turns 3.14159 into 3.14. An invalid pattern or a non-numeric value
			// makes DecimalFormat throw IllegalArgumentException, which is logged below and yields
			// an empty string.
			if(numberObject!=null)
				return new DecimalFormat(pattern).format(numberObject);
		}
		catch(final IllegalArgumentException e)
		{
			Logger.error(e);
		}
		return "";
	}


	/**
	 * Converts a value to double for num. A ParseException from an unparseable String is logged
	 * and mapped to 0, so callers never see it.
	 */
	@Override
	public double formatNum(final Object aNumberObj)
	{
		try
		{
			return FeatBshTool.this.parseNumberObj(aNumberObj);
		}
		catch (final ParseException e)
		{
			Logger.warn("parseNumber failed:"+aNumberObj+"/n"+e.getMessage());
			return this.dbldefault;
		}
	}

	/** localized formated; if the value cannot be parsed, it
	 * is simply wrapped into a string and returned. */
	@Override
	public String formatNum(final Object aNumberObj, final int decimals)
	{
		if(aNumberObj!=null)
		{
			try
			{
				// The String 1234.5 in an English locale with 1 decimal gives 1,234.5, since
				// NumberFormat groups thousands.
				final double dblNumber = FeatBshTool.this.parseNumberObj(aNumberObj);
				this.nf.setMaximumFractionDigits(decimals);
				this.nf.setMinimumFractionDigits(decimals);
				final String out = this.nf.format(dblNumber);
				return out;
			}
			catch (final ParseException e)
			{
				Logger.warn("parseNumber failed:"+aNumberObj+","+decimals+"/n"+e.getMessage());
			}
			// Reached only after a parse failure: the raw value is returned as text, so n/a stays
			// n/a.
			return aNumberObj.toString();
		}
		else
			return "";
	}



	/**
	 * Truncates toward zero through a cast: 2.9 gives 2 and -2.9 gives -2. Values beyond the int
	 * range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
	 */
	@Override
	public int integer(final String strAttName)
	{
		return (int)this.num(strAttName);
	}

	/**
	 * Applies the same truncation with a cast to long, which covers values beyond the int range;
	 * precision is still limited by the double that num returns.
	 */
	@Override
	public long lng(final String strAttName)
	{
		return (long)this.num(strAttName);
	}


	@Override
	public String str(final String strAttrName)
	{
		try
		{
			final Object strValue = FeatureAttributes.getAttributeCaseInsensitive(this.feature, strAttrName);

			// null is returned as the default string
			if (strValue == null)
				return this.strDefault;


			// Any other type is converted through toString, so a Double comes back as 2.0 rather
			// than 2.
			return strValue.toString();
		}
		catch(final IllegalArgumentException e)
		{
			Logger.error(e);
		}
		return this.strDefault;
	}

	/**
	 * Method to show dates in a specific format
	 *
	 * @param strAttName Name of the attribute containing the date
	 * @return The date in the locale's medium format, empty string if the value is null
	 */
	@Override
	public String date(final String strAttName)
	{
		return this.date(strAttName,null);
	}

	/**
	 * Method to show dates in a specific format
	 *
	 * @param strAttName Name of the attribute containing the date
	 * @param strFormatDefinition A date formatstring e.g. dd.MM.yyyy; the locale's medium format if blank
	 * @return The formatted date, empty string if the value is null
	 */
	@Override
	public String date(final String strAttName, final String strFormatDefinition)
	{
		Object attObj = null;
		// Starts at the default, so a null value or a failed lookup returns it unchanged.
		String attDateString = strDefault;
		final FeatureSchema featureSchema = this.feature.getFeatureType();
		try
		{
			attObj = FeatureAttributes.getAttributeCaseInsensitive(this.feature, strAttName);
		}
		catch(final IllegalArgumentException e)
		{
			Logger.error(e);
		}
		if(attObj!=null)
		{
			java.util.Date myDate = null;
			// The attribute's declared schema type, not the runtime class of the value, selects
			// the conversion below.
			final Class<?> myClass = FeatureAttributes.getAttributeType(featureSchema, strAttName);
			DateFormat myDateFormat;
			if (StringUtils.isBlank(strFormatDefinition))//default formatter
				myDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, this.locale);
			else
				myDateFormat = new SimpleDateFormat(strFormatDefinition, this.locale);

			// A String-typed attribute must hold milliseconds since the epoch as digits; any other
			// text makes Long.parseLong throw NumberFormatException.
			if (myClass == String.class)
				myDate = new Date(Long.parseLong(String.valueOf(attObj)));

			if (myClass == java.util.Date.class)
				myDate = (java.util.Date) attObj;
			// java.sql.Date and Timestamp are turned into a plain Date through their millisecond
			// value.
			if (myClass == java.sql.Date.class)
				myDate = new Date(((java.sql.Date) attObj).getTime());
			if (myClass == java.sql.Timestamp.class)
				myDate = new Date(((java.sql.Timestamp) attObj).getTime());
			attDateString = myDateFormat.format(myDate);
		}
		return attDateString;
	}


	/**
	 * Number values convert directly. Strings go through the locale NumberFormat, which stops at
	 * the first character it cannot use: 12abc gives 12, and abc throws ParseException. Any other
	 * type, such as a Date, gives 0.
	 */
	@Override
	public double parseNumberObj(final Object aNumberObj) throws ParseException
	{
		if (aNumberObj != null)
		{
			if (aNumberObj instanceof Number)
				return ((Number)aNumberObj).doubleValue();
			if (aNumberObj instanceof String)
				return this.nf.parse((String)aNumberObj).doubleValue();
		}
		return this.dbldefault;
	}


	/**
	 * Returns the stored value unchanged and keeps its type, so a Date stays a Date.
	 */
	@Override
	public Object val(final String strAttrName)
	{
		return FeatureAttributes.getAttributeCaseInsensitive(this.feature, strAttrName);
	}


	@Override
	public String fid()
	{
		return FeatureAttributes.stripNamespace(this.feature.getID());
	}

	@Override
    public void setFeature(final Feature aFeat)
	{
		this.feature=aFeat;
	}

	@Override
	public void setFeatBshTool(final IFeatBshTool thebsh)
	{
		// not used by the base tool
	}

	/**
	 * Removes the five-character prefix and the closing two characters, which fits str(", num("
	 * and val(" alike: num("height") gives height.
	 */
	protected static String getStrAttName(final String formulaStr)
	{
		return formulaStr.substring(5, formulaStr.length()-2);
	}

	/**
	 * Removes one character at each end, so the quoted formula "abc" gives abc.
	 */
	protected static String getStrValue(final String formulaStr)
	{
		return  formulaStr.substring(1, formulaStr.length()-1);
	}

	protected static String getEvalString(final String aClsNm, final String aEvalExpr)
	{
		return new StringBuilder("new " + "de.garverex.android.feature.bsh" + ".I"+aClsNm+"() {")
		.append("de.garverex.android.feature.bsh.").append(IFeatBshTool.class.getSimpleName()).append(" fbTool; ")
		.append(" public void setFeatBshTool(").append("de.garverex.android.feature.bsh.").append(IFeatBshTool.class.getSimpleName()).append(" fbt) { ")
		.append("fbTool = fbt; } ")
		.append(" public void setFeature(de.garverex.android.feature.Feature f) { fbTool.setFeature(f); } ")
		.append(" public double area() throws Exception { return fbTool.area(); } ")
		.append(" public String area(int digits) throws Exception { return fbTool.area(digits); } ")
		.append(" public double length() throws Exception { return fbTool.length(); } ")
		.append(" public String length(int digits) throws Exception { return fbTool.length(digits); } ")
		.append(" public String date(String name) throws Exception { return fbTool.date(name); } ")
		.append(" public String date(String name, String dateFormatString) throws Exception { return fbTool.date(name, dateFormatString); } ")
		.append(" public int integer(String name) throws Exception { return fbTool.integer(name); } ")
		.append(" public long lng(String name) throws Exception { return fbTool.lng(name); } ")
		.append(" public String fid() { return fbTool.fid(); } ")
		.append(" public double num(String name) throws Exception { return fbTool.num(name); } ")
		.append(" public String num(String name, int digits) throws Exception { return fbTool.num(name, digits); } ")
		.append(" public String num(String name, String pattern) throws Exception { return fbTool.num(name, pattern); } ")
		.append(" public double formatNum(Object obj) { return fbTool.formatNum(obj); } ")
		.append(" public double parseNumberObj(Object obj) throws Exception { return fbTool.parseNumberObj(obj); } ")
		.append(" public String formatNum(Object obj, int digits) { return fbTool.formatNum(obj, digits); } ")
		.append(" public String str(String name) { return fbTool.str(name); } ")
		.append(" public Object val(String name) { return fbTool.val(name); } ")
		.append(" ")
		.append(aEvalExpr)
		.append(" "+"}")
		.toString();
	}


}
