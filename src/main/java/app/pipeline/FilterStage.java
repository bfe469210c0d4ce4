package app.pipeline;

import com.otaliastudios.cameraview.engine.action.ActionHolder;
import com.otaliastudios.cameraview.engine.action.BaseAction;

public abstract class FilterStage extends BaseAction {

    @Override
    protected final void onStart(ActionHolder input) {
       // The base onStart runs first, so any state it sets is overwritten by the branch below.
       super.onStart(input);
        boolean finished = isFinished(input);
        if (isEligible(input) && !finished) {
            enqueue(input);
        } else {
            // Input that is ineligible or already finished moves the stage to Integer.MAX_VALUE
            // instead of being queued.
            setState(Integer.MAX_VALUE);
        }
    }

    protected abstract boolean isFinished(ActionHolder in);

    protected abstract boolean isEligible(ActionHolder in);

    protected abstract void enqueue(ActionHolder in);
}
