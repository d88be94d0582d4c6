// Stand-in for the trained OCR models, which can't be had: writes src/main/assets/detection.onnx,
// recognition.onnx and dictionary.txt. The detector finds a saturated-colour vehicle and a white plate
// by colour; the recogniser matches the dot glyphs below (drawn as the README tells) with one
// convolution. Both compute their outputs from their inputs with a few ONNX operators.
// Run: java -cp target/test-classes host.StandInModels [folder]
package host;

import app.daynight.OcrSessionGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds both networks by hand instead of from trained weights: glyph gives each dictionary
 * character a dot pattern, from which plateColumns and the recogniser's convolution kernels are
 * derived. Graph collects operator nodes and constant tensors, model wraps them into an opset-13
 * ONNX file, and Proto does the protobuf byte encoding. The dictionary main writes lists the
 * recogniser's output classes after the blank, in the same order.
 */
public final class StandInModels {
    /** The plate syllables of Korean plates; with the digits they make the dictionary. */
    public static final String SYLLABLES = "가나다라마거너더러머버서어저고노도로모보소오조구누두루무부수우주아바사자배하허호";
    public static final String DICTIONARY = "0123456789" + SYLLABLES;
    /** Glyphs are 7 dots tall; a plate is 12 dots tall, its text starts 2 dots from the top and left. */
    public static final int GLYPH_ROWS = 7;
    public static final int PLATE_ROWS = 12;
    public static final int MARGIN = 2;

    private static final String[] DIGITS = {
        ".###.#...##..###.#.###..##...#.###.", "..#...##....#....#....#....#...###.",
        ".###.#...#....#...#...#...#...#####", "#####...#...#.....#.....##...#.###.",
        "...#...##..#.#.#..#.#####...#....#.", "######....####.....#....##...#.###.",
        "..##..#...#....####.#...##...#.###.", "#####....#...#...#...#....#....#...",
        ".###.#...##...#.###.#...##...#.###.", ".###.#...##...#.####....#...#..##..",
    };
    // Initial consonants ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅎ (jamo indices 0 2 3 5 6 7 9 11 12 18), 4 dots by 5.
    private static final int[] CONSONANT_INDEX = {0, 2, 3, 5, 6, 7, 9, 11, 12, 18};
    private static final String[] CONSONANTS = {
        "####...#...#...#...#", "#...#...#...#...####", "#####...#...#...####", "####...#####.#..####",
        "#####..##..##..#####", "#..##..######..#####", ".##..##.#..##..##..#", ".##.#..##..##..#.##.",
        "####.##..##.#..##..#", ".##.####.##.#..#.##.",
    };

    private StandInModels() {
    }

    /** The glyph of a dictionary character: 7 rows of '#' (ink) and '.', 5 dots wide for digits, 7 for syllables. */
    public static String[] glyph(final char c) {
        final String[] rows = new String[GLYPH_ROWS];
        if (c >= '0' && c <= '9') {
            for (int row = 0; row < GLYPH_ROWS; row++) {
                rows[row] = DIGITS[c - '0'].substring(row * 5, row * 5 + 5);
            }
            return rows;
        }
        // Hangul syllables from U+AC00 are numbered initial*588 + vowel*28 + final, so code / 588
        // is the initial consonant, code / 28 % 21 the vowel and code % 28 the final; 가 gives 0, 0
        // and 0, and a syllable with a final or not in SYLLABLES is refused.
        final int code = c - 0xAC00;
        int consonant = -1;
        for (int index = 0; index < CONSONANT_INDEX.length; index++) {
            if (code >= 0 && code / (21 * 28) == CONSONANT_INDEX[index]) {
                consonant = index;
            }
        }
        final int vowel = code / 28 % 21;
        if (consonant < 0 || code % 28 != 0 || SYLLABLES.indexOf(c) < 0) {
            throw new IllegalArgumentException("no glyph for " + c);
        }
        final char[][] dots = new char[GLYPH_ROWS][7];
        for (char[] row : dots) {
            java.util.Arrays.fill(row, '.');
        }
        // ㅏ ㅐ ㅓ stand right of the consonant, ㅗ ㅜ below it.
        final boolean below = vowel == 8 || vowel == 13;
        final int top = below ? 0 : 1;
        final int left = below ? 1 : 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                dots[top + row][left + col] = CONSONANTS[consonant].charAt(row * 4 + col);
            }
        }
        for (int i = 0; i < 7; i++) {
            if (vowel == 0) { dots[i][5] = '#'; dots[3][6] = '#'; }
            if (vowel == 1) { dots[i][4] = '#'; dots[i][6] = '#'; dots[3][5] = '#'; }
            if (vowel == 4) { dots[i][6] = '#'; dots[3][5] = '#'; }
            if (vowel == 8) { dots[6][i] = '#'; dots[5][3] = '#'; }
            if (vowel == 13) { dots[5][i] = '#'; dots[6][3] = '#'; }
        }
        for (int row = 0; row < GLYPH_ROWS; row++) {
            rows[row] = new String(dots[row]);
        }
        return rows;
    }

    /** Width of a plate for the text, in dots: glyphs, 1-dot gaps and the margins. */
    public static int plateColumns(final String text) {
        int columns = 2 * MARGIN - 1;
        for (int i = 0; i < text.length(); i++) {
            columns += glyph(text.charAt(i))[0].length() + 1;
        }
        return columns;
    }

    public static void main(final String[] args) throws IOException {
        final Path folder = Paths.get(args.length > 0 ? args[0] : "src/main/assets");
        Files.createDirectories(folder);
        Files.write(folder.resolve(OcrSessionGate.DETECTION_ASSET), detector());
        Files.write(folder.resolve(OcrSessionGate.RECOGNITION_ASSET), recogniser());
        final StringBuilder dictionary = new StringBuilder();
        for (int i = 0; i < DICTIONARY.length(); i++) {
            dictionary.append(DICTIONARY.charAt(i)).append('\n');
        }
        Files.write(folder.resolve(OcrSessionGate.DICTIONARY_ASSET), dictionary.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("stand-in models written to " + folder);
    }

    /**
     * Input [1,3,320,320] RGB scaled to -1..1; output [1,2,6]: per class (0 vehicle, 1 plate) the box
     * x1, y1, x2, y2 (input pixels, x2 and y2 exclusive), its score (mask pixels over box area) and the class.
     * Vehicle pixels are saturated (max - min channel above 0.6), plate pixels white (every channel above 0.5).
     */
    static byte[] detector() {
        final Graph g = new Graph();
        g.node("ReduceMax", "input", "maxc", Graph.ints("axes", 1), Graph.integer("keepdims", 1));
        g.node("ReduceMin", "input", "minc", Graph.ints("axes", 1), Graph.integer("keepdims", 1));
        g.node("Sub", new String[] {"maxc", "minc"}, "saturation");
        g.node("Greater", new String[] {"saturation", g.scalar("sat_min", 0.6f)}, "vehicle_bool");
        g.node("Greater", new String[] {"minc", g.scalar("white_min", 0.5f)}, "plate_bool");
        g.node("Cast", "vehicle_bool", "vehicle", Graph.integer("to", 1));
        g.node("Cast", "plate_bool", "plate", Graph.integer("to", 1));
        g.node("Concat", new String[] {"vehicle", "plate"}, "masks", Graph.integer("axis", 1));
        g.node("ReduceMax", "masks", "rows", Graph.ints("axes", 3), Graph.integer("keepdims", 0));
        g.node("ReduceMax", "masks", "cols", Graph.ints("axes", 2), Graph.integer("keepdims", 0));
        final String[] edges = {"y1", "y2", "x1", "x2"};
        // ArgMax with select_last_index 0 takes the first row or column that holds any mask pixel,
        // and with 1 the last. When a class matches no pixel, the box is 0,0 to 320,320 with score
        // 0, so the output always has one row per class.
        for (int i = 0; i < 4; i++) {
            g.node("ArgMax", i < 2 ? "rows" : "cols", edges[i] + "_index", Graph.integer("axis", 2),
                    Graph.integer("keepdims", 1), Graph.integer("select_last_index", i % 2));
            g.node("Cast", edges[i] + "_index", edges[i] + (i % 2 == 1 ? "_last" : ""), Graph.integer("to", 1));
        }
        g.node("Add", new String[] {"y2_last", g.scalar("one", 1f)}, "y2");
        g.node("Add", new String[] {"x2_last", "one"}, "x2");
        g.node("Sub", new String[] {"x2", "x1"}, "box_w");
        g.node("Sub", new String[] {"y2", "y1"}, "box_h");
        g.node("Mul", new String[] {"box_w", "box_h"}, "area");
        g.node("ReduceSum", new String[] {"masks", g.int64s("sum_axes", new long[] {2}, 2, 3)}, "count_4d",
                Graph.integer("keepdims", 1));
        g.node("Reshape", new String[] {"count_4d", g.int64s("shape_126", new long[] {3}, 1, 2, 1)}, "count");
        g.node("Div", new String[] {"count", "area"}, "score");
        g.node("Concat", new String[] {"x1", "y1", "x2", "y2", "score", g.floats("classes", new long[] {1, 2, 1}, 0f, 1f)},
                "output", Graph.integer("axis", 2));
        return g.model("detection", new long[] {1, 3, 320, 320}, new long[] {1, 2, 6});
    }

    /**
     * Input [1,3,48,320] RGB scaled to -1..1; output [1,80,C+1] CTC probabilities (blank first, then the
     * dictionary), one step per 4 input columns. Dark pixels are ink; each dictionary glyph (dots of 4 pixels)
     * is a ±1 kernel; a step keeps a character where the best match peaks within ±4 steps and passes 0.7.
     */
    static byte[] recogniser() {
        final int classes = DICTIONARY.length();
        final int kernel = 14;
        final float[] weights = new float[classes * kernel * kernel];
        for (int c = 0; c < classes; c++) {
            final String[] rows = glyph(DICTIONARY.charAt(c));
            // Each dot fills 2 by 2 kernel cells, so a glyph covers width*2 by 14 cells and norm
            // makes a perfect ±1 match score exactly 1; a digit, 5 dots wide, gets 1/140.
            final float norm = 1f / (rows[0].length() * GLYPH_ROWS * 4);
            for (int y = 0; y < kernel; y++) {
                for (int x = 0; x < rows[0].length() * 2; x++) {
                    weights[(c * kernel + y) * kernel + x] = rows[y / 2].charAt(x / 2) == '#' ? norm : -norm;
                }
            }
        }
        final Graph g = new Graph();
        g.node("ReduceMean", "input", "gray", Graph.ints("axes", 1), Graph.integer("keepdims", 1));
        g.node("Less", new String[] {"gray", g.scalar("zero", 0f)}, "ink_bool");
        g.node("Cast", "ink_bool", "ink", Graph.integer("to", 1));
        g.node("AveragePool", "ink", "ink_half", Graph.ints("kernel_shape", 2, 2), Graph.ints("strides", 2, 2));
        g.node("Mul", new String[] {"ink_half", g.scalar("two", 2f)}, "ink_double");
        g.node("Sub", new String[] {"ink_double", g.scalar("one", 1f)}, "signed");
        g.node("Conv", new String[] {"signed", g.floats("glyphs", new long[] {classes, 1, kernel, kernel}, weights)},
                "match", Graph.ints("pads", 0, 0, 0, kernel - 1));
        g.node("ReduceMax", "match", "match_row", Graph.ints("axes", 2), Graph.integer("keepdims", 1));
        g.node("MaxPool", "match_row", "steps", Graph.ints("kernel_shape", 1, 2), Graph.ints("strides", 1, 2));
        g.node("ReduceMax", "steps", "best", Graph.ints("axes", 1), Graph.integer("keepdims", 1));
        g.node("MaxPool", "best", "best_near", Graph.ints("kernel_shape", 1, 9), Graph.ints("pads", 0, 4, 0, 4));
        g.node("GreaterOrEqual", new String[] {"best", "best_near"}, "peak_bool");
        g.node("Greater", new String[] {"best", g.scalar("threshold", 0.7f)}, "strong_bool");
        g.node("And", new String[] {"peak_bool", "strong_bool"}, "keep_bool");
        g.node("Cast", "keep_bool", "keep", Graph.integer("to", 1));
        g.node("Sub", new String[] {"one", "keep"}, "drop");
        g.node("Mul", new String[] {"drop", g.scalar("big", 10f)}, "drop_big");
        // The blank logit is 20 × (0.7 + 10 × drop): 14 on a kept step and 214 elsewhere, while a
        // character's logit is 20 × its match, at most 20. A kept step whose best match is 0.9
        // gives that character 18 against 14; every other step decodes as blank.
        g.node("Add", new String[] {"drop_big", "threshold"}, "blank");
        g.node("Concat", new String[] {"blank", "steps"}, "scores", Graph.integer("axis", 1));
        g.node("Mul", new String[] {"scores", g.scalar("sharpness", 20f)}, "logits_4d");
        g.node("Reshape", new String[] {"logits_4d", g.int64s("shape_1c80", new long[] {3}, 1, classes + 1, 80)}, "logits");
        g.node("Transpose", "logits", "logits_t", Graph.ints("perm", 0, 2, 1));
        g.node("Softmax", "logits_t", "output", Graph.integer("axis", 2));
        return g.model("recognition", new long[] {1, 3, 48, 320}, new long[] {1, 80, classes + 1});
    }

    /** A minimal ONNX (protobuf) writer: the fields of onnx.proto these graphs use, opset 13. */
    static final class Graph {
        private final List<byte[]> nodes = new ArrayList<>();
        private final List<byte[]> initializers = new ArrayList<>();

        void node(final String op, final String input, final String output, final byte[]... attributes) {
            node(op, new String[] {input}, output, attributes);
        }

        void node(final String op, final String[] inputs, final String output, final byte[]... attributes) {
            final Proto node = new Proto();
            for (String input : inputs) {
                node.string(1, input);
            }
            node.string(2, output).string(3, output).string(4, op);
            for (byte[] attribute : attributes) {
                node.bytes(5, attribute);
            }
            nodes.add(node.toBytes());
        }

        String scalar(final String name, final float value) {
            return floats(name, new long[0], value);
        }

        String floats(final String name, final long[] dims, final float... values) {
            final ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float value : values) {
                raw.putFloat(value);
            }
            return tensor(name, dims, 1, raw.array());
        }

        String int64s(final String name, final long[] dims, final long... values) {
            final ByteBuffer raw = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
            for (long value : values) {
                raw.putLong(value);
            }
            return tensor(name, dims, 7, raw.array());
        }

        private String tensor(final String name, final long[] dims, final int type, final byte[] raw) {
            final Proto tensor = new Proto();
            for (long dim : dims) {
                tensor.varint(1, dim);
            }
            initializers.add(tensor.varint(2, type).string(8, name).bytes(9, raw).toBytes());
            return name;
        }

        static byte[] integer(final String name, final long value) {
            return new Proto().string(1, name).varint(3, value).varint(20, 2).toBytes();
        }

        static byte[] ints(final String name, final long... values) {
            final Proto attribute = new Proto().string(1, name);
            for (long value : values) {
                attribute.varint(8, value);
            }
            return attribute.varint(20, 7).toBytes();
        }

        byte[] model(final String name, final long[] inputShape, final long[] outputShape) {
            final Proto graph = new Proto();
            for (byte[] node : nodes) {
                graph.bytes(1, node);
            }
            graph.string(2, name);
            for (byte[] initializer : initializers) {
                graph.bytes(5, initializer);
            }
            graph.bytes(11, valueInfo("input", inputShape)).bytes(12, valueInfo("output", outputShape));
            final Proto opset = new Proto().string(1, "").varint(2, 13);
            return new Proto().varint(1, 7).string(2, "gtlpr stand-in").bytes(7, graph.toBytes())
                    .bytes(8, opset.toBytes()).toBytes();
        }

        private static byte[] valueInfo(final String name, final long[] shape) {
            final Proto dims = new Proto();
            for (long dim : shape) {
                dims.bytes(1, new Proto().varint(1, dim).toBytes());
            }
            final Proto tensorType = new Proto().varint(1, 1).bytes(2, dims.toBytes());
            final Proto type = new Proto().bytes(1, tensorType.toBytes());
            return new Proto().string(1, name).bytes(2, type.toBytes()).toBytes();
        }
    }

    /** Protobuf wire encoding: varint and length-delimited fields. */
    static final class Proto {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Proto varint(final int field, final long value) {
            raw((long) field << 3);
            raw(value);
            return this;
        }

        Proto bytes(final int field, final byte[] value) {
            raw((long) field << 3 | 2);
            raw(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        Proto string(final int field, final String value) {
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        private void raw(long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }
}
