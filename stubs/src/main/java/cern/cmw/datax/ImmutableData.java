// Stand-in for CERN's DataX library, which no registry here serves: only the members this project calls.
package cern.cmw.datax;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fixed set of named fields, kept in the order they were added.
 */
public final class ImmutableData {
    private final Map<String, Object> fields;

    ImmutableData(Map<String, Object> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public static DataBuilder builder() {
        return new DataBuilder();
    }

    /**
     * Returns the entry of the given name, or null when there is no such field.
     */
    public Entry getEntry(String name) {
        return fields.containsKey(name) ? new Entry(fields.get(name)) : null;
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    /**
     * One field's value.
     */
    public static final class Entry {
        private final Object value;

        private Entry(Object value) {
            this.value = value;
        }

        public Object get() {
            return value;
        }

        public <T> T getAs(EntryType<T> type) {
            return type.cast(value);
        }
    }
}
