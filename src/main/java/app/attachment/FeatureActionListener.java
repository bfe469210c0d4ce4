/*
 * Single-method callback that receives an int together with the Feature it concerns.
 */
package app.attachment;

import de.garverex.android.feature.Feature;

public interface FeatureActionListener {
    void onFeatureAction(int i, Feature feature);
}
