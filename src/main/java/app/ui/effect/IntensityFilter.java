/*
 * Adds a readable and writable intensity to the Filter2 contract.
 */
package app.ui.effect;

public interface IntensityFilter extends Filter2 {
    public void setIntensity(float intensity);

    public float getIntensity();
}
