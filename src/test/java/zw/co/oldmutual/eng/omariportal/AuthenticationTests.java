package zw.co.oldmutual.eng.omariportal;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

import zw.co.oldmutual.eng.omariportal.dtos.requests.AuthenticationRequest;
import zw.co.oldmutual.eng.omariportal.models.User;
import zw.co.oldmutual.eng.omariportal.services.impl.AdAuthServiceImpl;

class AuthenticationTests extends ServiceTestBase {
    @Autowired
    private AdAuthServiceImpl adAuthService;

    @Test
    void signInGivesTokenUserAndTheBusinessUnitOrTheCodeToConfigure() {
        // Saves CABS only when no unit has that code yet, so this test runs the same after others
        // that made it.
        businessUnit("CABS", "Central Africa Building Society");
        Map<?, ?> known = signIn("100001").getBody();
        assertThat((String) known.get("token")).isNotBlank();
        assertThat((Map<String, Object>) known.get("user")).containsEntry("username", "100001").containsEntry("lastname", "Brown");
        assertThat((Map<String, Object>) known.get("businessUnitDetails")).containsEntry("code", "CABS");
        // A configured unit leaves the error as an empty string, not null.
        assertThat(known.get("error")).isEqualTo("");
        // the directory gives 100003 a one-word full name
        assertThat((Map<String, Object>) signIn("100003").getBody().get("user")).containsEntry("firstname", "Alex").containsEntry("lastname", "");

        // Sign-in still succeeds for a user whose unit code is not configured: the details are
        // null and the error ends with that code, OMZ here, for the user to pass on.
        Map<?, ?> unconfigured = signIn("OM100002").getBody();
        assertThat(unconfigured.get("businessUnitDetails")).isNull();
        assertThat((String) unconfigured.get("error")).endsWith("share this code with IT Support: OMZ");
    }

    @Test
    void requestsNeedAValidTokenAndRecordTheCaller() {
        // An unknown user is refused at sign-in with 403, the same status the service gives below
        // for a request without a token or with a malformed one.
        assertThat(signIn("nobody").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.GET, "/batches", new HttpHeaders(), null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        HttpHeaders badToken = new HttpHeaders();
        badToken.setBearerAuth("not.a.token");
        assertThat(call(HttpMethod.GET, "/batches", badToken, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        // A preflight needs no token, and the answer allows any origin.
        HttpHeaders preflight = new HttpHeaders();
        preflight.setOrigin("http://portal.example");
        preflight.setAccessControlRequestMethod(HttpMethod.GET);
        assertThat(call(HttpMethod.OPTIONS, "/businessUnits/1", preflight, null, String.class).getHeaders().getAccessControlAllowOrigin())
                .isEqualTo("*");

        // The new unit's createdBy is the username behind the bearer token, 100001 here.
        var created = call(HttpMethod.POST, "/businessUnits", bearer("100001"),
                Map.of("name", "Test Unit", "code", "TU"), String.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(businessUnitRepository.findByCode("TU").orElseThrow().getCreatedBy()).isEqualTo("100001");
    }

    @Test
    void registerThenAddRole() {
        // Both calls use acarter's token; registration returns the user with role USER, and
        // add-role returns the same user with ADMIN.
        HttpHeaders headers = bearer("acarter");
        var registered = call(HttpMethod.POST, "/api/v1/auth/register", headers,
                Map.of("firstname", "Rudo", "lastname", "Ncube", "email", "rudo@company.example", "username", "rncube"), Map.class);
        assertThat(registered.getBody()).containsEntry("username", "rncube").containsEntry("role", "USER");
        var promoted = call(HttpMethod.POST, "/api/v1/auth/add-role", headers,
                Map.of("username", "rncube", "roleName", "ADMIN"), Map.class);
        assertThat(promoted.getBody()).containsEntry("username", "rncube").containsEntry("role", "ADMIN");
    }

    @Test
    void localhostProfileSignsInWithoutTheDirectoryAndNoProfileWithIt() {
        // "rlocal" is a user of the service that the directory does not know
        call(HttpMethod.POST, "/api/v1/auth/register", bearer("100001"), Map.of("username", "rlocal"), Map.class);
        // The original environment is kept so the finally block can restore it; the bean is shared
        // with every other test of the cached context.
        Object environment = ReflectionTestUtils.getField(adAuthService, "environment");
        // With spring.profiles.active set to localhost, authenticate is expected to sign rlocal in
        // from the service's own users, although the directory does not know it.
        ReflectionTestUtils.setField(adAuthService, "environment", new MockEnvironment().withProperty("spring.profiles.active", "localhost"));
        User user;
        User directoryUser;
        try {
            user = adAuthService.authenticate(new AuthenticationRequest("rlocal", "secret"));
            // An empty MockEnvironment has no active profile, so 100001 goes through the
            // directory, which supplies the last name Brown.
            ReflectionTestUtils.setField(adAuthService, "environment", new MockEnvironment());
            directoryUser = adAuthService.authenticate(new AuthenticationRequest("100001", "secret"));
        } finally {
            ReflectionTestUtils.setField(adAuthService, "environment", environment);
        }
        assertThat(user.getUsername()).isEqualTo("rlocal");
        assertThat(user.getBusinessUnit()).isEqualTo("CABS");
        assertThat(directoryUser.getLastname()).isEqualTo("Brown");
    }
}
