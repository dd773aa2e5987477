package com.beltalio.spear.dao.helpers;

/**
 * Read by DatabaseQueryDetails.getPredicatesArray. BT uses both values, IN uses the values list,
 * and the rest use only the first value.
 */
public enum FilterOperator {
    EQ,     // Equal
    NEQ,    // Not equal
    LT,     // Less than
    GT,     // Greater than
    LK,     // Like
    BT,     // Between
    IN      // In
}
