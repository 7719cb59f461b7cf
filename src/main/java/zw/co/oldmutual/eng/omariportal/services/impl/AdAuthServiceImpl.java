/*
 * Authenticates a login by first resolving the username through the injected UserDetailsService
 * and then, depending on the first active Spring profile, either returning a fixed local User or
 * posting the request to a configured AD endpoint and mapping its reply into a User. The three
 * @Value fields supply the endpoint and the basic-auth credentials for that call. The Environment
 * field is read only to choose the branch. Both branches give the User the USER role.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import zw.co.oldmutual.eng.omariportal.dtos.requests.AuthenticationRequest;
import zw.co.oldmutual.eng.omariportal.dtos.responses.AdAuthResponse;
import zw.co.oldmutual.eng.omariportal.models.User;
import zw.co.oldmutual.eng.omariportal.models.enums.Role;
import zw.co.oldmutual.eng.omariportal.services.inter.IAdAuthService;

@Service
public class AdAuthServiceImpl implements IAdAuthService {
    private static final Logger log = LoggerFactory.getLogger(AdAuthServiceImpl.class);
    /**
     * Target URL for the AD POST; it and the two credential fields below are resolved from Spring
     * properties when the bean is created.
     */
    @Value("${ad.auth.base.url}")
    private String AD_AUTH_URL;
    @Value("${ad.auth.base.username}")
    private String adUsername;
    @Value("${ad.auth.base.password}")
    private String adPassword;

    private final UserDetailsService userDetailsService;

    @Autowired
    private Environment environment;

    public AdAuthServiceImpl(final UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    public User authenticate(AuthenticationRequest authenticationRequest) {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(adUsername, adPassword);

        HttpEntity<AuthenticationRequest> request = new HttpEntity<>(authenticationRequest, headers);

        // The lookup runs before either branch, so if it throws, the login stops before any AD
        // call; no password is checked here.
        final UserDetails userDetails = this.userDetailsService.loadUserByUsername(authenticationRequest.getUsername());

        log.info("User {} found proceeding to AD auth", userDetails.getUsername());

        // Only the first active profile is compared: ["localhost","dev"] skips AD, but
        // ["dev","localhost"] goes to AD, and with no active profiles orElse("") makes the test
        // false.
        if (Arrays.stream(environment.getActiveProfiles()).findFirst().orElse("").equals("localhost")) {
            log.info("============> Active profile is localhost so dont go to AD");

            // The local branch never checks a password and always gives business unit "CABS" with
            // role USER.
            return User.builder()
                    .username(userDetails.getUsername())
                    .businessUnit("CABS")
                    .role(Role.USER)
                    .build();
        } else {
            // The original request body is forwarded as is, with the service account's basic-auth
            // header added.
            AdAuthResponse adAuthResponse = restTemplate.exchange(AD_AUTH_URL, HttpMethod.POST, request, AdAuthResponse.class).getBody();

            // The full name is split on single spaces: "John Paul Doe" gives firstname "John" and
            // lastname "Paul", the third token is dropped, and a one-word name gives lastname "".
            return User.builder()
                    .firstname(adAuthResponse.getFullname().split(" ")[0])
                    .lastname(Arrays.stream(adAuthResponse.getFullname().split(" ")).skip(1).findFirst().orElse(""))
                    .email(adAuthResponse.getEmail())
                    .username(authenticationRequest.getUsername())
                    .phoneNumber(adAuthResponse.getMobile())
                    .businessUnit(adAuthResponse.getBusinessUnit())
                    .manager(adAuthResponse.getManager())
                    .title(adAuthResponse.getTitle())
                    .division(adAuthResponse.getDivision())
                    .role(Role.USER)
                    .build();
        }

    }
}
