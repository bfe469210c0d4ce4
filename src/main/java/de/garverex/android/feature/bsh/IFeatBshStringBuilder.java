/*
 * Contract for formulas that build a String from a feature.
 */
package de.garverex.android.feature.bsh;

/** Interface to extract strings from features (prescribes getter)
 *  */
public interface IFeatBshStringBuilder
    extends IFeatBshTool
{
    public abstract String getString();
}
