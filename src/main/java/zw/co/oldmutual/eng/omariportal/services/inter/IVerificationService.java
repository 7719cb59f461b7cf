/*
 * Contract for verifying a batch by its id into VerifyResponse results and for matching every
 * unmatched personal detail.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

import java.util.List;

import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

public interface IVerificationService {

    List<VerifyResponse> verifyBatch(Long batchId);

    void matchAllUnmatchedPersonalDetails();

}
