/*
 * Collects filters, order expressions and paging for a JPA Criteria query, then turns them into
 * Predicate and Order arrays against a given Root. Callers add filters and orders, optionally set
 * pagination, and hand the object to the DatabaseService search, count, any or delete methods. The
 * caller reads offset and limit directly, while getPredicatesArray and getOrdersArray are
 * evaluated against the CriteriaBuilder and Root of that query.
 */
package com.beltalio.spear.dao.helpers;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class DatabaseQueryDetails {
    /**
     * Both lists start empty and mutable, while the two-argument constructor and the setters
     * replace them with the caller's lists, which the add methods then append to.
     */
    private List<Filter> filters = new ArrayList<>();
    private List<String> orders = new ArrayList<>();

    /**
     * Both stay null until setPagination or the setters assign them.
     */
    private Integer offset;
    private Integer limit;

    public DatabaseQueryDetails() {
    }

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
        this.filters.add(new Filter(field, operator, value1, value2));
    }

    public void addFilter(String field, FilterOperator operator, List<Object> values) {
        this.filters.add(new Filter(field, operator, values));
    }

    public void addFilter(String field, FilterOperator operator, Object value) {
        this.filters.add(new Filter(field, operator, value, null));
    }

    public List<String> getOrders() {
        return orders;
    }

    public void setOrders(List<String> orders) {
        this.orders = orders;
    }

    public void addOrder(final String expression) {
        this.orders.add(expression);
    }

    /**
     * Pages are counted from zero, so page 2 with limit 20 gives offset 40 and page 0 gives offset
     * 0, and a null page or limit throws on unboxing.
     */
    public void setPagination(final Integer page, final Integer limit) {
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

    /**
     * Builds one predicate per filter, in filter order, and leaves joining them to the caller.
     */
    public Predicate[] getPredicatesArray(final CriteriaBuilder criteriaBuilder, final Root root) {
        List<Predicate> predicates = new ArrayList<>();

        for(Filter f : getFilters()) {
            String field = f.getField();
            Object firstValue = f.getValue();

            // String values are lower-cased here, and EQ, NEQ and LK compare them against
            // lower(field), so a filter value "Sw1" matches stored "SW1" and "sw1".
            if(firstValue != null && String.class.isInstance(firstValue)) {
                firstValue = ((String) firstValue).toLowerCase();
            }

            Object secondValue = f.getSecondValue();

            if(secondValue != null && String.class.isInstance(secondValue)) {
                secondValue = ((String) secondValue).toLowerCase();
            }

            switch(f.getOperator()) {
                case EQ:
                    if(String.class.isInstance(firstValue)) {
                        predicates.add(criteriaBuilder.equal(criteriaBuilder.lower(root.get(field)), firstValue));
                    } else {
                        predicates.add(criteriaBuilder.equal(root.get(field), firstValue));
                    }
                    break;

                case NEQ:
                    if(String.class.isInstance(firstValue)) {
                        predicates.add(criteriaBuilder.notEqual(criteriaBuilder.lower(root.get(field)), firstValue));
                    } else {
                        predicates.add(criteriaBuilder.notEqual(root.get(field), firstValue));
                    }
                    break;

                // LT and GT cast the value to Long, so an Integer or String value throws
                // ClassCastException.
                case LT:
                    predicates.add(criteriaBuilder.lt(root.get(field), (Long) firstValue));
                    break;

                case GT:
                    predicates.add(criteriaBuilder.gt(root.get(field), (Long) firstValue));
                    break;

                // The value is used as the LIKE pattern as given, so the caller supplies any %
                // wildcards.
                case LK:
                    predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get(field)), (String) firstValue));
                    break;

                // Both bounds are cast to String and lower-cased while the field is not, so the
                // range is compared as text.
                case BT:
                    predicates.add(criteriaBuilder.between(root.get(field), (String)firstValue, (String)secondValue));
                    break;

                // Uses the list from the three-argument addFilter, and value and secondValue are
                // ignored here.
                case IN:
                    predicates.add(root.get(field).in(f.getValues()));
                    break;
            }
        }

        return predicates.toArray(new Predicate[predicates.size()]);
    }

    public Order[] getOrdersArray(final CriteriaBuilder criteriaBuilder, final Root root) {
        List<Order> orders = new ArrayList<>();

        for(String order : getOrders()) {
            // Each expression is "field" or "field direction" split on a single space, so "name
            // desc" sorts by name descending and "name" defaults to asc. A direction other than
            // exact lower-case asc or desc adds nothing for that field.
            String[] splittedExpression = order.split(" ");

            String field = splittedExpression[0];
            String direction = splittedExpression.length > 1 ? splittedExpression[1] : "asc";

            switch (direction) {
                case "asc":
                    orders.add(criteriaBuilder.asc(root.get(field)));
                    break;

                case "desc":
                    orders.add(criteriaBuilder.desc(root.get(field)));
                    break;
            }
        }

        // Adding a default order for Id field to always have a deterministic order for paginated lists...
        orders.add(criteriaBuilder.asc(root.get("id")));

        return orders.toArray(new Order[orders.size()]);
    }
}
