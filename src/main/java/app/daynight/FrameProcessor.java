package app.daynight;

/**
 * Decodes one model output. The array is the model's shared output buffer, which the next run
 * overwrites, so an implementation copies what it keeps.
 */
public interface FrameProcessor {

    Object process(float[] data, int[] shape);
}
