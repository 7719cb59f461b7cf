/*
 * Boots the Spring application with scheduling and JPA auditing enabled, and registers a startup
 * runner that seeds user records into an empty database. The runner works in one pass: it counts
 * existing users, builds a fixed list of user entities, saves them in a single call and prints
 * each saved entity to standard output.
 */
package zw.co.oldmutual.eng.omariportal;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.scheduling.annotation.EnableScheduling;

import zw.co.oldmutual.eng.omariportal.models.User;
import zw.co.oldmutual.eng.omariportal.models.enums.Role;
import zw.co.oldmutual.eng.omariportal.repos.UserRepository;

@SpringBootApplication
@EnableScheduling
@EnableJpaAuditing
@RequiredArgsConstructor
@Slf4j
public class OmariPortalApplication {
    private final UserRepository userRepository;

    public static void main(String[] args) {
        SpringApplication.run(OmariPortalApplication.class, args);
    }

    /**
     * Spring calls the returned runner once, after the application context has started and before
     * startup completes.
     */
    @Bean
    public CommandLineRunner commandLineRunner() {
        return args -> {
            // The count guard seeds only a fresh database: any existing row of any role skips the
            // whole block, so restarts never insert the list again.
            if (userRepository.count() == 0) {
                log.info("Initializing Application with default users");

                // All users are collected first so that they are stored with one saveAll call
                // instead of one save per user.
                List<User> users = new ArrayList<>();
                users.add(User.builder()
                        .username("100001")
                        .firstname("Alex")
                        .lastname("Brown")
                        .role(Role.USER)
                        .title("SE")
                        .phoneNumber("0770000001")
                        .manager("Jordan")
                        .email("alex.brown@company.example")
                        .build());
                users.add(User.builder()
                        .username("acarter")
                        .firstname("Alex")
                        .lastname("Carter")
                        .role(Role.USER)
                        .title("PSE")
                        .phoneNumber("+263770000002")
                        .manager("Jordan")
                        .email("alex.carter@company.example")
                        .build());
                users.add(User.builder()
                        .username("OM100002")
                        .firstname("Sam")
                        .lastname("Doe")
                        .role(Role.USER)
                        .title("SE")
                        .phoneNumber("+263770000003")
                        .manager("Jordan")
                        .email("sam.doe@company.example")
                        .build());
                users.add(User.builder()
                        .username("100003")
                        .firstname("Alex")
                        .lastname("Carter")
                        .role(Role.USER)
                        .title("SE")
                        .phoneNumber("+263770000003")
                        .manager("Jordan")
                        .email("alex.carter@company.example")
                        .build());
                // Any exception from saveAll is caught and logged at info level with the same
                // message whatever its cause, so startup continues without the seed users.
                try {
                    // saveAll returns the stored entities, and each one is printed through its
                    // toString.
                    userRepository.saveAll(users).stream().forEach(System.out::println);
                } catch (Exception e) {
                    log.info("Users already exist");
                }
            }
        };
    }
}
