package app.map;

/**
 * receives an integer result code
 */
public interface LayerHost {

    /**
     * @param code result code
     */
    void onDone(int code);

}
