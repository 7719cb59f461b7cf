/*
 * Starts RegistryStub on a free port in a static initializer, once per JVM for all subclasses, and
 * points the three outside URLs at it before the Spring context is built. The stub must be
 * listening before the context reads these properties, and running at class loading makes sure of
 * that. Subclasses then reach the service over HTTP through TestRestTemplate helpers. These sign
 * in, turn a sign-in into a bearer header and send any request. A further helper creates business
 * units by code only when missing.
 */
package zw.co.oldmutual.eng.omariportal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import stubs.RegistryStub;
import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

/** The running service on H2, with the registry stand-in of stubs/ as its directory, Xarani and direct registry. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
abstract class ServiceTestBase {
    private static final HttpServer REGISTRY;

    static {
        try {
            // Port 0 lets the OS choose a free port, which registryUrls reads back.
            REGISTRY = RegistryStub.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void registryUrls(DynamicPropertyRegistry registry) {
        String url = "http://localhost:" + REGISTRY.getAddress().getPort();
        registry.add("ad.auth.base.url", () -> url + "/ad/authenticate");
        // Only the base is given here, while the stub answers under /xarani/service/token/ and
        // /xarani/service/person/.
        registry.add("xarani.auth.url", () -> url + "/xarani/");
        registry.add("direct.base.url", () -> url + "/direct/person/");
    }

    // the scheduled jobs are registered but not run on their own: the tests start them, so that nothing races
    @MockitoBean
    private TaskScheduler taskScheduler;
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected BusinessUnitRepository businessUnitRepository;

    protected ResponseEntity<Map> signIn(String username) {
        return rest.postForEntity("/api/v1/auth/authenticate", Map.of("username", username, "password", "secret"), Map.class);
    }

    protected HttpHeaders bearer(String username) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth((String) signIn(username).getBody().get("token"));
        return headers;
    }

    /**
     * Paths are relative to the random port, and a null body sends only the headers.
     */
    protected <T> ResponseEntity<T> call(HttpMethod method, String path, HttpHeaders headers, Object body, Class<T> type) {
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    /**
     * Returns an existing unit of that code unchanged even when the name differs; otherwise it
     * saves a new one.
     */
    protected BusinessUnit businessUnit(String code, String name) {
        return businessUnitRepository.findByCode(code).orElseGet(() -> {
            BusinessUnit businessUnit = new BusinessUnit();
            businessUnit.setCode(code);
            businessUnit.setName(name);
            return businessUnitRepository.save(businessUnit);
        });
    }
}
