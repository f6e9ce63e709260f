// Stand-in for CERN's DataX library, which no registry here serves: only the members this project calls.
package cern.cmw.datax;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects named fields for an {@link ImmutableData}.
 */
public final class DataBuilder {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    DataBuilder() {
    }

    public DataBuilder add(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public ImmutableData build() {
        return new ImmutableData(fields);
    }
}
