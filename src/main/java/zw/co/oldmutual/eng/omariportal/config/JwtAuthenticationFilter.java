/*
 * Runs once per request and reads a bearer token from the Authorization header. When the token
 * parses, names a known user and matches that user, it puts an authenticated token into the
 * security context. Requests with no usable token continue unauthenticated, and the authorization
 * rules in SecurityConfiguration then turn them away wherever login is required.
 */
package zw.co.oldmutual.eng.omariportal.config;

import io.jsonwebtoken.JwtException;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@RequiredArgsConstructor
@Slf4j
public class JwtAuthenticationFilter extends OncePerRequestFilter {
    private final JwtService jwtService;
    private final UserDetailsService userDetailsService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        final String authHeader = request.getHeader("Authorization");
        // The prefix check is case-sensitive and needs exactly one space after "Bearer". A missing
        // header or any other scheme skips all token handling.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            filterChain.doFilter(request, response);
            return;
        }
        // 7 is the length of "Bearer ", so a header of "Bearer abc" yields "abc".
        final String jwt = authHeader.substring(7);
        try {
            final String username = jwtService.extractUsername(jwt);
            // If an authentication was already set earlier in the chain, it is kept, and the user
            // lookup and validity check are skipped.
            if (username != null && SecurityContextHolder.getContext().getAuthentication() == null) {
                UserDetails userDetails = userDetailsService.loadUserByUsername(username);
                if (jwtService.isTokenValid(jwt, userDetails)) {
                    UsernamePasswordAuthenticationToken authToken =
                            new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    // Adds the request's remote address and session id to the authentication as
                    // its details.
                    authToken.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authToken);
                }
            }
        } catch (JwtException | UsernameNotFoundException e) {
            // An expired, malformed or badly signed token, or an unknown user, is only logged
            // here. The request still goes on below, anonymous.
            log.warn("Token refused: {}", e.getMessage());
        }
        // Reached on both the success and the refused path, so this filter never ends a request
        // itself.
        filterChain.doFilter(request, response);
    }
}
