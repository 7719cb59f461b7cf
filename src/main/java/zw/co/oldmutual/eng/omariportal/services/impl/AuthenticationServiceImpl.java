/*
 * Handles user registration, login and role changes. Login passes credential checking to
 * adAuthService and issues a JWT for the user it returns. It then resolves that user's business
 * unit by turning the unit name into an initials code, which it looks up in the business-unit
 * repository. Registration and role changes write straight to the user repository, after logging
 * the acting principal.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import zw.co.oldmutual.eng.omariportal.config.JwtService;
import zw.co.oldmutual.eng.omariportal.dtos.requests.AddRoleToUserRequest;
import zw.co.oldmutual.eng.omariportal.dtos.requests.AuthenticationRequest;
import zw.co.oldmutual.eng.omariportal.dtos.requests.RegisterRequest;
import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.User;
import zw.co.oldmutual.eng.omariportal.models.enums.Role;
import zw.co.oldmutual.eng.omariportal.repos.UserRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IAuthenticationService;
import zw.co.oldmutual.eng.omariportal.utils.AuthHelper;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class AuthenticationServiceImpl implements IAuthenticationService {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationServiceImpl.class);
    private final JwtService jwtService;
    private final BusinessUnitRepository businessUnitRepository;
    private final UserRepository userRepository;
    private final AdAuthServiceImpl adAuthService;


    /**
     * New users always start with Role.USER; the builder sets no password, so credentials are not
     * kept by this method.
     */
    @Override
    public User register(RegisterRequest request) {
        log.info("User {} attempting to create user with username {}", AuthHelper.getPrincipal(), request.getUsername());

        User user = User.builder()
                .firstname(request.getFirstname())
                .lastname(request.getLastname())
                .email(request.getEmail())
                .username(request.getUsername())
                .role(Role.USER)
                .build();
        return userRepository.save(user);
    }

    @Override
    public Map<String, Object> authenticate(AuthenticationRequest request) {
        log.info("User with username {} attempting to log in", request.getUsername());
        // The token and the response are built from the user returned here, not from one loaded
        // through userRepository.
        User user = adAuthService.authenticate(request);
        String jwtToken = jwtService.generateToken(user);
        BusinessUnit businessUnit = getBusinessUnit(user.getBusinessUnit());
        Map<String, Object> map = new HashMap<>();
        map.put("user", user);
        map.put("token", jwtToken);
        map.put("businessUnitDetails", businessUnit);
        // Login still succeeds without a business unit: the token is issued and error carries the
        // computed code, e.g. unit "Group Life Assurance" gives "GLA"; otherwise error is an empty
        // string.
        map.put("error", businessUnit == null ? "Please get your business unit configured properly for this application, share this code with IT Support: " + generateBusinessUnitCode(user.getBusinessUnit()) : "");
        log.info("User with username {} successfully logged in!!!", user.getUsername());
        return map;
    }

    /**
     * Returns null instead of throwing when no business unit has the derived code.
     */
    private BusinessUnit getBusinessUnit(String businessUnitName) {
        String buCode = generateBusinessUnitCode(businessUnitName);
        return businessUnitRepository.findByCode(buCode).orElse(null);
    }

    /**
     * Takes the first character of each space-separated word and upper-cases the result: "retail
     * banking unit" gives "RBU". The name must be non-null and every word non-empty, since a
     * leading or doubled space yields an empty word and charAt(0) throws.
     */
    String generateBusinessUnitCode(String businessUnitName) {
        List<String> words = List.of(businessUnitName.split(" "));
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            sb.append(word.charAt(0));
        }
        return sb.toString().toUpperCase();
    }

    @Override
    public User addRoleToUser(AddRoleToUserRequest request) {
        log.info("User {} Adding role {} to user {}", AuthHelper.getPrincipal(), request.getRoleName(), request.getUsername());
        User user = userRepository.findByUsername(request.getUsername()).orElseThrow(() -> new UsernameNotFoundException("User not found"));
        // A missing user has already thrown UsernameNotFoundException above; valueOf is
        // case-sensitive and throws IllegalArgumentException for unknown names, so "admin" fails
        // while "ADMIN" works.
        Role role = Role.valueOf(request.getRoleName());
        user.setRole(role);
        return userRepository.save(user);
    }

    /**
     * Spring supplies all four collaborators through this constructor when it creates the service.
     */
    public AuthenticationServiceImpl(final JwtService jwtService, final BusinessUnitRepository businessUnitRepository, final UserRepository userRepository, final AdAuthServiceImpl adAuthService) {
        this.jwtService = jwtService;
        this.businessUnitRepository = businessUnitRepository;
        this.userRepository = userRepository;
        this.adAuthService = adAuthService;
    }
}
