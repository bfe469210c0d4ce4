/*
 * Contract for formulas that compute a double from a feature.
 */
package de.garverex.android.feature.bsh;

/**
 * Interface to calculate with features (prescribe getter)
 */
public interface IFeatBshCalculator
    extends IFeatBshTool
{
    public abstract double getDouble();
}
