/*
 * Extends the intensity contract with a readable and writable radius.
 */
package app.ui.effect;

public interface RadiusFilter extends IntensityFilter {
    public void setRadius(float radius);

    public float getRadius();
}
