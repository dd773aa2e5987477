// Stand-in of the controller SDK type MBodyTableFeatures, written from the program's calls.
package com.hp.of.lib.mp;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.msg.TableFeatureProp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The features of one flow table. */
public class MBodyTableFeatures extends MultipartBody {
    private final TableId tableId;
    private final long maxEntries;
    private final List<TableFeatureProp> props;

    public MBodyTableFeatures(TableId tableId, long maxEntries, List<TableFeatureProp> props) {
        super(MultipartType.TABLE_FEATURES);
        this.tableId = tableId;
        this.maxEntries = maxEntries;
        this.props = Collections.unmodifiableList(new ArrayList<>(props));
    }

    public TableId getTableId() {
        return tableId;
    }

    public long getMaxEntries() {
        return maxEntries;
    }

    public List<TableFeatureProp> getProps() {
        return props;
    }

    @Override
    Object[] content() {
        return new Object[] {tableId, maxEntries, props};
    }

    /** The body of a TABLE_FEATURES reply. */
    public static class Array extends MultipartBody {
        private final List<MBodyTableFeatures> list;

        public Array(List<MBodyTableFeatures> list) {
            super(MultipartType.TABLE_FEATURES);
            this.list = Collections.unmodifiableList(new ArrayList<>(list));
        }

        public List<MBodyTableFeatures> getList() {
            return list;
        }

        @Override
        Object[] content() {
            return list.toArray();
        }
    }
}
