package ir.valvitra.lib;

public interface NamedItemFactory {
    NamedItem create_instance(NamedItem parent_item, String name);
}
