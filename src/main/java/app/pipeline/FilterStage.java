package app.pipeline;

import stage.Stage;
import stage.StageInput;

public abstract class FilterStage extends Stage {

    @Override
    protected final void apply(StageInput input) {
       // The base apply runs first, so any state it sets is overwritten by the branch below.
       super.apply(input);
        boolean finished = isFinished(input);
        if (isEligible(input) && !finished) {
            enqueue(input);
        } else {
            // Input that is ineligible or already finished moves the stage to Integer.MAX_VALUE
            // instead of being queued.
            setState(Integer.MAX_VALUE);
        }
    }

    protected abstract boolean isFinished(StageInput in);

    protected abstract boolean isEligible(StageInput in);

    protected abstract void enqueue(StageInput in);
}
