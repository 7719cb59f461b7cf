/*
 * Supplies the current auditor for JPA auditing by wrapping the principal name that AuthHelper
 * returns.
 */
package zw.co.oldmutual.eng.omariportal.config.audit;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

import zw.co.oldmutual.eng.omariportal.utils.AuthHelper;

@Component
public class AuditorAwareImpl implements AuditorAware<String> {
    @Override
    public Optional<String> getCurrentAuditor() {
        return Optional.of(AuthHelper.getPrincipal());
    }
}
