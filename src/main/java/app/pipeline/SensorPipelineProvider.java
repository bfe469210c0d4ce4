package app.pipeline;

import stage.PipelineProvider;
import stage.Stage;
import stage.StageFactory;

public class SensorPipelineProvider extends PipelineProvider {

    /**
     * Built once per provider, so every buildPipeline call returns the same chain instance.
     */
    private final Stage pipeline = StageFactory.chain(
            new EntryStage(),
            new MiddleStage(),
            new FinalStage());

    @Override
    public Stage buildPipeline() {
        return pipeline;

    }
}
