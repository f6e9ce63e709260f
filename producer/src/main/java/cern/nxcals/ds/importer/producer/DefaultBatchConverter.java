package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.producer.model.VariableData;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

/**
 * Default batch converter that simply converts value to NXCALS DataX.
 */
class DefaultBatchConverter implements BatchConverter<VariableData, ImmutableData> {

    /**
     * Instance of the default converter.
     */
    static final DefaultBatchConverter INSTANCE = new DefaultBatchConverter();

    /**
     * Defines a name of the variable.
     */
    @VisibleForTesting
    static final String VARIABLE_NAME = "variable_name";

    /**
     * Defines a group of the variable.
     */
    static final String GROUP = "application_arcgroup";

    /**
     * Defines a timestamp of the data.
     */
    static final String TIMESTAMP = "timestamp";

    /**
     * Defines a data value.
     */
    static final String VALUE = "value";

    /**
     * Maps one record to a DataX entry with four fields. The timestamp is stored as nanoseconds,
     * as given by TimeUtils.getNanosFromInstant.
     */
    private static final Function<VariableData, ImmutableData> DATA_MAPPER = vd -> {
        DataBuilder builder = ImmutableData.builder();
        builder.add(VARIABLE_NAME, vd.getName());
        builder.add(GROUP, vd.getGroup());
        builder.add(TIMESTAMP, TimeUtils.getNanosFromInstant(vd.getStamp()));
        builder.add(VALUE, vd.getValue());

        return builder.build();
    };

    @Override
    public BatchDataX apply(BatchData<VariableData> batchData) {
        // Records keep the iteration order of the input collection.
        Collection<ImmutableData> allData = new ArrayList<>();
        for (VariableData data : batchData.getData()) {
            allData.add(DATA_MAPPER.apply(data));
        }

        // Keeps the input batch id so the publication result can be matched back to its metadata.
        return new BatchDataX(batchData.getId(), allData);
    }
}
