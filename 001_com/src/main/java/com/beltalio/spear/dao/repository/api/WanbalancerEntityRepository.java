/*
 * Spring Data JPA access to WanbalancerEntity with a QueryDSL-based, paged text search.
 */
package com.beltalio.spear.dao.repository.api;

import com.mysema.query.types.expr.BooleanExpression;
import com.beltalio.spear.domain.entity.QWanbalancerEntity;
import com.beltalio.spear.domain.entity.WanbalancerEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface WanbalancerEntityRepository extends JpaRepository<WanbalancerEntity, Long>,
        QueryDslPredicateExecutor<WanbalancerEntity>
{
    default Page<WanbalancerEntity> search(String s, Pageable pageable)
    {
        // Null or empty text returns an unfiltered page of all entities.
        if (s == null || s.isEmpty()) {
            return this.findAll(pageable);
        } else {
            // Otherwise name and description are lowered and searched for the lowered text, so
            // "Edge" finds a description containing "edge-01"; a match in either field is enough.
            BooleanExpression nameP = QWanbalancerEntity.wanbalancerEntity.name.lower().contains(s.toLowerCase());
            BooleanExpression descP = QWanbalancerEntity.wanbalancerEntity.description.lower().contains(s.toLowerCase());

            return this.findAll(nameP.or(descP), pageable);
        }
    }
}
