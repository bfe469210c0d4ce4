/*
 * Drives one GNSS position request for a button or menu icon: it checks availability, asks for
 * location permission when needed, shows a non-cancelable progress dialog, and reports the fix to
 * the caller's callback. The session field doubles as the running flag that toggle checks, and
 * releaseSession nulls it. The state field holds the latest accepted fix and is reset to an empty
 * fix on cancel and on each new position. Incoming fixes are screened for a usable coordinate,
 * then either delivered directly or, when tilt data exists, held in the dialog until the tilt
 * status lets the user confirm.
 */
package app.mapintent;

import app.config.AppConstants;
import app.gnss.GnssFix;
import app.gnss.GnssLocationProvider;
import host.MapHost;
import app.ui2.UiHelper;
import app.util.ScaleUtil;

import de.garverex.android.map.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.locationtech.jts.geom.Coordinate;

public class LocationRequestHelper {
    /**
     * Receives the final fix; it is called only through dispatchResult.
     */
    private final GnssLocationProvider.PositionCallback resultListener;
    /**
     * Set by startSession from the availability outcome; updateIcon tints the icon and enables the
     * control only while this is true.
     */
    protected boolean started = false;
    /**
     * Non-null from startSession until releaseSession; toggle treats a non-null value as a request
     * in progress.
     */
    private GnssLocationProvider session;
    /**
     * Latest accepted fix, or EMPTY when there is none; resetSession delivers whatever is stored
     * here.
     */
    private GnssFix state = GnssFix.EMPTY;
    private ProgressDialog progressDialog;
    /**
     * Provider callback that screens each fix, stores a usable one and then either delivers it or
     * hands over to the dialog.
     */
    private GnssLocationProvider.PositionCallback locationCallback = new GnssLocationProvider.PositionCallback() {
        @Override
        public void onPosition(GnssFix fix) {
            // The session is stopped and cleared before the fix is examined, so none of the exit
            // paths below leaves a running session.
            releaseSession(session);
            clearState();

            // On a finishing or destroyed activity no dialog message or toast is shown; only the
            // cleanup runs.
            if (activity.isFinishing()) {
                dismissProgress();
                UiHelper.unlockOrientation(activity);
                return;
            } else if (activity.isDestroyed()) {
                dismissProgress();
                UiHelper.unlockOrientation(activity);
                return;
            }

            Coordinate coordinate = fix.coordinate;
            // A fix is unusable when its coordinate is missing or NaN, or when x or y is exactly
            // zero; for example (0, 52.1) is rejected even though both values are numbers.
            if (
                    coordinate == null ||
                    coordinate.x == 0 || coordinate.y == 0 ||
                    Double.isNaN(coordinate.x) || Double.isNaN(coordinate.y)
            ) {
                dismissProgress();

                String message = getResString(R.string.positionUnavailable);
                // A fix flagged valid but lacking a usable coordinate gets the extra detail text
                // appended to the toast.
                if (fix.valid) {
                    message += " - " + getResString(R.string.positionUnavailableDetail);
                }
                UiHelper.showShortToastTextAsync(activity, message);

                UiHelper.unlockOrientation(activity);
                return;
            }

            // Stored before the icon update so that the tint reflects this fix.
            state = fix;

            updateIcon();

            // Without a dialog the fix is only stored and shown through the icon tint; nothing is
            // delivered here.
            if (progressDialog != null) {
                StringBuilder message = new StringBuilder();

                // Counts as over the limit when speed exceeds heading, or accuracy exceeds
                // heading. For speed 4.0 and heading 3.0, the limit text is shown with the
                // formatted speed in parentheses, and the positive button is revealed so the user
                // can re-check.
                if (
                        fix.speed != null && fix.heading != null && (
                                fix.speed > fix.heading ||
                                (state.accuracy != null && state.accuracy > state.heading)
                        )
                ) {
                    message
                            .append(getResString(R.string.limitExceeded))
                            .append(" (")
                            .append(ScaleUtil.formatDecimal(fix.speed.floatValue(), 2))
                            .append(")");
                    if (progressDialog != null) {
                        progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                        progressDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                        message
                                .append("\n")
                                .append(getResString(R.string.positiveButtonHint));
                        progressDialog.setMessage(message.toString());
                    }
                } else if (!state.tiltData.available) {
                    dispatchResult(state);

                    dismissProgress();
                    UiHelper.unlockOrientation(activity);
                    releaseSession(session);
                } else {
                    // Tilt data is present, so the tilt status decides whether the dialog keeps
                    // waiting or the request finishes.
                    updateDialogStatus();
                }
            }
        }
    };
    private final Activity activity;
    private MenuItem menuItem;
    private final ImageView imageView;
    private final AppConstants settings;

    /**
     * Either view may be absent; updateIcon does nothing when both the image view and the menu
     * item are null.
     */
    public LocationRequestHelper(
            Activity activity, GnssLocationProvider.PositionCallback resultProcessor,
            ImageView imageView, AppConstants settings
    ) {
        this.activity = activity;
        this.resultListener = resultProcessor;
        this.imageView = imageView;
        this.settings = settings;
    }

    /**
     * Ends the request and delivers the stored fix, which is EMPTY if no usable fix was accepted.
     */
    private void resetSession() {
        dismissProgress();

        dispatchResult(this.state);

        releaseSession(this.session);
        UiHelper.unlockOrientation(activity);
    }

    private void startRequest(Activity activity, boolean showDialog) {
        // Without permission, a MapHost activity gets the request retried through the passed
        // Runnable; any other activity only has permission requested, and nothing here resumes the
        // request.
        if (
                GnssLocationProvider.lacksLocationPermission(activity)
        ) {
            if (activity instanceof MapHost) {
                GnssLocationProvider.requestPermissionThen(
                        (MapHost) activity,
                        new Runnable() {
                            @Override
                            public void run() {
                                requestLocation(activity, showDialog);
                            }
                        }
                );
            } else {
                GnssLocationProvider.requestPermission(activity);
            }
        } else {
            requestLocation(activity, showDialog);
        }
    }

    private void requestLocation(Activity activity, boolean showDialog) {
        // Undone with UiHelper.unlockOrientation when the request finishes, is cancelled or fails
        // to start.
        UiHelper.applyDisplayOrientation(activity);

        if (showDialog) {
            // The dialog is built only when asked for; since it is not cancelable, back presses
            // and outside touches do not close it, so its buttons are the only way out.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.locatingTitle);
            progressDialog.setMessage(activity.getString(R.string.locatingMessage));
            progressDialog.setButton(
                    Dialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel stops the session and drops any held fix without delivering
                            // it.
                            releaseSession(session);
                            clearState();

                            UiHelper.unlockOrientation(activity);

                            progressDialog = null;
                        }
                    }
            );
            // A null listener here only creates the button; its real click handler is attached
            // after show().
            progressDialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.confirm), (DialogInterface.OnClickListener) null);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // getButton returns the button only once the dialog is shown, and a listener set
            // directly on the button view keeps the dialog open on click, so the hidden positive
            // button can later serve as re-check or confirm.
            progressDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this::onRetryClicked);
            progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        }

        try {
            // Starts with the tile name from settings and this helper's callback. Any exception
            // while starting rolls back the dialog, session and orientation, then shows the error
            // text in a toast.
            session.startLocation(activity, settings.getTileName(), 0, locationCallback);
        } catch (Exception e) {
            dismissProgress();
            releaseSession(session);
            UiHelper.unlockOrientation(activity);
            UiHelper.showShortToastText(activity, getResString(R.string.locationStartError) + e.getLocalizedMessage());
        }
    }

    /**
     * Stops the given provider and clears the field; a null argument does nothing, so repeated
     * calls after the first have no effect.
     */
    private void releaseSession(GnssLocationProvider session) {
        if (session != null) {
            session.stop();
            this.session = null;
        }
    }

    /**
     * Returns true only when a session exists and checkAvailability yields null or an empty map; a
     * null session also shows the provider-missing toast.
     */
    private boolean hasNoResults(Activity activity, GnssLocationProvider session) {
        if (session == null) {
            UiHelper.showShortToastText(activity, getResString(R.string.providerMissing));

            return false;
        }

        // Any reported entry blocks the request
        HashMap map = session.checkAvailability(activity, settings.getTileName());
        if (map != null && !map.isEmpty()) {
            Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
            return false;
        }

        return true;
    }

    /**
     * OFF or INVALID shows the tilt-off text, and POWERON or INITIALIZE shows the initializing
     * text; either way the positive button becomes a confirm that finishes with the current fix.
     * Any other status, missing tilt data or a missing dialog finishes at once.
     */
    private void updateDialogStatus() {
        if (state.tiltData.available) {
            StringBuilder messageBuf = new StringBuilder();

            if (
                    Objects.equals(state.tiltData.tiltStatus, "OFF") ||
                    Objects.equals(state.tiltData.tiltStatus, "INVALID")
            ) {
                messageBuf.append(activity.getString(R.string.tiltOff));
            } else if (
                    Objects.equals(state.tiltData.tiltStatus, "POWERON") ||
                    Objects.equals(state.tiltData.tiltStatus, "INITIALIZE")
            ) {
                messageBuf.append(activity.getString(R.string.tiltInitializing));
            }

            if (progressDialog != null && messageBuf.length() > 0) {
                messageBuf.append("\n").append(activity.getString(R.string.positiveButtonHint));
                progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                progressDialog.setMessage(messageBuf);
                // Replaces the re-check listener, so pressing the button now ends the request
                // instead of re-evaluating.
                progressDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(this::onCancelClicked);
            } else {
                resetSession();
            }
        } else {
            resetSession();
        }
    }

    /**
     * The field is nulled after dismissing, so later calls skip the dismiss.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private Context getContext() {
        return activity;
    }

    private String getResString(int resId) {
        return getContext().getString(resId);
    }

    private void onCancelClicked(View view) {
        resetSession();
    }

    /**
     * Initial positive-button action: it re-evaluates the tilt status of the stored fix without
     * asking the provider for a new one.
     */
    private void onRetryClicked(View view) {
        updateDialogStatus();
    }

    private void dispatchResult(GnssFix state) {
        resultListener.onPosition(state);
    }

    /**
     * Creates a fresh provider each time and starts the request only if availability shows no
     * problems; otherwise it marks the helper stopped and refreshes the icon. Returns whether the
     * request was started.
     */
    private boolean startSession(boolean showDialog) {
        session = new GnssLocationProvider();

        if (hasNoResults(activity, session)) {
            started = true;
            startRequest(activity, showDialog);

            return true;
        } else {
            started = false;
            updateIcon();
        }

        return false;
    }

    private void clearState() {
        state = GnssFix.EMPTY;
    }

    /**
     * While started, the tint is the default colour if the fix lacks a coordinate, speed or
     * heading. Otherwise it is red when speed exceeds heading and green if not, so speed 2 with
     * heading 5 gives green. A tilt status that would hold the dialog turns it yellow instead.
     * When not started, no tint is applied and the control is disabled.
     */
    protected void updateIcon() {
        Drawable icon = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.location_icon);

        if (imageView != null || menuItem != null) {
            if (started) {
                int tint;

                if (state.hasNoCoordinate() || state.speed == null || state.heading == null) {
                    tint = androidx.core.content.ContextCompat.getColor(getContext(), R.color.iconDefault);
                } else {
                    tint =
                            state.speed > state.heading ?
                                    Color.RED : Color.GREEN;
                }

                if (
                        state.tiltData.available &&
                        (
                                Objects.equals(state.tiltData.tiltStatus, "OFF") ||
                                Objects.equals(state.tiltData.tiltStatus, "INVALID") ||
                                Objects.equals(state.tiltData.tiltStatus, "POWERON") ||
                                Objects.equals(state.tiltData.tiltStatus, "INITIALIZE")
                        )
                ) {
                    tint = Color.YELLOW;
                }

                if (icon != null) icon.setTint(tint);
            }

            // The image view takes precedence; the menu item is used only when there is no image
            // view.
            if (imageView != null) {
                imageView.setEnabled(started);
                imageView.setImageDrawable(icon);
            } else if (menuItem != null) {
                menuItem.setEnabled(started);
                menuItem.setIcon(icon);
            }
        }
    }

    /**
     * Always shows the progress dialog; returns false when the availability check blocks the
     * start.
     */
    public boolean startLocating() {
        return startSession(true);
    }

    /**
     * Stops a running location request, else starts one.
     */
    public void toggle() {
        if (session != null) {
            resetSession();
        } else {
            startLocating();
        }
    }
}
