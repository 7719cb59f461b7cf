/*
 * Supplies the UserDetailsService bean, which looks up the stored User by username through the
 * repository. The JWT filter uses it to load the account named in a token.
 */
package zw.co.oldmutual.eng.omariportal.config;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import zw.co.oldmutual.eng.omariportal.repos.UserRepository;

@Configuration
@RequiredArgsConstructor
public class ApplicationConfig {
    private final UserRepository userRepository;

    @Bean
    public UserDetailsService userDetailsService() {
        // If no row has this username, a UsernameNotFoundException is thrown, which the JWT filter
        // catches and logs without failing the request.
        return username -> userRepository.findByUsername(username)
                .orElseThrow(() -> new UsernameNotFoundException("User not found"));
    }
}
