package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

import java.awt.BasicStroke;
import java.io.Serializable;

/**
 * Keeps the parameters of a java.awt.BasicStroke as plain fields so they can be serialized and
 * edited. No BasicStroke is built here.
 */
public class BasicStrokeModel extends JumpModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private float width;

    private int cap;

    private int join;

    private float miterlimit;

    private float[] dash;

    private float dash_phase;


    /**
     * Leaves every field at zero or null: width 0, cap 0, join 0, miterlimit 0, no dash.
     */
    public BasicStrokeModel() {

    }

    /*
     * Creates a new {@link BasicStrokeModel} with parameters which provide common stroke (line)
     * styles. <li> Line width as given, Cap of <code>CAP_SQUARE</code>,</li> <li> Join of <code>JOIN_MITER</code></li>
     * <li>Miter limit of 10.0f</li>
     */
    public BasicStrokeModel(float width) {
        // Uses square caps, miter joins, a miter limit of 10, no dash and a dash phase of 0.
        this(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, null,
                0f);
    }

    /*
     * Constructs a new <code>{@link BasicStrokeModel}</code> with the specified attributes. The cap and join parameter are according to
     * the static variables used within sun's <code>{@link BasicStroke}</code> class.
     *
     * <li> cap is one of <code>CAP_BUTT</code>, <code>CAP_ROUND</code>, <code>CAP_SQUARE</code>,</li> <li> join is one
     *        of <code>JOIN_BEVEL</code>, <code>JOIN_MITER</code>, <code>JOIN_ROUND</code>,</li> <li> miterlimit is the limit to
     *        trim the miter join,</li> <li> dash is an array representing the
     *        dashing pattern (copied if not null), </li> <li> dash_phase is the offset to start the dashing pattern.</li>
     */
    public BasicStrokeModel(float width, int cap, int join, float miterlimit,
            float[] dash, float dash_phase) {
        this.width = width;
        this.cap = cap;
        this.join = join;
        this.miterlimit = miterlimit;
        // A null dash leaves the field null, meaning a solid line. Otherwise a copy is stored, so
        // later changes to the caller's array do not affect this model.
        if (dash != null) {
            this.dash = (float[]) dash.clone();
        }
        this.dash_phase = dash_phase;
    }

    /**
     * Shallow copy: the clone shares the same dash array as this instance.
     */
    @Override
    public BasicStrokeModel clone() throws CloneNotSupportedException {
        return (BasicStrokeModel) super.clone();
    }


    /**
     * @return Returns the cap.
     */
    public int getCap() {
        return cap;
    }

    /**
     * @return Returns the dash.
     */
    public float[] getDash() {
        // Returns the stored array itself, not a copy, so changes to it reach this model.
        return dash;
    }

    /**
     * @return Returns the dash_phase.
     */
    public float getDashPhase() {
        return dash_phase;
    }

    /**
     * @return Returns the join.
     */
    public int getJoin() {
        return join;
    }

    /**
     * @return Returns the miterlimit.
     */
    public float getMiterlimit() {
        return miterlimit;
    }

    /**
     * @return Returns the width.
     */
    public float getWidth() {
        return width;
    }



}
