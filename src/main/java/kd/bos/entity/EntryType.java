package kd.bos.entity;

/**
 * The type of an entry's rows; its table links each row to its owner by the owner's fid.
 */
public class EntryType extends EntityType {
    EntryType(String name, String alias) {
        super(name, alias);
    }
}
