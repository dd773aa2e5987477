package com.mysema.query.jpa;

import com.mysema.query.Query;
import com.mysema.query.types.CollectionExpression;
import com.mysema.query.types.EntityPath;
import com.mysema.query.types.MapExpression;
import com.mysema.query.types.Path;
import com.mysema.query.types.Predicate;

/**
 * JPACommonQuery defines common query patterns for JPA based queries
 *
 * @param <Q> concrete subtype
 */
public interface JPACommonQuery<Q extends JPACommonQuery<Q>> extends Query<Q> {

    /**
     * Add the given entity paths as sources to this query
     *
     * @param paths mapped paths
     * @return the current object
     */
    Q from(EntityPath<?>... paths);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q innerJoin(EntityPath<P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q innerJoin(EntityPath<P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q innerJoin(CollectionExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q innerJoin(CollectionExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q innerJoin(MapExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q innerJoin(MapExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q join(EntityPath<P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q join(EntityPath<P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q join(CollectionExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q join(CollectionExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q join(MapExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q join(MapExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q leftJoin(EntityPath<P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q leftJoin(EntityPath<P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q leftJoin(CollectionExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q leftJoin(CollectionExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q leftJoin(MapExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q leftJoin(MapExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q rightJoin(EntityPath<P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q rightJoin(EntityPath<P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q rightJoin(CollectionExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q rightJoin(CollectionExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    <P> Q rightJoin(MapExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    <P> Q rightJoin(MapExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    @Deprecated
    <P> Q fullJoin(EntityPath<P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    @Deprecated
    <P> Q fullJoin(EntityPath<P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    @Deprecated
    <P> Q fullJoin(CollectionExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    @Deprecated
    <P> Q fullJoin(CollectionExpression<?,P> target, Path<P> alias);

    /**
     * Add the given Entity path as a source of this query
     *
     * @param target target expression
     * @return the current object
     */
    @Deprecated
    <P> Q fullJoin(MapExpression<?,P> target);

    /**
     * Add the given Entity path as a source of this query based on the
     * given alias
     *
     * @param target target expression
     * @param alias alias to be used
     * @return the current object
     */
    @Deprecated
    <P> Q fullJoin(MapExpression<?,P> target, Path<P> alias);

    /**
     * Add the given conditions to the on part of the last join element.
     *
     * @param c join conditions
     * @return the current object
     */
    Q on(Predicate... c);

}
