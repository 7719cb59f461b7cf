/*
 * Carries the profile fields of a directory authentication reply, with a no-argument constructor
 * and setters for JSON binding.
 */
package zw.co.oldmutual.eng.omariportal.dtos.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
@Setter
public class AdAuthResponse {
    private String fullname;
    /**
     * The JSON key is spelled employeeID; without this mapping Jackson would look for employeeId
     * and leave the field null.
     */
    @JsonProperty("employeeID")
    private String employeeId;
    private String department;
    private String division;
    private String businessUnit;
    private String manager;
    private String email;
    private String title;
    private String mobile;
    private Boolean loggedIn;
}
