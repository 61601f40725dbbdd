/*
 * Font asset file names as constants; each entry names the same file.
 */
package ir.valvitra.lib;

public interface Fonts {
    String toolbarTitleFont="Nassim.ttf";
    String textFont="Nassim.ttf";
    String itemFont="Nassim.ttf";
    String folderFont="Nassim.ttf";
    String toolbarTitleFontArabic="Nassim.ttf";
}
