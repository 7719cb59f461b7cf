/*
 * Users keyed by an Integer id; findByUsername returns an empty Optional when no username matches.
 */
package zw.co.oldmutual.eng.omariportal.repos;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

import zw.co.oldmutual.eng.omariportal.models.User;

public interface UserRepository extends JpaRepository<User, Integer> {
    Optional<User> findByUsername(String username);
}
