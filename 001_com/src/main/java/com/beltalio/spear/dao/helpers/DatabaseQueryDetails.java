/*
 * Collects filters, sort expressions and paging bounds, then turns them into JPA Criteria
 * predicates and orders for a given root. Callers fill it through addFilter, addOrder and
 * setPagination or the setters; getPredicatesArray and getOrdersArray are then applied with one
 * CriteriaBuilder and Root.
 */
package com.beltalio.spear.dao.helpers;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class DatabaseQueryDetails {

    private List<Filter> filters = new ArrayList<>();
    private List<String> orders = new ArrayList<>();
    /**
     * Both stay null until set through setPagination or their own setters.
     */
    private Integer offset;
    private Integer limit;

    public DatabaseQueryDetails() {

    }

    /**
     * Keeps the given lists themselves, so later addFilter and addOrder calls also change the
     * caller's lists, and unmodifiable lists would make them throw.
     */
    public DatabaseQueryDetails(List<Filter> filters, List<String> orders) {
        this.filters = filters;
        this.orders = orders;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public void addFilter(String field, FilterOperator operator, Object value1, Object value2) {
        filters.add(new Filter(field, operator, value1, value2));
    }

    public void addFilter(String field, FilterOperator operator, List<Object> values) {
        filters.add(new Filter(field, operator, values));
    }

    /**
     * Single-value form, enough for EQ, NEQ, LT, GT and LK, which read only the first value.
     */
    public void addFilter(String field, FilterOperator operator, Object value) {
        filters.add(new Filter(field, operator, value, null));
    }

    public List<String> getOrders() {
        return orders;
    }

    public void setOrders(List<String> orders) {
        this.orders = orders;
    }

    public void addOrder(String expression) {
        orders.add(expression);
    }

    /**
     * Page is zero-based: page 2 with limit 20 gives offset 40, skipping rows 0 to 39. A null page
     * or limit fails on unboxing.
     */
    public void setPagination(Integer page, Integer limit) {
        this.offset = page * limit;
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Predicate[] getPredicatesArray(CriteriaBuilder cb, Root root) {
        List<Predicate> predicates = new ArrayList<>();

        for (Filter f : this.getFilters()) {
            String field = f.getField();

            // Lowercasing strings
            Object firstValue = f.getValue();
            // Both values are lowercased up front, so every String comparison below uses lowercase
            // values.
            if (firstValue != null && String.class.isInstance(firstValue)) {
                firstValue = ((String) firstValue).toLowerCase();
            }

            Object secondValue = f.getSecondValue();
            if (secondValue != null && String.class.isInstance(secondValue)) {
                secondValue = ((String) secondValue).toLowerCase();
            }

            switch (f.getOperator()) {
                case EQ:
                    // The column is lowercased to match the lowered value; a non-String value such
                    // as a Long compares the column unchanged.
                    if (String.class.isInstance(firstValue)) {
                        // String equality is lowerCased to ignore case-related problems
                        predicates.add(cb.equal(cb.lower(root.<String>get(field)), firstValue));
                    } else {
                        predicates.add(cb.equal(root.get(field), firstValue));
                    }
                    break;

                case NEQ:
                    if (String.class.isInstance(firstValue)) {
                        // String inequality is lowerCased to ignore case-related problems
                        predicates.add(cb.notEqual(cb.lower(root.<String>get(field)), firstValue));
                    } else {
                        predicates.add(cb.notEqual(root.get(field), firstValue));
                    }
                    break;

                case LT:
                    // The value must be a Long; any other type fails with a ClassCastException
                    // while the predicate is built.
                    predicates.add(cb.lt(root.<Long>get(field), (Long)firstValue));
                    break;

                case GT:
                    predicates.add(cb.gt(root.<Long>get(field), (Long)firstValue));
                    break;

                case LK:
                    // String containing is lowerCased to ignore case-related problems
                    predicates.add(cb.like(cb.lower(root.<String>get(field)), (String)firstValue));
                    break;

                case BT:
                    // Both bounds are cast to String, so BT needs the two-value addFilter.
                    predicates.add(cb.between(root.<String> get(field), (String) firstValue, (String) secondValue));
                    break;

                case IN:
                    // The list values are passed on as they are, without lowercasing.
                    predicates.add(root.get(field).in(f.getValues()));
                    break;
            }
        }

        return predicates.toArray(new Predicate[predicates.size()]);
    }

    public Order[] getOrdersArray(CriteriaBuilder cb, Root root) {
        List<Order> orders = new ArrayList<>();

        for (String order : this.getOrders()) {
            // Each entry is a field name optionally followed by a space and a direction, for
            // example "time desc"; with no direction it sorts ascending.
            String[] splittedExpression = order.split(" ");
            String field = splittedExpression[0];
            String direction = splittedExpression.length > 1 ? splittedExpression[1] : "asc";

            // Only the exact lowercase words asc and desc add an ordering; "time DESC" adds
            // nothing for that entry.
            switch (direction) {
                case "asc":
                    orders.add(cb.asc(root.get(field)));
                    break;

                case "desc":
                    orders.add(cb.desc(root.get(field)));
                    break;
            }
        }

        // An ascending id sort is always appended last, so rows that tie on the requested fields
        // keep a fixed order across pages; the entity needs an id attribute for this.
        orders.add(cb.asc(root.get("id")));

        return orders.toArray(new Order[orders.size()]);
    }

    @Override
    public String toString() {
        StringBuilder filtersString = new StringBuilder();
        // Only the first value of each filter is printed.
        this.filters.forEach(f -> filtersString.append("& f:" + f.getField() + ", o:" + f.getOperator() + ", v:"
                + f.getValue()));
        return "DQD:{offset: " + this.offset + ", limit: " + this.limit + ", filters" + filtersString.toString()
                + ", orders" + this.orders.toString() + "}";
    }
}
