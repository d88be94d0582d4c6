/*
 * Keeps the history of one detected region. updateDetection records its bounding rectangles,
 * counts confident detections and smooths its class label with group votes. addReading adds
 * normalized OCR readings to a rolling history held in parallel arrays and sets displayText once
 * enough readings agree, after which later readings are ignored. isPending reports whether the
 * tracker is still waiting for readings. resetEntries and copyFrom clear the history or take it
 * over from another tracker.
 */
package app.daynight;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Tracks one detected region across frames and keeps its OCR result stable
 * by voting over the most recent text readings.
 */
public final class TextTracker {
    public final int id;
    public final ArrayList candidates = new ArrayList<>();
    public long pendingTime = -1;
    public long updateTime = -1;
    /**
     * Set to SystemClock.elapsedRealtime() whenever addReading stores a reading, or gets an empty
     * plate-mode reading while history exists; resetEntries sets it to 0, which isPending treats
     * as no reading.
     */
    public long lastEntryTime = -1;
    /**
     * Parallel arrays: slot i of each array describes the same reading, oldest first, and slots
     * 0..entryCount-1 are in use; addReading uses at most 3 slots when Recognizer.shortHistory is
     * set, otherwise all 5.
     */
    public final String[] entryTexts = new String[5];
    public final float[] entryConfidences = new float[5];
    public final long[] entryBestTimes = new long[5];
    public final long[] entryStartTimes = new long[5];
    public final long[] entryEndTimes = new long[5];
    public final long[] entryMaxQualities = new long[5];
    public final long[] entryGbs = new long[5];
    public final int[] entryCodes = new int[5];
    public final int[] entryKinds = new int[5];
    public int entryCount = 0;
    public String pendingText = "";
    public String confirmedText = "";
    public String confirmedLabel = "";
    /**
     * Voted result; once non-empty, addReading returns at once and isPending returns false, until
     * resetEntries clears it.
     */
    public String displayText = "";
    public String lastText = "";
    public long lastCode = -1;
    public int lastLabel = 0;
    /**
     * Last valid normalized reading of the current run, with labelAStreak counting how many
     * consecutive readings matched it case-insensitively; an empty or invalid reading clears both.
     */
    public String label0Streak = "";
    public int labelAStreak = 0;
    public int curSrcDivId = 0;
    public Mat frameMat = null;
    public int update = 0;
    public long lastUpdateTime = 0;
    public Rect lastInfo1;
    public Rect prevInfo;
    /**
     * Vote counters for label groups 1 and 2, each kept within 0..20; a detection in one group
     * raises its counter and lowers the other.
     */
    public int ZoomData;
    public int beyondMaxZoomCount;
    public float lastScoreStub;
    public int passCin3;
    public int rectCount;
    public boolean sameSpotTotal;
    public boolean isPaused;
    public boolean hasHint;
    public boolean isBlocked;
    public List results = Collections.EMPTY_LIST;
    public long reportTime = -1;
    public long announceTime = -1;
    public long saveTime = -1;

    public boolean active;
    public long firstSeenTime;
    public boolean visible;
    public long lastSeenTime;
    public double smoothX;
    public double smoothY;
    public double smoothWidth;
    public double smoothHeight;
    public double speedX;
    public double speedY;
    public double sharpness;
    public boolean cropped;
    public boolean locked;
    public boolean enhanced;
    public boolean stable;
    public boolean matched;
    public boolean confirmed;
    public boolean announced;
    public int frameCount;
    public double brightness;
    public int skipCount;
    public boolean flagged;
    public int retryCount;
    public boolean verified;
    public int stage;
    public boolean pinned;
    public boolean merged;
    public boolean ignored;
    public boolean lost;
    public long confirmTime;
    public int colorCode;
    public int plateType;
    public int regionCode;
    public double areaRatio;
    public int lineCount;
    public double aspectRatio;
    public int charCount;
    public boolean reported;
    public int digitCount;
    public long ocrStartTime;
    public boolean retried;
    public long ocrEndTime;
    public int hangulCount;
    public boolean expired;
    public int errorCount;
    public double offsetX;
    public boolean dirty;
    public double offsetY;
    public boolean selected;
    public double scaleX;
    public int cropX;
    public double scaleY;
    public int cropY;
    public int cropWidth;
    public int cropHeight;
    public int frameWidth;
    public int frameHeight;
    public int lastDx;
    public int lastDy;
    public int stillFrames;
    public int movingFrames;
    public int sharpFrames;
    public byte[] imageData;
    public int blurFrames;
    public byte[] thumbnailData;
    public int ocrAttempts;
    public TrackState trackInfo;
    public int ocrFailures;
    public long frameTime;
    public double minScore;
    public double maxScore;
    public boolean saved;
    public boolean hasFrame;
    public int state;
    public boolean moving;
    public Rect cropRect;
    public float blurScore;
    public boolean occluded;

    /**
     * resetEntries fills the entry arrays with empty strings and -1 times, so lastEntryTime starts
     * at 0.
     */
    public TextTracker(int id) {
        SystemClock.elapsedRealtime();
        this.id = id;
        resetEntries();
    }

    public final void updateDetection(Detection2 detection, long timestamp) {
        // The previous bounds are kept as a separate copy before lastInfo1 is replaced by a fresh
        // copy of the detection's bounds.
        prevInfo = lastInfo1 == null ? null :
                new Rect(lastInfo1.x, lastInfo1.y, lastInfo1.width, lastInfo1.height);
        lastInfo1 = new Rect(detection.bounds.x, detection.bounds.y, detection.bounds.width, detection.bounds.height);
        int newLabel = detection.classId;
        int newGroup = Recognizer.labelGroup(newLabel);
        // On the first update, or when the current label is in group 0, the new label is taken
        // directly, with no vote.
        if (update == 0 || Recognizer.labelGroup(lastLabel) == 0) { lastLabel = newLabel; }
        // Votes for the two label groups decide when the label may switch group
        if (newGroup == 1) {
            ZoomData = Math.min(20, ZoomData + 1);
            beyondMaxZoomCount = Math.max(0, beyondMaxZoomCount - 1);
        } else if (newGroup == 2) {
            beyondMaxZoomCount = Math.min(20, beyondMaxZoomCount + 1);
            ZoomData = Math.max(0, ZoomData - 1);
        }
        // A label from the other group is adopted only once its group leads by 3; e.g. from
        // ZoomData 0 and beyondMaxZoomCount 5, group-1 detections give 1/4, 2/3, 3/2, then 4/1,
        // and the fourth switches the label.
        if (newGroup == 1 && ZoomData >= beyondMaxZoomCount + 3) {
            lastLabel = newLabel;
        } else if (newGroup == 2 && beyondMaxZoomCount >= ZoomData + 3) {
            lastLabel = newLabel;
        } else if (Recognizer.labelGroup(lastLabel) == newGroup) {
            lastLabel = newLabel;
        }
        lastScoreStub = detection.confidence;
        // passCin3 counts consecutive detections that Recognizer.isConfident rejects; a confident
        // detection resets it to 0.
        if (Recognizer.isConfident(detection)) { passCin3 = 0; } else { passCin3++; }
        lastUpdateTime = timestamp;
        rectCount = 0;
        sameSpotTotal = true;
        // update counts detections; the plate-mode fast path in addReading needs at least 2.
        update++;
    }

    /**
     * Also clears the voting state, including displayText, so a result must be voted again;
     * lastEntryTime becomes 0 rather than -1.
     */
    public final void resetEntries() {
        Arrays.fill(entryTexts, "");
        Arrays.fill(entryConfidences, 0.0f);
        Arrays.fill(entryBestTimes, -1L);
        Arrays.fill(entryStartTimes, -1L);
        Arrays.fill(entryEndTimes, -1L);
        Arrays.fill(entryMaxQualities, -1L);
        Arrays.fill(entryGbs, -1L);
        entryCount = 0;
        lastEntryTime = 0;
        lastCode = -1;
        label0Streak = "";
        labelAStreak = 0;
        displayText = "";
        curSrcDivId = 0;
    }

    /**
     * Stores one reading, then tries in turn exact agreement, per-position character voting in
     * plate mode, and a run of identical readings; the first that succeeds sets displayText.
     * frameId is kept in entryGbs.
     */
    public final void addReading(String rawText, float confidence, long bestTime, long endTime, long maxQuality, long frameId) {
        if (!displayText.isEmpty()) { return; }
        String text = Recognizer.normalize(rawText);
        // An invalid reading is handled as an empty one.
        if (!Recognizer.isValid(text)) { text = ""; }
        long nowTime = SystemClock.elapsedRealtime();
        // In plate mode an empty reading is not stored; it only refreshes lastEntryTime when
        // history exists, which keeps isPending true.
        if (Recognizer.plateMode && text.isEmpty()) {
            if (entryCount > 0) { lastEntryTime = nowTime; }
            return;
        }
        // Drop the oldest entry when the history is full
        if (entryCount >= (Recognizer.shortHistory ? 3 : 5)) {
            int kept = entryCount - 1;
            if (kept > 0) {
                System.arraycopy(entryTexts, 1, entryTexts, 0, kept);
                System.arraycopy(entryConfidences, 1, entryConfidences, 0, kept);
                System.arraycopy(entryBestTimes, 1, entryBestTimes, 0, kept);
                System.arraycopy(entryStartTimes, 1, entryStartTimes, 0, kept);
                System.arraycopy(entryEndTimes, 1, entryEndTimes, 0, kept);
                System.arraycopy(entryMaxQualities, 1, entryMaxQualities, 0, kept);
                System.arraycopy(entryGbs, 1, entryGbs, 0, kept);
            }
            entryTexts[kept] = "";
            entryConfidences[kept] = 0.0f;
            entryBestTimes[kept] = -1;
            entryStartTimes[kept] = -1;
            entryEndTimes[kept] = -1;
            entryMaxQualities[kept] = -1;
            entryGbs[kept] = -1;
            entryCount = kept;
        }
        entryTexts[entryCount] = text;
        entryConfidences[entryCount] = Math.max(0.0f, Math.min(1.0f, confidence));
        entryBestTimes[entryCount] = bestTime;
        entryStartTimes[entryCount] = -1;
        entryEndTimes[entryCount] = endTime;
        entryMaxQualities[entryCount] = maxQuality;
        entryGbs[entryCount] = frameId;
        entryCount++;
        lastEntryTime = nowTime;
        String best = "";
        // For each valid reading, oldest first, count the stored readings equal to it ignoring
        // case, and how many of those have confidence of at least 0.62. The first reading wins if
        // it has 3 matches, or, in plate mode after 2 updates, 2 strong matches with no stored
        // reading one character longer or shorter at an end.
        for (int i = 0; i < entryCount; i++) {
            String s = Recognizer.normalize(entryTexts[i]);
            if (!Recognizer.isValid(s)) { continue; }
            int count = 0;
            int strongCount = 0;
            for (int j = 0; j < entryCount; j++) {
                String other = Recognizer.normalize(entryTexts[j]);
                if (Recognizer.isValid(other) && other.equalsIgnoreCase(s)) {
                    count++;
                    if (entryConfidences[j] >= 0.62f) { strongCount++; }
                }
            }
            if ((Recognizer.plateMode && update >= 2 && strongCount >= 2 && !hasNearVariant(s)) || count >= 3) {
                best = s;
                break;
            }
        }
        // No exact agreement: build a string by per-position character voting
        if (best.isEmpty() && Recognizer.plateMode && Recognizer.plateMode && entryCount >= 3) {
            int bestCount = 0;
            int bestLen = entryTexts[entryCount - 1].length();
            // Choose the most common reading length; scanning newest first with a strict
            // comparison means a tie goes to the newer reading's length.
            for (int i = entryCount - 1; i >= 0; i--) {
                int len = entryTexts[i].length();
                int count = 0;
                for (int j = 0; j < entryCount; j++) {
                    if (entryTexts[j].length() == len) { count++; }
                }
                if (count > bestCount) {
                    bestCount = count;
                    bestLen = len;
                }
            }
            if (bestCount >= 3) {
                // Integer ceiling of 60% of bestCount: 3 readings need 2 votes per position, 4 or
                // 5 need 3.
                int minVotes = (bestCount * 60 + 99) / 100;
                StringBuilder sb = new StringBuilder(bestLen);
                boolean valid = true;
                // At each position the character with most votes among readings of bestLen wins,
                // ties going to the earliest reading; one weak position rejects the whole string.
                for (int pos = 0; pos < bestLen; pos++) {
                    char bestChar = 0;
                    int charCount = 0;
                    for (int i = 0; i < entryCount; i++) {
                        String s = entryTexts[i];
                        if (s.length() != bestLen) { continue; }
                        char c = s.charAt(pos);
                        int votes = 0;
                        for (int j = 0; j < entryCount; j++) {
                            String other = entryTexts[j];
                            if (other.length() == bestLen && other.charAt(pos) == c) { votes++; }
                        }
                        if (votes > charCount) {
                            charCount = votes;
                            bestChar = c;
                        }
                    }
                    if (charCount < minVotes || bestChar == 0) {
                        valid = false;
                        break;
                    }
                    sb.append(bestChar);
                }
                if (valid) {
                    String built = Recognizer.normalize(sb.toString());
                    // The built text must be 6 to 10 characters of only digits and Hangul
                    // syllables, with at least 4 digits and 1 syllable; any other character zeroes
                    // digits and stops the scan, so the check below fails.
                    if (built != null && built.length() >= 6 && built.length() <= 10) {
                        int digits = 0;
                        int hangul = 0;
                        for (int i = 0; i < built.length(); i++) {
                            char c = built.charAt(i);
                            if (Character.isDigit(c)) { digits++; continue; }
                            // Hangul syllables block
                            if (c >= 0xAC00 && c <= 0xD7A3) { hangul++; continue; }
                            digits = 0; break;
                        }
                        if (digits >= 4 && hangul >= 1 && !hasNearVariant(built)) {
                            int nearCount = 0;
                            // At least 3 stored readings of the chosen length must differ from the
                            // built text in at most one position; if normalize changed its length,
                            // no reading counts as near.
                            for (int i = 0; i < entryCount; i++) {
                                String s = entryTexts[i];
                                if (s.length() != bestLen) { continue; }
                                int diff = 0;
                                if (s.length() != built.length()) { diff = Integer.MAX_VALUE; }
                                else {
                                    for (int pos = 0; pos < s.length(); pos++) {
                                        if (s.charAt(pos) != built.charAt(pos)) { diff++; }
                                    }
                                }
                                if (diff <= 1) { nearCount++; }
                            }
                            if (nearCount >= 3) { best = built; }
                        }
                    }
                }
            }
        }
        if (!best.isEmpty()) { displayText = best; return; }
        // An empty reading can reach here only outside plate mode; it breaks the run of identical
        // readings.
        if (text.isEmpty()) {
            label0Streak = "";
            labelAStreak = 0;
            return;
        }
        String normalized = Recognizer.normalize(text);
        if (!Recognizer.isValid(normalized)) {
            label0Streak = "";
            labelAStreak = 0;
            return;
        }
        // Three identical readings in a row, or three stored copies of it anywhere in the history,
        // show the new text; e.g. readings A, B, A, A give a run of 2 but 3 stored copies, so A is
        // shown.
        if (label0Streak.equalsIgnoreCase(normalized)) { labelAStreak++; }
        else {
            label0Streak = normalized;
            labelAStreak = 1;
        }
        int sameCount = 0;
        for (int i = 0; i < entryCount; i++) {
            String s = Recognizer.normalize(entryTexts[i]);
            if (!Recognizer.isValid(s)) { continue; }
            if (s.equalsIgnoreCase(normalized)) { sameCount++; }
        }
        if (labelAStreak >= 3 || sameCount >= 3) { displayText = text; }
    }

    /** Whether a stored reading is the given text with one character more or less at either end. */
    public final boolean hasNearVariant(String text) {
        String t = Recognizer.normalize(text);
        if (!Recognizer.isValid(t)) { return false; }
        for (int i = 0; i < entryCount; i++) {
            String s = Recognizer.normalize(entryTexts[i]);
            if (!Recognizer.isValid(s) || s.equalsIgnoreCase(t)) { continue; }
            // Only readings whose length differs by exactly one are compared, e.g. 1234 and 12345
            // match as a prefix, and 2345 and 12345 match as a suffix.
            if (Math.abs(s.length() - t.length()) != 1) { continue; }
            String shorter = s.length() < t.length() ? s : t;
            String longer = s.length() <= t.length() ? t : s;
            if (longer.startsWith(shorter) || longer.endsWith(shorter)) { return true; }
        }
        return false;
    }

    /**
     * True when any stored reading is still valid after normalization.
     */
    public final boolean hasText() {
        for (int i = 0; i < entryCount; i++) {
            String s = Recognizer.normalize(entryTexts[i]);
            if (Recognizer.isValid(s)) { return true; }
        }
        return false;
    }

    /**
     * True only while history exists, no result is shown, no pause, hint or block flag is set, and
     * the last reading is recent: e.g. with lastEntryTime 10000 and now 11200 it is pending in
     * plate mode (1500 ms limit) but not otherwise (1000 ms).
     */
    public final boolean isPending(long now) {
        long limit = Recognizer.plateMode ? 1500 : 1000;
        if (entryCount <= 0) { return false; }
        if (!displayText.isEmpty()) { return false; }
        // Outside plate mode a full history ends the wait even though no result was voted.
        if (!Recognizer.plateMode && entryCount >= (Recognizer.shortHistory ? 3 : 5)) { return false; }
        if (isPaused) { return false; }
        if (hasHint) { return false; }
        if (isBlocked) { return false; }
        if (lastEntryTime <= 0) { return false; }
        return now - lastEntryTime <= limit;
    }

    /**
     * Copies all 5 slots whatever the source's count, plus the run state; displayText stays empty
     * from the reset, and curSrcDivId records the source tracker's id.
     */
    public final void copyFrom(TextTracker source) {
        resetEntries();
        entryCount = source.entryCount;
        for (int i = 0; i < 5; i++) {
            entryTexts[i] = source.entryTexts[i];
            entryConfidences[i] = source.entryConfidences[i];
            entryBestTimes[i] = source.entryBestTimes[i];
            entryStartTimes[i] = source.entryStartTimes[i];
            entryEndTimes[i] = source.entryEndTimes[i];
            entryMaxQualities[i] = source.entryMaxQualities[i];
            entryGbs[i] = source.entryGbs[i];
        }
        lastEntryTime = source.lastEntryTime;
        label0Streak = source.label0Streak;
        labelAStreak = source.labelAStreak;
        curSrcDivId = source.id;
    }
}
