/*
 * Data access for batches, exported over HTTP by Spring Data REST and reachable cross-origin from
 * any host. Spring Data derives every query from the method name, so renaming a method or an
 * entity property changes or breaks the query.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.web.bind.annotation.CrossOrigin;

import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;

@RepositoryRestResource
@CrossOrigin(origins = "*")
public interface BatchRepository extends JpaRepository<Batch, Long> {

  /**
   * Returns null when no batch has the name, and throws when several share it.
   */
  Batch findBatchByBatchName(String batchName);

  Page<Batch> findAllByBusinessUnit(Pageable pageable, BusinessUnit businessUnit);

  /**
   * The underscore walks into the businessUnit relation and matches on its name property.
   */
  Page<Batch> findAllByBusinessUnit_Name(Pageable pageable, String name);

  Page<Batch> findAllByBusinessUnit_Id(Pageable pageable, Long id);
}
