/*
 * Where MarkClickableSpan places its comment popup vertically against the click point.
 */
package ir.valvitra.lib.customview;

public enum HPos {
    TOP,
    MIDDLE,
    BOTTOM;
}
