/*
 * Returns the current user's name from Spring Security's context, or "SYSTEM" when no name can be
 * read.
 */
package zw.co.oldmutual.eng.omariportal.utils;

import org.springframework.security.core.context.SecurityContextHolder;

public class AuthHelper {

    public static String getPrincipal() {
        String userLoggedIn;

        try {
            userLoggedIn = SecurityContextHolder.getContext().getAuthentication().getName();
        }catch (Exception e) {
            userLoggedIn = "SYSTEM";
        }
        return userLoggedIn;
    }

}
