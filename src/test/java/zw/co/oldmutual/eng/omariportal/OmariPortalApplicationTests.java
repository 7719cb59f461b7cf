/*
 * Starts the whole service in the test setup and checks that the user store holds the four default
 * usernames; contains also allows users saved by other tests.
 */
package zw.co.oldmutual.eng.omariportal;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import zw.co.oldmutual.eng.omariportal.models.User;
import zw.co.oldmutual.eng.omariportal.repos.UserRepository;

class OmariPortalApplicationTests extends ServiceTestBase {
    @Autowired
    private UserRepository userRepository;

    @Test
    void startsAndSavesTheFourDefaultUsers() {
        assertThat(userRepository.findAll()).extracting(User::getUsername)
                .contains("100001", "acarter", "OM100002", "100003");
    }
}
