/*
 * Contract for checking an authentication request and returning the matching User.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

import zw.co.oldmutual.eng.omariportal.dtos.requests.AuthenticationRequest;
import zw.co.oldmutual.eng.omariportal.models.User;

public interface IAdAuthService {
    User authenticate(AuthenticationRequest authRequest);
}
