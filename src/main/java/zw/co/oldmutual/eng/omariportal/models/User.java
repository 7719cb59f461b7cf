/*
 * JPA entity in the users table that is also the Spring Security principal. Its username becomes
 * the token subject, and its one role becomes its only authority. Lombok generates its accessors,
 * equals and hashCode, a builder and its constructors.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import zw.co.oldmutual.eng.omariportal.models.enums.Role;

@Entity
@Table(name = "users")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class User implements UserDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String username;
    private String firstname;
    private String lastname;
    @Enumerated(EnumType.STRING)
    private Role role;
    private String title;
    private String phoneNumber;
    private String manager;
    private String email;
    private String businessUnit;
    private String division;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // The authority is role.name() with no prefix added, so a user always holds exactly one
        // authority. A null role throws NullPointerException here.
        return List.of(new SimpleGrantedAuthority(role.name()));
    }

    // the directory checks the password, the service keeps none
    @Override
    public String getPassword() {
        return null;
    }
}
