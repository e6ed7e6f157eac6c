package net.java.ao;

/** Stand-in for ActiveObjects' DBParam (Atlassian's artifacts are not served): a column value given at creation. */
public class DBParam {
    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
