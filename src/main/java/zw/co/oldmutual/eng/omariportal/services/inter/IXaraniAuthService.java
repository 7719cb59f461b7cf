/*
 * Contract that supplies an access token string and can reset it.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

public interface IXaraniAuthService {
    String getAccessToken();
    void resetToken();
}
