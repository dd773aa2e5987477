/*
 * Spring Data JPA access to NetworkEntity, with QueryDSL predicates built in default methods for
 * an exact address-and-mask lookup and a paged free-text search.
 */
package com.beltalio.spear.dao.repository.api;

import com.hp.util.ip.IpAddress;
import com.mysema.query.types.expr.BooleanExpression;
import com.beltalio.spear.domain.entity.NetworkEntity;
import com.beltalio.spear.domain.entity.QNetworkEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

public interface NetworkEntityRepository extends JpaRepository<NetworkEntity, Long>,
        QueryDslPredicateExecutor<NetworkEntity>
{
    /**
     * Both ip and netmask must equal the arguments; findOne with a predicate yields null when no
     * network matches.
     */
    default NetworkEntity findByAddressAndMask(IpAddress address, IpAddress mask)
    {
        BooleanExpression ipPredicate = QNetworkEntity.networkEntity.ip.eq(address);
        BooleanExpression maskPredicate = QNetworkEntity.networkEntity.netmask.eq(mask);

        return this.findOne(ipPredicate.and(maskPredicate));
    }

    default Page<NetworkEntity> search(String s, Pageable pageable)
    {
        // Null or empty text skips filtering and returns the requested page of all networks.
        if (s == null || s.isEmpty()) {
            return this.findAll(pageable);
        } else {
            // Case-insensitive substring match on name, description or the ip rendered as text,
            // any one being enough; "LAB" is lowered to "lab" and matches the name "Lab-Core".
            BooleanExpression nameP = QNetworkEntity.networkEntity.name.lower().contains(s.toLowerCase());
            BooleanExpression descP = QNetworkEntity.networkEntity.description.lower().contains(s.toLowerCase());
            BooleanExpression ipP = QNetworkEntity.networkEntity.ip.stringValue().lower().contains(s.toLowerCase());

            return this.findAll(nameP.or(descP).or(ipP), pageable);
        }
    }
}
