/*
 * Wraps an ONNX Runtime session whose first input has a fixed shape, keeping one input array,
 * direct float buffer and tensor that every run reuses. create builds the session with XNNPACK
 * options and, for the recognition model, runs it twice before returning. Each inference call goes
 * through prepareInput, which checks the Mat against the input shape and refills the buffer, then
 * runs the session with the same input map. infer returns output 0 as a new float Mat, while
 * inferDecoded passes the raw output array and shape to a FrameProcessor. close disables the model
 * so later prepareInput calls fail.
 */
package app.daynight;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtLoggingLevel;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class OnnxModel implements AutoCloseable {
    public final String modelName;
    public final OrtSession session;
    public final String inputName;
    public final long[] inputShape;
    /**
     * Staging array filled from the Mat before its floats go into inputBuffer; its length is the
     * product of inputShape.
     */
    public final float[] inputArray;
    public final FloatBuffer inputBuffer;
    public final OnnxTensor inputTensor;
    public final Map<String, OnnxTensor> inputMap;
    /**
     * Reused between runs and reallocated only when the output element count changes, so the next
     * infer or inferDecoded call overwrites its contents.
     */
    public float[] outputData;
    /**
     * Set false by close; prepareInput refuses to run once it is false.
     */
    public volatile boolean enabled = true;
    public OnnxModel(String modelName, OrtEnvironment environment, OrtSession session) throws OrtException {
        this.modelName = modelName;
        this.session = session;
        // Only the first input name is used, and inputMap feeds only that one.
        this.inputName = session.getInputNames().iterator().next();
        final NodeInfo info = session.getInputInfo().get(inputName);
        if (info == null || !(info.getInfo() instanceof TensorInfo)) {
            throw new OrtException("Missing tensor input: " + modelName);
        }
        this.inputShape = ((TensorInfo) info.getInfo()).getShape();
        final String label = modelName + " input";
        // Non-positive dimensions, such as dynamic ones, are rejected, and multiplyExact and
        // toIntExact throw ArithmeticException if the count overflows long or int; a shape of [1,
        // 3, 48, 160] gives 23,040 floats, so the direct buffer takes 92,160 bytes.
        long count = 1L;
        for (long dimension : inputShape) {
            if (dimension <= 0L) {
                throw new IllegalArgumentException(label + " must have a fixed positive shape");
            }
            count = Math.multiplyExact(count, dimension);
        }
        final int elements = Math.toIntExact(count);
        this.inputArray = new float[elements];
        // The direct buffer uses native byte order; prepareInput refills it in place on each call,
        // while the tensor built over it and inputMap are passed to every run.
        this.inputBuffer = ByteBuffer.allocateDirect(elements * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.inputTensor = OnnxTensor.createTensor(environment, inputBuffer, inputShape);
        this.inputMap = Collections.singletonMap(inputName, inputTensor);
    }

    /**
     * Builds a session from in-memory model bytes. The options are always closed, and the session
     * is closed here only if it fails before an OnnxModel takes it over.
     */
    public static OnnxModel create(String name, byte[] bytes) throws OrtException {
        final int cores = Runtime.getRuntime().availableProcessors();
        // Thread count for the XNNPACK provider: the recognition model gets every core and the
        // others get half, never less than one; on 8 cores that is 8 versus 4, and on 1 core both
        // are 1.
        final int primary = Math.max(1, cores);
        final int auxiliary = Math.max(1, cores / 2);
        final OrtEnvironment environment = OrtEnvironment.getEnvironment(
                OrtLoggingLevel.ORT_LOGGING_LEVEL_FATAL, "GT_LPR_CORE");
        final OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        OrtSession session = null;
        try {
            options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            // ONNX Runtime's own pools are held at one thread each with sequential execution,
            // while the XNNPACK provider gets its own intra-op count below.
            options.setIntraOpNumThreads(1);
            options.setInterOpNumThreads(1);
            options.setMemoryPatternOptimization(true);
            options.setCPUArenaAllocator(true);
            final HashMap<String, String> providerOptions = new HashMap<>();
            providerOptions.put("intra_op_num_threads", Integer.toString("recognition".equals(name) ? primary : auxiliary));
            options.addXnnpack(providerOptions);
            session = environment.createSession(bytes, options);
            final OnnxModel model = new OnnxModel(name, environment, session);
            // From here the model owns the session, so clearing the local stops the finally block
            // from closing it.
            session = null;
            if ("recognition".equals(name)) {
                // Two warm-up runs for the recognition model only, using whatever the input buffer
                // holds at that point. A failed run closes the model before the throw.
                try {
                    for (int index = 0; index < 2; index++) {
                        model.warmUp();
                    }
                } catch (OrtException | RuntimeException exception) {
                    model.close();
                    throw exception;
                }
            }
            return model;
        } finally {
            if (session != null) {
                session.close();
            }
            options.close();
        }
    }

    /**
     * Rejects a disabled model, or a Mat whose dimension count or any single size differs from
     * inputShape, then copies the whole Mat into the staging array.
     */
    public void prepareInput(Mat input) {
        if (!enabled) {
            throw new IllegalStateException(modelName + " processor is disabled");
        }
        final int dimensions = input.dims();
        if (dimensions != inputShape.length) {
            throw new IllegalArgumentException(modelName + " input dimensions changed");
        }
        final int[] index = new int[dimensions];
        for (int dimension = 0; dimension < dimensions; dimension++) {
            if (input.size(dimension) != inputShape[dimension]) {
                throw new IllegalArgumentException(modelName + " input shape changed");
            }
        }
        // An all-zero index makes get read from the first element onward, filling inputArray
        // completely.
        input.get(index, inputArray);
        ((Buffer) inputBuffer).clear();
        // Clearing before put and flipping after leave position 0 and limit equal to the element
        // count, so the buffer exposes exactly the fresh input.
        inputBuffer.put(inputArray);
        ((Buffer) inputBuffer).flip();
    }

    @Override
    public void close() {
        if (enabled) {
            enabled = false;
        }
        inputTensor.close();
        try {
            session.close();
        } catch (OrtException ignored) {
        }
    }

    /**
     * Runs the session on whatever the buffer holds and checks that output 0 is a non-empty float
     * tensor, reading one value from it; try-with-resources closes the result on exit.
     */
    public void warmUp() throws OrtException {
        try (OrtSession.Result result = session.run(inputMap)) {
            final OnnxValue value = result.get(0);
            if (!(value instanceof OnnxTensor)) {
                throw new IllegalStateException(modelName + " output is not a tensor");
            }
            final FloatBuffer output = ((OnnxTensor) value).getFloatBuffer();
            if (output == null || !output.hasRemaining()) {
                throw new IllegalStateException(modelName + " benchmark output is invalid");
            }
            output.get(output.position());
        }
    }

    /**
     * Runs one inference and copies output 0 into a new CV_32F Mat of the same shape; the copy is
     * needed because the result and its tensor are closed when the try block ends.
     */
    public Mat infer(Mat input) {
        prepareInput(input);
        try (OrtSession.Result result = session.run(inputMap)) {
            final OnnxValue value = result.get(0);
            if (!(value instanceof OnnxTensor)) {
                throw new IllegalStateException(modelName + " output is not a tensor");
            }
            final OnnxTensor tensor = (OnnxTensor) value;
            // Each output dimension must fit in an int and be positive; for an output of [1,
            // 25200, 6], outputData holds 151,200 floats.
            final long[] outputShape = tensor.getInfo().getShape();
            final int[] shape = new int[outputShape.length];
            for (int index = 0; index < outputShape.length; index++) {
                shape[index] = Math.toIntExact(outputShape[index]);
            }
            final String label = modelName + " output";
            long count = 1L;
            for (int dimension : shape) {
                if (dimension <= 0) {
                    throw new IllegalArgumentException(label + " must have a fixed positive shape");
                }
                count = Math.multiplyExact(count, dimension);
            }
            final int totalElements = Math.toIntExact(count);
            if (outputData == null || outputData.length != totalElements) {
                outputData = new float[totalElements];
            }
            final FloatBuffer buffer = tensor.getFloatBuffer();
            // The tensor's float buffer must hold exactly the computed element count, or the run
            // is treated as invalid.
            if (buffer == null || buffer.remaining() != totalElements) {
                throw new IllegalStateException(modelName + " output buffer is invalid");
            }
            buffer.get(outputData);
            final Mat output = new Mat(shape, CvType.CV_32F);
            output.put(new int[shape.length], outputData);
            return output;
        } catch (OrtException exception) {
            // ONNX Runtime failures surface as an unchecked IllegalStateException carrying the
            // model name.
            throw new IllegalStateException(modelName + " processing failed", exception);
        }
    }

    /**
     * Does the same run and checks as infer, but instead of building a Mat it hands outputData and
     * the int shape to the processor and returns whatever that produces.
     */
    public Object inferDecoded(Mat input, FrameProcessor processor) {
        prepareInput(input);
        try (OrtSession.Result result = session.run(inputMap)) {
            final OnnxValue value = result.get(0);
            if (!(value instanceof OnnxTensor)) {
                throw new IllegalStateException(modelName + " output is not a tensor");
            }
            final OnnxTensor tensor = (OnnxTensor) value;
            final long[] outputShape = tensor.getInfo().getShape();
            final int[] shape = new int[outputShape.length];
            for (int index = 0; index < outputShape.length; index++) {
                shape[index] = Math.toIntExact(outputShape[index]);
            }
            final String label = modelName + " output";
            long count = 1L;
            for (int dimension : shape) {
                if (dimension <= 0) {
                    throw new IllegalArgumentException(label + " must have a fixed positive shape");
                }
                count = Math.multiplyExact(count, dimension);
            }
            final int totalElements = Math.toIntExact(count);
            if (outputData == null || outputData.length != totalElements) {
                outputData = new float[totalElements];
            }
            final FloatBuffer buffer = tensor.getFloatBuffer();
            if (buffer == null || buffer.remaining() != totalElements) {
                throw new IllegalStateException(modelName + " output buffer is invalid");
            }
            buffer.get(outputData);
            // The processor gets outputData itself, not a copy, so anything it keeps is
            // overwritten by the next call when the length stays the same.
            return processor.process(outputData, shape);
        } catch (OrtException exception) {
            throw new IllegalStateException(modelName + " processing failed", exception);
        }
    }
}
