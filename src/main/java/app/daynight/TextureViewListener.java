package app.daynight;

import java.util.ArrayList;

/**
 * One vehicle of an analysed RTSP frame as RegionEditView draws it. Boxes and points are fractions
 * of the frame size; plateX..plateH are the plate box in frame pixels.
 */
public final class TextureViewListener {

    public float left;
    public float top;
    public float right;
    public float bottom;
    // "IN" when the box lies wholly inside the frame, "OUT" when it reaches the frame's edge (partly out of view).
    public String status = "";
    // "P-DETECT" when a plate was found on the vehicle, "V-DETECT" for the vehicle alone.
    public String kind = "";
    // The plate text the engine last read on this vehicle (kept on its vehicle track); empty while none was read.
    public String label = "";
    // The engine's detector class of the box: "vehicle", or "plate" for a plate found on no vehicle.
    public String type = "";
    // The box centres of the engine's vehicle track, oldest first (at most 30); a point is marked
    // reversed when the centre moved up since the one before.
    public final ArrayList<Offset> trail = new ArrayList<>();
    // The plate box's four corners, clockwise from the top left.
    public final ArrayList<Offset> polygon = new ArrayList<>();
    public float plateLeft;
    public float plateTop;
    public float plateRight;
    public float plateBottom;
    public int plateX;
    public int plateY;
    public int plateW;
    public int plateH;
    public String plateText = "";
    public float plateScore;
}
