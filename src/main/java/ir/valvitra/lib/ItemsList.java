/*
 * Ordered list of named tree nodes under one parent. Lookups compare names with equals in
 * insertion order and return the first match or null. The multi-level find overloads go down one
 * name per level through sub-item lists and stop with null at the first missing level. New nodes
 * come from the factory, which receives this list's parent.
 */
package ir.valvitra.lib;

import java.util.ArrayList;

public class ItemsList {
    ArrayList<NamedItem> _items;
    NamedItem _parent;
    NamedItemFactory _factory;

    public ItemsList(NamedItem parent, NamedItemFactory factory) {
        _parent = parent;
        _factory = factory;
        _items = new ArrayList<NamedItem>();
    }

    /**
     * A node whose sub-item list is null counts as having no children, so the search ends with
     * null.
     */
    static NamedItem _find_sub_item(NamedItem item, String subItemName) {
        ItemsList sub_items = item.getSubItems();
        if (sub_items == null) {
            return null;
        }

        return sub_items.find(subItemName);
    }

    public NamedItem find(String name) {
        for (int i = 0; i < getSize(); ++i) {
            NamedItem item = getItem(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }

        return null;
    }

    public NamedItem find(String name_level1, String name_level2) {
        NamedItem first_level_item = find(name_level1);
        if (first_level_item == null) {
            return null;
        }

        return _find_sub_item(first_level_item, name_level2);
    }

    public NamedItem find(String name_level1, String name_level2, String name_level3) {
        NamedItem second_level_item = find(name_level1, name_level2);
        if (second_level_item == null) {
            return null;
        }

        return _find_sub_item(second_level_item, name_level3);
    }

    public NamedItem find(String name_level1, String name_level2, String name_level3, String name_level4) {
        NamedItem third_level_item = find(name_level1, name_level2, name_level3);
        if (third_level_item == null) {
            return null;
        }

        return _find_sub_item(third_level_item, name_level4);
    }

    public int getSize() {
        return _items.size();
    }

    public NamedItem getItem(int i) {
        return _items.get(i);
    }

    /**
     * An existing name returns the node already stored, so calling add("a") twice leaves one entry
     * and returns the same object both times.
     */
    public NamedItem add(String name) {
        for (int i = 0; i < getSize(); ++i) {
            NamedItem item = getItem(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }

        NamedItem item = _factory.create_instance(_parent, name);
        _items.add(item);

        return item;
    }

    /**
     * Builds a new list holding the same parent, factory and node objects, so a change to a node
     * shows in both lists.
     */
    ItemsList getEnabledItems() {
        ItemsList enabled_items = new ItemsList(_parent, _factory);
        for (int i = 0; i < _items.size(); ++i) {
            NamedItem item = _items.get(i);
            if (item.isEnabled()) {
                enabled_items._items.add(item);
            }
        }

        return enabled_items;
    }
}
