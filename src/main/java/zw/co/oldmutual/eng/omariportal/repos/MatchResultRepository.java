/*
 * Spring Data REST repository for match results; findAllByBatchId returns an empty list when no
 * result has that batch id.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

import zw.co.oldmutual.eng.omariportal.models.MatchResult;

@RepositoryRestResource
public interface MatchResultRepository extends JpaRepository<MatchResult, Long> {

    List<MatchResult> findAllByBatchId(Long batchId);
}
