/*
 * A tap on the map makes formatPosition query the features under the screen point, grouped by
 * layer, and hand them to showFeatureDetails. buildDetailRows builds one text row per layer by
 * layer kind: CAD names, ObrovexLayer descriptions or an ID marker, survey codes and remarks or an
 * ID marker, or a tooltip expression evaluated by the shared FeatBshCache. Each row also carries a
 * style URL. showFeatureDetails inspects only the first row to pick an error alert,
 * ObrovexActivity, a survey screen, or a dialog listing all rows.
 */
package map.feature.info;

import de.garverex.android.map.R;
import app.util.ScaleUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.render.SurveySync;

import de.garverex.android.feature.Feature;
import de.garverex.android.feature.bsh.FeatBshCache;
import de.garverex.android.map.ui.ObrovexActivity;
import de.garverex.android.map.ui.SurveyActivity;
import de.garverex.android.map.ui.FeatureInfoDialogFragment;
import de.garverex.android.map.ui.survey.SurveyDataActivity;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CadLayerModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.TextStyleModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;

import app.survey.SurveyManager;

import app.map.gesture.SelectionMenuHelper;

import app.feature.FeatureAttributes;

import app.obrovex.ObrovexLayer;

import app.survey.SurveyLayerModel;

import logging.Logger;

/**
 * Info tool: shows attribute text for the features under a screen point, or opens a Obrovex or
 * survey screen when the first result row carries their marker.
 */
public class FeatureInfoOverlay extends SelectionMenuHelper {

    /**
     * Shared evaluator from FeatBshCache.getInstance, used for both tooltip and style-URL
     * expressions.
     */
    private FeatBshCache evaluator = FeatBshCache.getInstance();

    public FeatureInfoOverlay(Context context) {
        super(context);
        setSnapEnabled(false);
    }

    @Override
    protected int getMarkerStyle() {
        return R.drawable.ic_action_info_light;
    }

    @Override
    public int getHintResId() {
        return R.string.info;
    }

    @Override
    public String formatPosition(Coordinate mapPoint, Point screenPoint) {
        // The returned text is always null; the result of the tap is the alert, activity or dialog
        // that showFeatureDetails opens.
        Map<Object, List<Feature>> layerFeatures = queryFeatures(screenPoint);
        showFeatureDetails(layerFeatures);
        return null;
    }

    /**
     * Returns an ID only when the hit is unambiguous by geometry priority: exactly one distinct
     * point ID wins; with no points, exactly one line ID; with no points or lines, exactly one
     * polygon or geometry-collection ID. Duplicate IDs collapse in the sets, so several parts of
     * one feature still count once. Example: points {A} with lines {B, C} gives A; no points and
     * lines {B, C} gives the empty string. Other geometry types are only logged and take no part
     * in the choice.
     */
    private String uniqueFeatureId(List<Feature> features) {
        Set<String> pointIds = new HashSet<>();
        Set<String> lineStringIds = new HashSet<>();
        Set<String> polygonIds = new HashSet<>();
        for (Feature feature : features) {
            switch (feature.getGeometry().getGeometryType()) {
                case "Point":
                    pointIds.add(feature.getID());
                    break;
                case "LineString":
                    lineStringIds.add(feature.getID());
                    break;
                case "GeometryCollection":
                case "Polygon":
                    polygonIds.add(feature.getID());
                    break;
                default:
                    Logger.log("GeometryType " + feature.getGeometry().getGeometryType() + " is not supported/known!");
                    break;
            }
        }

        if (pointIds.size() == 1) {
            return (String) pointIds.toArray()[0];
        } else {
            if (pointIds.isEmpty() && lineStringIds.size() == 1) {
                return (String) lineStringIds.toArray()[0];
            } else if (pointIds.isEmpty() && lineStringIds.isEmpty() && polygonIds.size() == 1) {
                return (String) polygonIds.toArray()[0];
            }
        }
        return "";
    }

    /**
     * Reads the tooltip text expression from the basic style for the current map scale; returns
     * null for keys that are not layerable models, a missing style or a disabled tooltip.
     */
    private String tooltipText(Object layer) {
        if (layer instanceof AbstractLayerableModel) {
            AbstractLayerableModel model = (AbstractLayerableModel) layer;
            // The style collection depends on the current map scale, so one layer can have a
            // tooltip at one zoom and none at another.
            SimpleStyleCollectionModel styleCollection = model.getStyleCollectionByScale(getMapView().getViewport().getMapScale());
            BasicStyleModel basicStyle = styleCollection == null ? null : (BasicStyleModel) styleCollection.getStyle(BasicStyleModel.class);
            if (basicStyle != null) {
                TextStyleModel tooltip = basicStyle.getTooltipStyle();
                if (tooltip != null && tooltip.isEnabled()) {
                    return tooltip.getStrText();
                }
            }
        }
        return null;
    }

    private String evaluateExpression(Feature feature, String expression) {
        return evaluator.evaluateString(expression, feature, "");
    }

    /**
     * Returns the basic style's URL for the current scale when URL use is enabled, with one
     * leading and one trailing double quote removed, so "\"str(x)\"" becomes "str(x)"; otherwise
     * the empty string.
     */
    private String styleUrl(Object layer) {
        String styleUrl = "";
        if (layer instanceof AbstractLayerableModel) {
            AbstractLayerableModel model = (AbstractLayerableModel) layer;
            SimpleStyleCollectionModel styleCollection = model.getStyleCollectionByScale(getMapView().getViewport().getMapScale());
            if (styleCollection != null) {
                BasicStyleModel basicStyle = ((BasicStyleModel) styleCollection.getStyle(BasicStyleModel.class));
                if (basicStyle != null && basicStyle.isUseUrl()) {
                    styleUrl = basicStyle.getUrl().replaceAll("^\"|\"$", "");
                }
            }
        }
        return styleUrl;
    }

    private void showFeatureDetails(Map<Object, List<Feature>> layerFeatures) {
        // Each row is {layer title, detail text, style URL}; only the first row decides whether an
        // error, a Obrovex screen or a survey screen replaces the dialog.
        List<String[]> featureDetailsList = buildDetailRows(layerFeatures.entrySet());

        // With no rows, for example when every layer's list was empty, the tap shows nothing.
        if (!featureDetailsList.isEmpty()) {
            String[] firstFeatureDetail = featureDetailsList.get(0);

            // The text after the first underscore is parsed as an int for the message, so
            // "error_404" passes 404 along with the row title.
            if (firstFeatureDetail[1].startsWith("error_")) {
                String errorCode = firstFeatureDetail[1].split("_")[1];

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.info) + " " + firstFeatureDetail[0]);
                alert.setMessage(context.getString(R.string.errorMessage, Integer.parseInt(errorCode), firstFeatureDetail[0]));
                // No listener is attached, so the neutral button just closes the alert.
                alert.setNeutralButton(2131886350, null);
                alert.create().show();
            } else {
                // Markers are recognized by prefix only in the first row; a marker in a later row
                // goes to the dialog like any other text.
                if (firstFeatureDetail[1].startsWith("de.garverex.android.map.obrovex_")) {
                    //start Obrovex Activity
                    String fid = firstFeatureDetail[1].split("_")[1];

                    Intent i = new Intent(context, ObrovexActivity.class);
                    i.putExtra("de.garverex.intent.extra.appid", "map.0");
                    i.putExtra("de.garverex.intent.extra.mode", 2);
                    i.putExtra("de.garverex.intent.extra.fid", fid);
                    ObrovexActivity.resetLaunchGuard();

                    // startActivityForResult with request code 31 is only possible from an
                    // Activity; any other context starts the screen without a result.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(i, 31);
                    } else {
                        context.startActivity(i);
                    }
                } else if (firstFeatureDetail[1].startsWith("de.garverex.android.map.survey_")) {
                    // Obrovex and survey IDs are taken as the text between the marker's underscore
                    // and any next underscore.
                    String id = firstFeatureDetail[1].split("_")[1];

                    //start Survey Activity
                    Class activityClass = new SurveyManager().hasPhotos(context) ? SurveyDataActivity.class : SurveyActivity.class;
                    // The target is SurveyDataActivity when SurveyManager reports photos for this
                    // context, SurveyActivity otherwise.
                    Intent i = new Intent(context, activityClass);

                    i.putExtra("de.garverex.intent.extra.fid", id);
                    SurveyActivity.allowActivity();

                    // As with Obrovex, request code 50 can yield a result only when started from
                    // an Activity.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(i, 50);
                    } else {
                        context.startActivity(i);
                    }
                } else if (context instanceof AppCompatActivity) {
                    //show feature details
                    FeatureInfoDialogFragment dialog = FeatureInfoDialogFragment.newInstance(featureDetailsList);
                    // Reached only when the context is an AppCompatActivity; with any other
                    // context the plain rows are not shown.
                    dialog.show(((AppCompatActivity) context)
                            .getSupportFragmentManager(), "featureInfo");
                }
            }
        }
    }

    /**
     * Builds at most one row per layer that has features, in the iteration order of the given set,
     * and that order decides which row showFeatureDetails inspects; a layer is dropped when both
     * its text and its style URL end up empty.
     */
    private List<String[]> buildDetailRows(Set<Map.Entry<Object, List<Feature>>> layerFeatures) {
        List<String[]> featureDetailsList = new ArrayList<>();
        // Set once a survey layer lists its features; Obrovex layers visited later then list names
        // too, while ones visited earlier may already hold a marker.
        boolean areaOrSurvey = false;

        for (Map.Entry<Object, List<Feature>> layerFeature : layerFeatures) {
            List<Feature> features = layerFeature.getValue();
            if (features == null || features.isEmpty()) {
                continue;
            }

            Object key = layerFeature.getKey();
            StringBuilder featureDetails = new StringBuilder();

            // CAD layers: each feature gives "layername:" and/or its name (an empty name shows as
            // "-"), and a feature with neither attribute is skipped. Example: layername "Walls"
            // with an empty name gives "Walls:\n-\n", and each further feature is preceded by one
            // extra newline, leaving a blank line between entries.
            if ((key instanceof CadLayerModel)) {
                boolean firstLine = true;
                for (Feature feature : features) {
                    String appendText = null;
                    if (FeatureAttributes.hasAttributeCaseInsensitive(feature, "layername") == true) {
                        appendText = FeatureAttributes.getStringValue(feature, "layername");
                        if (appendText != null && appendText.length() > 0) {
                            appendText = appendText + ":";
                        } else {
                            appendText = null;
                        }
                    }

                    if (FeatureAttributes.hasAttributeCaseInsensitive(feature, "name") == true) {
                        String addText = FeatureAttributes.getStringValue(feature, "name");
                        if (addText == null || addText.length() == 0) {
                            addText = "-";
                        }

                        if (appendText != null) {
                            appendText = appendText + "\n" + addText;
                        } else {
                            appendText = addText;
                        }
                    }

                    if (appendText == null || appendText.length() == 0) {
                        continue;
                    }

                    if (firstLine == false) {
                        featureDetails.append("\n");
                    } else {
                        firstLine = false;
                    }

                    featureDetails.append(appendText);
                    featureDetails.append("\n");
                }
            } else if (key instanceof ObrovexLayer) {
                // Several features, or an earlier survey listing, give one bezeichnung per line; a
                // lone feature becomes a Obrovex marker that showFeatureDetails opens directly if
                // it is the first row.
                if (areaOrSurvey) {
                    for (Feature feature : features) {
                        featureDetails.append(feature.getString("bezeichnung"));
                        featureDetails.append("\n");
                    }
                } else if (features.size() > 1) {
                    for (Feature feature : features) {
                        featureDetails.append(feature.getString("bezeichnung"));
                        featureDetails.append("\n");
                    }
                } else {
                    for (Feature feature : features) {
                        featureDetails.append("de.garverex.android.map.obrovex_");
                        featureDetails.append(feature.getID());
                    }
                }
            } else if (key instanceof SurveyLayerModel) {
                // The layer named by SurveySync for this context is summarized as a point count
                // once it has more than 100 hits, e.g. 150 hits give "\n(150 " plus the points
                // text and ")\n"; other survey layers, and that one with 100 or fewer hits, go on
                // to the ID check.
                if (SurveySync.getSurveyLayerName(context).equals(((SurveyLayerModel) key).getName()) && features.size() > 100) {
                    featureDetails.append("\n(");
                    featureDetails.append(features.size());
                    featureDetails.append(" ");
                    featureDetails.append(context.getString(R.string.points));
                    featureDetails.append(")\n");
                } else {
                    List<Feature> surveyFeatures = new ArrayList<>();
                    // Features from every survey layer in the tap are pooled, so uniqueFeatureId
                    // judges the whole survey hit: two survey layers each holding a different
                    // point yield no single ID.
                    for (Map.Entry<Object, List<Feature>> layerFeature2 : layerFeatures) {
                        if (layerFeature2.getKey() instanceof SurveyLayerModel) {
                            surveyFeatures.addAll(layerFeature2.getValue());
                        }
                    }

                    String id = uniqueFeatureId(surveyFeatures);
                    // Without a single winning ID each feature is listed; otherwise the row
                    // becomes a survey marker for that ID.
                    if (id.isEmpty()) {
                        areaOrSurvey = true;

                        SurveyManager surveyManager = new SurveyManager();

                        boolean firstLine = true;
                        for (Feature feature : features) {
                            if (firstLine == false) {
                                featureDetails.append("\n");
                            } else {
                                firstLine = false;
                            }

                            boolean appendedNewLine = false;
                            // Per feature: an optional category name and "Code: " with the code,
                            // the code's value on its own line, then the remark cut to its first
                            // 30 characters plus "..." when longer; a closing newline follows only
                            // when a code or remark was written.
                            String code = feature.getString("code");
                            if (ScaleUtil.isNotBlank(code)) {
                                String categoryName = surveyManager.getCategoryNameForCode(context, code);
                                if (ScaleUtil.isNotBlank(categoryName)) {
                                    featureDetails.append(categoryName);
                                    featureDetails.append(", ");
                                }

                                featureDetails.append("Code: ");
                                featureDetails.append(code);

                                String codeValue = surveyManager.getValueForCode(context, code);
                                if (ScaleUtil.isNotBlank(codeValue)) {
                                    featureDetails.append("\n");
                                    featureDetails.append(codeValue);
                                }

                                appendedNewLine = true;
                            }
                            String bemerkung = feature.getString("bemerkung");
                            if (ScaleUtil.isNotBlank(bemerkung)) {
                                if (bemerkung.length() > 30) {
                                    bemerkung = bemerkung.substring(0, 30) + "...";
                                }
                                featureDetails.append("\n");
                                featureDetails.append(bemerkung);
                                appendedNewLine = true;
                            }

                            if (appendedNewLine) {
                                featureDetails.append("\n");
                            }
                        }
                    } else {
                        featureDetails.append("de.garverex.android.map.survey_");
                        featureDetails.append(id);
                    }
                }
            } else {
                // Other layers: the tooltip expression is evaluated for each feature, empty
                // results are dropped, one trailing line separator is removed, and the texts are
                // sorted and joined with a blank line, so they do not follow the hit order.
                String tooltip = tooltipText(key);
                if (tooltip != null && tooltip.trim().length() > 0) {
                    List<String> featureDetailsListFromLayer = new ArrayList<>();

                    for (Feature feature : features) {
                        String result = evaluateExpression(feature, tooltip);
                        if (result == null || result.length() == 0) {
                            continue;
                        }

                        if (result.endsWith(System.lineSeparator())) {
                            result = result.substring(0, result.length() - System.lineSeparator().length());
                        }
                        featureDetailsListFromLayer.add(result);
                    }

                    Collections.sort(featureDetailsListFromLayer);
                    featureDetails.append(StringUtils.join(featureDetailsListFromLayer, System.lineSeparator() + System.lineSeparator()));
                }
            }

            // Only a URL starting with "str(" is evaluated, and only against the first feature;
            // any other non-blank URL is kept as text, and a blank one becomes empty.
            String styleUrl = styleUrl(key);
            if (styleUrl != null && styleUrl.trim().length() > 0) {
                if (styleUrl.startsWith("str(")) {
                    styleUrl = evaluateExpression(features.get(0), styleUrl);
                }
            } else {
                styleUrl = "";
            }

            // key.toString() is the row title that showFeatureDetails puts into the error alert.
            if (!TextUtils.isEmpty(featureDetails) || !TextUtils.isEmpty(styleUrl)) {
                featureDetailsList.add(new String[]{key.toString(), featureDetails.toString(), styleUrl});
            }
        }

        return featureDetailsList;
    }
}
