/*
 * JSON body for the add-role endpoint, giving the user's username and the role name; Lombok
 * generates its accessors and constructors.
 */
package zw.co.oldmutual.eng.omariportal.dtos.requests;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
@Setter
public class AddRoleToUserRequest {
    private String username;
    private String roleName;
}
