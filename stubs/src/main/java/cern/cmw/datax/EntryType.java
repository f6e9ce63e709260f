// Stand-in for CERN's DataX library, which no registry here serves: only the members this project calls.
package cern.cmw.datax;

/**
 * The type of a field's value.
 */
public final class EntryType<T> {
    public static final EntryType<Long> INT64 = new EntryType<>(Long.class);

    private final Class<T> javaType;

    private EntryType(Class<T> javaType) {
        this.javaType = javaType;
    }

    /**
     * Throws ClassCastException when the value is not of this type.
     */
    T cast(Object value) {
        return javaType.cast(value);
    }
}
