package kd.bos.entity;

import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {
    private String cacheFlag = "";

    MainEntityType(String name, String alias) {
        super(name, alias);
    }

    public String getCacheFlag() {
        return cacheFlag;
    }

    /**
     * Keeps cached data read with this type apart from data read with another type of the entity.
     */
    public void setCacheFlag(String cacheFlag) {
        this.cacheFlag = cacheFlag;
    }

    /**
     * Finds a property of this type, a basedata property by its name with "_id" (the referenced
     * id), or a property of an entry's rows.
     */
    public FieldProp findProperty(String name) {
        FieldProp prop = getProperty(name);
        if (prop == null && name.endsWith("_id")) {
            FieldProp basedata = getProperty(name.substring(0, name.length() - 3));
            prop = basedata != null && "BasedataProp".equals(basedata.getType()) ? basedata : null;
        }
        for (FieldProp entry : getProperties().values()) {
            if (prop == null && entry instanceof EntryProp) {
                prop = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return prop;
    }
}
