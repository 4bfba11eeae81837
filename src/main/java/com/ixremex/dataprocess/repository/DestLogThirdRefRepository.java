/*
 * Spring Data repository for DestLogThirdRef, Long-keyed, with lookup by refName.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.DestLogThirdRef;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DestLogThirdRefRepository extends JpaRepository<DestLogThirdRef, Long> {

    DestLogThirdRef findByRefName(String refName);

    /**
     * Derived delete: loads the rows whose refName is in the collection, removes each and returns
     * them; it must run inside a transaction.
     */
    List<DestLogThirdRef> deleteByRefNameIn(Collection<String> refNames);
}
