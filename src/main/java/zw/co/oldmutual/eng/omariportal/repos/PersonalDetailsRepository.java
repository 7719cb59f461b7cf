/*
 * Queries personal-detail records by batch, by business unit and by whether a match result is
 * attached yet, plus two bulk writes keyed by id number. Most queries are derived from method
 * names. The business-unit query and the delete use native SQL and the update uses JPQL. Both
 * writes carry @Modifying because they change rows instead of returning entities.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;

@RepositoryRestResource
public interface PersonalDetailsRepository extends JpaRepository<PersonalDetail, Long> {

    List<PersonalDetail> findAllByMatchResultIsNull();

    Optional<PersonalDetail> findPersonalDetailByIdNumber(String idNumber);

    /**
     * The SpEL expression reads the id from the businessUnit argument, so the argument must be
     * non-null; rows come back in ascending id order.
     */
    @Query(value = "SELECT * FROM personal_detail WHERE business_unit_id = :#{#businessUnit.id} AND match_result_id  IS NULL order by id asc ", nativeQuery = true)
    List<PersonalDetail> findAllByBusinessUnitAndMatchResultIsNull(BusinessUnit businessUnit);

    List<PersonalDetail> findAllByMatchResultIsNotNull();

    List<PersonalDetail> findAllByBatch_BatchName(String batchName);

    List<PersonalDetail> findAllByBatch_Id(Long batchId);

    List<PersonalDetail> findAllByBatch_IdAndBusinessUnitAndMatchResultIsNull(Long batchId, BusinessUnit businessUnit);

    List<PersonalDetail> findAllByBatchId(Long batchId);

    PersonalDetail findFirstByBatchIdOrderByCreatedAtDesc(Long batchId);

    PersonalDetail findFirstByBatchIdOrderByCreatedAtAsc(Long batchId);

    /**
     * Returns the newest record by createdAt, or null when the batch has no rows;
     * findFirstRecordInBatch mirrors it with the oldest.
     */
    default PersonalDetail findLastRecordInBatch(Long batchId) {
        return findFirstByBatchIdOrderByCreatedAtDesc(batchId);
    }

    default PersonalDetail findFirstRecordInBatch(Long batchId) {
        return findFirstByBatchIdOrderByCreatedAtAsc(batchId);
    }

    /**
     * Removes every row whose id_number equals the argument, which binds to the single positional
     * placeholder.
     */
    @Query(value = "DELETE from personal_detail where id_number = ? ",
            nativeQuery = true)
    @Modifying
    void deleteByIdNumber(String identityNumber);

    /**
     * Bulk update: every row with the id number gets the new status and match result, and entities
     * already loaded in the session are not refreshed.
     */
    @Transactional
    @Modifying
    @Query("UPDATE PersonalDetail p SET p.status = :status, p.matchResult = :matchResult WHERE p.idNumber = :idNumber")
    void updatePersonalDetail(
            @Param("status") String status,
            @Param("matchResult") MatchResult matchResult,
            @Param("idNumber") String idNumber
    );

}
