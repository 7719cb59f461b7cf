/*
 * Adjusts the Spring Data REST layer as a picked-up component: chosen entities show their ids, and
 * browsers may call every path from other origins.
 */
package zw.co.oldmutual.eng.omariportal.config;

import org.springframework.data.rest.core.config.RepositoryRestConfiguration;
import org.springframework.data.rest.webmvc.config.RepositoryRestConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.CorsRegistry;

import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.models.XaraniAuth;

@Component
public class CustomRestMvcConfiguration implements RepositoryRestConfigurer {
    @Override
    public void configureRepositoryRestConfiguration(
            RepositoryRestConfiguration config, CorsRegistry cors) {
        // Spring Data REST leaves entity ids out of JSON by default; these four types get them
        // back.
        config.exposeIdsFor(Batch.class);
        config.exposeIdsFor(MatchResult.class);
        config.exposeIdsFor(PersonalDetail.class);
        config.exposeIdsFor(XaraniAuth.class);

        // Any origin and four verbs are allowed, with no credentials; browsers cache preflight
        // answers for 3600 seconds.
        cors.addMapping("/**")
                .allowedOrigins("*")
                .allowedMethods("PUT", "DELETE", "GET", "POST")
                .allowCredentials(false)
                .maxAge(3600);
    }
}
