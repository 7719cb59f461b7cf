/*
 * Exposes the endpoints under /api/v1/auth. Each handler passes its JSON body straight to the
 * authentication service and returns that service's result as the response. The CrossOrigin
 * annotation allows any origin. Under SecurityConfiguration, /authenticate is the only one of
 * these endpoints reachable without a bearer token.
 */
package zw.co.oldmutual.eng.omariportal.controllers;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import zw.co.oldmutual.eng.omariportal.dtos.requests.AddRoleToUserRequest;
import zw.co.oldmutual.eng.omariportal.dtos.requests.AuthenticationRequest;
import zw.co.oldmutual.eng.omariportal.dtos.requests.RegisterRequest;
import zw.co.oldmutual.eng.omariportal.models.User;
import zw.co.oldmutual.eng.omariportal.services.inter.IAuthenticationService;

@RestController
@RequestMapping("/api/v1/auth")
@RequiredArgsConstructor
@CrossOrigin(origins = "*")
public class AuthenticationController {
    private final IAuthenticationService authenticationService;

    @PostMapping("/authenticate")
    public Map<String, Object> authenticate(@RequestBody AuthenticationRequest request) {
        // The keys and values of the returned map come from the service and are written out as a
        // JSON object.
        return authenticationService.authenticate(request);
    }

    @PostMapping("/register")
    public User register(@RequestBody RegisterRequest request) {
        // Returns the User entity itself, serialized through its Lombok getters.
        return authenticationService.register(request);
    }

    @PostMapping("/add-role")
    public User addRoleToUser(@RequestBody AddRoleToUserRequest request) {
        // The body carries username and roleName as JSON properties, bound through the no-argument
        // constructor and setters.
        return authenticationService.addRoleToUser(request);
    }
}
