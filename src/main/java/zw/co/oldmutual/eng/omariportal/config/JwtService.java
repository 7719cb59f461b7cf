/*
 * Issues and reads HS256-signed JWTs whose subject is the username. The secret key (Base64) and
 * the lifetime in milliseconds come from configuration. generateToken builds a token.
 * extractUsername and isTokenValid both parse through extractAllClaims, so any parse failure
 * reaches the caller as a JwtException.
 */
package zw.co.oldmutual.eng.omariportal.config;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.security.Key;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

import zw.co.oldmutual.eng.omariportal.models.User;

@Service
public class JwtService {
    @Value("${application.security.jwt.secret-key}")
    private String secretKey;
    @Value("${application.security.jwt.expiration}")
    private long jwtExpiration;

    public String generateToken(User user) {
        return Jwts.builder()
                .setSubject(user.getUsername())
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + jwtExpiration))
                .signWith(getSignInKey(), SignatureAlgorithm.HS256)
                .compact();
    }

    public String extractUsername(String token) {
        return extractAllClaims(token).getSubject();
    }

    // the parser refuses a token that is expired or badly signed (ExpiredJwtException, SignatureException)
    public boolean isTokenValid(String token, UserDetails userDetails) {
        // Parses the token again, so the signature and expiry are checked here as well. It then
        // requires that the subject equals the loaded user's username.
        return extractUsername(token).equals(userDetails.getUsername());
    }

    private Claims extractAllClaims(String token) {
        return Jwts.parserBuilder().setSigningKey(getSignInKey()).build().parseClaimsJws(token).getBody();
    }

    private Key getSignInKey() {
        // Rebuilds the key from the Base64 property on every call. hmacShaKeyFor rejects keys
        // shorter than 256 bits.
        return Keys.hmacShaKeyFor(Decoders.BASE64.decode(secretKey));
    }
}
