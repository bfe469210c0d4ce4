/*
 * Sets up an always visible map layer keyed "1038_survey", drawn regardless of scale; the
 * no-argument form passes a null sort key.
 */
package app.survey;

import de.garverex.riwajump.model.layerable.AbstractLayerableModel;

public class SurveyLayerModel extends AbstractLayerableModel {

    public SurveyLayerModel() {
        this(null);
    }

    public SurveyLayerModel(String sortKey) {
        super(sortKey);
        this.setKey("1038_survey");
        this.setScaleDependentRenderingEnabled(false);
        this.setVisible(true);
    }
}
