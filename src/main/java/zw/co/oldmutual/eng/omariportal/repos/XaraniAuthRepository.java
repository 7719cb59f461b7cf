/*
 * Inherits only the standard CRUD and paging methods, all exported as REST endpoints by Spring
 * Data REST.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

import zw.co.oldmutual.eng.omariportal.models.XaraniAuth;

@RepositoryRestResource
public interface XaraniAuthRepository extends JpaRepository<XaraniAuth, Long> {
}
