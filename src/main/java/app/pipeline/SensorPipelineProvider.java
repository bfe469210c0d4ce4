/*
 * Supplies, as one action, a sequence that resets exposure, then focus, then white balance, in
 * that order. The wrapper hands out the same chain on every getAction call.
 */
package app.pipeline;

import com.otaliastudios.cameraview.engine.action.ActionWrapper;
import com.otaliastudios.cameraview.engine.action.Actions;
import com.otaliastudios.cameraview.engine.action.BaseAction;
import com.otaliastudios.cameraview.engine.meter.ExposureReset;
import com.otaliastudios.cameraview.engine.meter.FocusReset;
import com.otaliastudios.cameraview.engine.meter.WhiteBalanceReset;

public class SensorPipelineProvider extends ActionWrapper {

    /**
     * Built once per provider, so every getAction call returns the same chain instance.
     */
    private final BaseAction pipeline = Actions.sequence(
            new ExposureReset(),
            new FocusReset(),
            new WhiteBalanceReset());

    @Override
    public BaseAction getAction() {
        return pipeline;

    }
}
