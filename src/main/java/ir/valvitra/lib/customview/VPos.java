/*
 * Side of the click point where MarkClickableSpan places its comment popup.
 */
package ir.valvitra.lib.customview;

public enum VPos {
    LEFT,
    RIGHT
}
