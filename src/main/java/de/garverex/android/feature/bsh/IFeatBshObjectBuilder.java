/*
 * Contract for formulas that return a value of any type from a feature.
 */
package de.garverex.android.feature.bsh;

/** Interface to extract objects from features (prescribes getter)
 *  */
public interface IFeatBshObjectBuilder
    extends IFeatBshTool
{
    public abstract Object getObject();
}
