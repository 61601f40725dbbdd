/*
 * Popup menu entry with final fields for a title, an icon resource id, a key that identifies the
 * choice, and a disabled flag; MenuItemsAdapter draws it, and CustomPopupMenu hands its key to the
 * listener.
 */
package ir.valvitra.lib.adapters.models;

/**
 * this model is for popup menu's items
 */
public class CustomMenuItem {
    final int iconResource;
    final String title;
    final String key;
    final boolean disabled;

    /**
     * This three-argument form always builds an enabled item.
     */
    public CustomMenuItem(String title, int iconResource, String key) {
        this.title = title;
        this.iconResource = iconResource;
        this.key = key;
        this.disabled = false;
    }

    public CustomMenuItem(String title, int iconResource, String key, boolean disabled) {
        this.title = title;
        this.iconResource = iconResource;
        this.key = key;
        this.disabled = disabled;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getKey() {
        return key;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
