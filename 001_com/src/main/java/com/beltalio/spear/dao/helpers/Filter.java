package com.beltalio.spear.dao.helpers;

import java.util.List;

/**
 * One condition of a DatabaseQueryDetails: field, operator and its values. BT reads value and
 * secondValue, IN reads values, the other operators read only value.
 */
public class Filter {

    private String field;
    private FilterOperator operator;
    private Object value;
    private Object secondValue;
    private List<Object> values;

    public Filter(String field, FilterOperator operator, Object value, Object secondValue) {
        this.field = field;
        this.operator = operator;
        this.value = value;
        this.secondValue = secondValue;
    }

    public Filter(String field, FilterOperator operator, List<Object> values) {
        this.field = field;
        this.operator = operator;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public Object getSecondValue() {
        return secondValue;
    }

    public List<Object> getValues() {
        return values;
    }
}
