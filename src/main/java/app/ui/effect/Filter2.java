/*
 * Declares a copyable effect with a tag, label, mode and range, updated with a long and a color
 * array.
 */
package app.ui.effect;

public interface Filter2 {

    public String getTag();

    public Filter2 copy();

    public void update(long i, float[] color);

    public void reset();

    public String getLabel();

    public void setMode(int mode);

    public void setRange(int range, int loop);
}
