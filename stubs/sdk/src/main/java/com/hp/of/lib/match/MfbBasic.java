// Stand-in of the controller SDK's match field class for the basic types without a class of their own.
package com.hp.of.lib.match;

final class MfbBasic extends MatchField {
    MfbBasic(OxmBasicFieldType type, Object value, Object mask) {
        super(type, value, mask);
    }
}
