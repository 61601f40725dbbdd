package ir.valvitra.lib;

public interface NamedItem {
    String getName();
    NamedItem getParent();
    ItemsList getSubItems();
    boolean isEnabled();
}
