/*
 * Verifies personal-detail records for the business unit with code BU_CODE against a
 * token-protected person-lookup API, reached at BASE_URL plus VERIFY_URL. verifyBatch and
 * matchAllUnmatchedPersonalDetails load the records to check and call verify for each one. verify
 * sends a bearer token from IXaraniAuthService; on any failure it resets the token and tries once
 * more. Responses are marked with SOURCE, and the matching pass hands each non-null response to
 * VerificationUtils.match.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IVerificationService;
import zw.co.oldmutual.eng.omariportal.services.inter.IXaraniAuthService;
import zw.co.oldmutual.eng.omariportal.utils.AuthHelper;
import zw.co.oldmutual.eng.omariportal.utils.VerificationUtils;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class XaraniVerificationService implements IVerificationService {
    private static final Logger log = LoggerFactory.getLogger(XaraniVerificationService.class);
    /**
     * Joined as BASE_URL + VERIFY_URL + ID number, so BASE_URL must end with a slash for the path
     * to join correctly.
     */
    private static final String VERIFY_URL = "service/person/?id_number=";
    private static final String BU_CODE = "OMDS";
    private static final String SOURCE = "XARANI";
    private final IXaraniAuthService xaraniAuthService;
    private final PersonalDetailsRepository personalDetailsRepository;
    private final MatchResultRepository matchResultRepository;
    private final BusinessUnitRepository businessUnitRepository;
    private final VerificationUtils verificationUtils;
    /**
     * Created once with the service and reused by every lookup.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Read from xarani.auth.url; the same value prefixes the lookup URL.
     */
    @Value("${xarani.auth.url}")
    private String BASE_URL;

    @Override
    public List<VerifyResponse> verifyBatch(Long batchId) {
        Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("User {} verifying batch with batch id  {}", AuthHelper.getPrincipal(), batchId);
        xaraniAuthService.resetToken();
        List<VerifyResponse> verifyResponses = new ArrayList<>();
        List<PersonalDetail> personalDetails = personalDetailsRepository.findAllByBatch_IdAndBusinessUnitAndMatchResultIsNull(batchId, businessUnit.orElseThrow(() -> new RuntimeException("Business unit not found")));
        for (PersonalDetail personalDetail : personalDetails) {
            verifyResponses.add(verify(personalDetail));
        }
        return verifyResponses;
    }

    @Override
    public void matchAllUnmatchedPersonalDetails() {
        final Optional<BusinessUnit> businessUnit = businessUnitRepository.findByCode(BU_CODE);
        log.info("Business Code::::" + BU_CODE);
        log.info("Business Unit::::  {}", businessUnit.get());
        List<PersonalDetail> personalDetails = verificationUtils.findAllUnmatchedPersonalDetailsByBusinessUnit(businessUnit.orElseThrow(() -> new RuntimeException("Business unit not found")));
        log.info("Personal Details Size::::  {}", personalDetails.size());
        for (PersonalDetail personalDetail : personalDetails) {
            String idNumber = personalDetail.getIdNumber();
            log.info("Matching personal detail with id number: " + idNumber);
            VerifyResponse res = verify(personalDetail);
            if (res != null) {
                verificationUtils.match(idNumber, res);
            }
        }
    }


    /**
     * Makes at most two attempts. Any exception, including setSource throwing on a null body,
     * resets the token, fetches a new one and rebuilds the entity, because the entity holds the
     * headers. For example, if attempt one fails, count goes from 0 to 1; if attempt two then
     * succeeds, break exits. If both attempts fail, count reaches 2 and null is returned.
     */
    public VerifyResponse verify(PersonalDetail personalDetail) {
        String accessToken = xaraniAuthService.getAccessToken();
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " + accessToken);
        // The GET carries no body, only the Authorization header.
        HttpEntity<String> entity = new HttpEntity<>(null, headers);
        int count = 0;
        log.info("Count is: {}", count);
        VerifyResponse verifyResponse = null;
        while (count < 2) {
            try {
                ResponseEntity<VerifyResponse> response = restTemplate.exchange(BASE_URL + VERIFY_URL + personalDetail.getIdNumber(), HttpMethod.GET, entity, VerifyResponse.class);
                verifyResponse = response.getBody();
                verifyResponse.setSource(SOURCE);
                log.info("Response from Xarani API: {}", verifyResponse);
                // break is the only exit on success; otherwise the loop ends once count reaches 2.
                break;
            } catch (Exception e) {
                log.error("Error while calling Xarani API: {}", e.getMessage());
                xaraniAuthService.resetToken();
                accessToken = xaraniAuthService.getAccessToken();
                // retry with the refreshed token
                headers.set("Authorization", "Bearer " + accessToken);
                entity = new HttpEntity<>(null, headers);
                count++;
            }
        }
        return verifyResponse;
    }

    /**
     * Spring injects all five collaborators here. BASE_URL is set later by field injection, so it
     * is still null inside the constructor.
     */
    public XaraniVerificationService(final IXaraniAuthService xaraniAuthService,
            final PersonalDetailsRepository personalDetailsRepository,
            final MatchResultRepository matchResultRepository, final BusinessUnitRepository businessUnitRepository,
            final VerificationUtils verificationUtils) {
        this.xaraniAuthService = xaraniAuthService;
        this.personalDetailsRepository = personalDetailsRepository;
        this.matchResultRepository = matchResultRepository;
        this.businessUnitRepository = businessUnitRepository;
        this.verificationUtils = verificationUtils;
    }
}
