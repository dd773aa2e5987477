// Stand-in of the controller SDK type TableFeaturePropOxm, written from the program's calls.
package com.hp.of.lib.msg;

import com.hp.of.lib.match.OxmBasicFieldType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Property of type MATCH. */
public class TableFeaturePropOxm extends TableFeatureProp {
    public TableFeaturePropOxm(TableFeaturePropType type, Set<OxmBasicFieldType> supported) {
        super(type, Collections.unmodifiableSet(new HashSet<>(supported)));
    }

    @SuppressWarnings("unchecked")
    public Set<OxmBasicFieldType> getSupportedFieldTypes() {
        return (Set<OxmBasicFieldType>) supported;
    }
}
