package kd.bos.orm.query;

/**
 * A condition on a property of the entity: property, comparison (such as "=") and value. The value
 * goes to the database as a parameter.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
