/*
 * Verifies personal-detail records for the business unit with code BU_CODE by looking up each ID
 * number over HTTP and turning the JSON reply into a VerifyResponse tagged with SOURCE. Both
 * verifyBatch and matchAllUnmatchedPersonalDetails resolve that business unit first, load their
 * records and call verify once per record. The first returns the responses; the second passes each
 * one to VerificationUtils.match. A lookup that throws only skips its own record, so one bad ID
 * does not stop the run.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IVerificationService;
import zw.co.oldmutual.eng.omariportal.utils.VerificationUtils;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class DirectVerificationService implements IVerificationService {
    private static final Logger log = LoggerFactory.getLogger(DirectVerificationService.class);
    /**
     * Code looked up in BusinessUnitRepository by both entry points. Each of them throws if no
     * unit with this code exists.
     */
    private static final String BU_CODE = "CABS";
    /**
     * Stored on every response built by verify, to mark where the data came from.
     */
    private static final String  SOURCE = "DIRECT";
    /**
     * Injected from the direct.base.url property. verify appends the ID number straight to it with
     * no separator, so the value must end where the ID belongs in the lookup URL.
     */
    @Value("${direct.base.url}")
    private String BASE_URL;

    private final PersonalDetailsRepository personalDetailsRepository;
    private final BusinessUnitRepository businessUnitRepository;
    private final VerificationUtils verificationUtils;

    @Override
    public List<VerifyResponse> verifyBatch(Long batchId) {
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("Business Code" + BU_CODE);
        log.info("Business Unit::::  {}", businessUnit);
        List<VerifyResponse> verifyResponses = new ArrayList<>();
        // orElseThrow runs before the query, so a missing business unit fails the whole call
        // rather than returning an empty list.
        List<PersonalDetail> personalDetails = personalDetailsRepository.findAllByBatch_IdAndBusinessUnitAndMatchResultIsNull(batchId, businessUnit.orElseThrow(() -> new RuntimeException("Business unit not found for CABS business unit")));
        for (PersonalDetail personalDetail : personalDetails) {
            String idNumber = personalDetail.getIdNumber();
            VerifyResponse verifyResponse = null;
            try {
                verifyResponse = verify(idNumber);
            } catch (Exception e) {
                log.error("Error occurred while verifying personal details: {}", e.getMessage());
                log.warn("?????Skipping personal detail: {}", idNumber);
                continue;
            }
            verifyResponses.add(verifyResponse);
        }
        return verifyResponses;
    }
    @Override
    public void matchAllUnmatchedPersonalDetails() {
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("Business Code "+BU_CODE);
        List<PersonalDetail> personalDetails = verificationUtils.findAllUnmatchedPersonalDetailsByBusinessUnit(businessUnit.orElseThrow(() -> new RuntimeException("Business unit not found")));
        log.info("Personal Details Size::::  {}", personalDetails.size());
        for (PersonalDetail personalDetail : personalDetails) {
            String idNumber = personalDetail.getIdNumber();
            VerifyResponse verifyResponse = null;
            try {
                verifyResponse = verify(idNumber);
            } catch (Exception e) {
                log.error("Error occurred while verifying personal details: {}", e.getMessage());
                log.warn("?????Skipping personal detail: {}", idNumber);
                // Failed lookups skip the match call, so this pass leaves those records untouched.
                continue;
            }
            verificationUtils.match(idNumber, verifyResponse);
        }
    }

    /**
     * Blocks the calling thread for up to ten seconds per ID: timeout turns a slow reply into an
     * error and block rethrows it, and both callers catch that. The reply is read as a raw map,
     * and a missing or null key becomes an empty string; for example, a reply without DateOfDeath
     * gives dateOfDeath "". An empty body leaves res null, and the method then returns null.
     */
    public VerifyResponse verify(String idNumber) {
        // A new client is built on every call; nothing is reused between IDs.
        WebClient webClient = getWebClient();
        VerifyResponse verifyResponse= null;
        log.info("===========> Sending request to direct verification: {}", idNumber);
        HashMap res = webClient
                .get()
                .uri(BASE_URL + idNumber)
                .retrieve()
                .bodyToMono(HashMap.class)
                .timeout(Duration.ofSeconds(10))
                .block();
        log.info("<============== Response from direct verification: {}", res);
        if (res != null) {
            // The reply map is not read for a refresh time, so the fixed text N/A fills
            // lastRefreshedTime.
            verifyResponse = VerifyResponse.builder()
                    .sex(res.get("Sex") != null ? res.get("Sex").toString() : "")
                    .dateOfBirth(res.get("DateOfBirth") != null ? res.get("DateOfBirth").toString() : "")
                    .personNo(res.get("PersonNo") != null ? res.get("PersonNo").toString() : "")
                    .status(res.get("Status") != null ? res.get("Status").toString() : "")
                    .surname(res.get("Surname") != null ? res.get("Surname").toString() : "")
                    .firstName(res.get("FirstName") != null ? res.get("FirstName").toString() : "")
                    .source(SOURCE)
                    .lastRefreshedTime("N/A")
                    .dateOfDeath(res.get("DateOfDeath") != null ? res.get("DateOfDeath").toString() : "")
                    .build();
        }

    return verifyResponse;
}
    private WebClient getWebClient() {
        // Sets BASE_URL as the base and asks for JSON through the accept header.
        return WebClient.builder()
                .baseUrl(BASE_URL)
                .defaultHeader("accept", "application/json")
                .build();
    }

    public DirectVerificationService(final PersonalDetailsRepository personalDetailsRepository,
            final BusinessUnitRepository businessUnitRepository, final VerificationUtils verificationUtils) {
        this.personalDetailsRepository = personalDetailsRepository;
        this.businessUnitRepository = businessUnitRepository;
        this.verificationUtils = verificationUtils;
    }
}
