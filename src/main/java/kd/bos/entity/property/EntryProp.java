package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

/**
 * An entry: its value is the collection of rows, of the item type, kept in the item type's table.
 */
public class EntryProp extends FieldProp {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super("EntryProp", name, null, null);
        this.itemType = itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object createDefault() {
        return new DynamicObjectCollection();
    }
}
