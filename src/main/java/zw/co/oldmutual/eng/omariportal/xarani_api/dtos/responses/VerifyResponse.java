/*
 * Carries a person-verification reply read by Jackson: each field is a plain String bound to the
 * identically named JSON key, so dates stay unparsed text and absent keys leave null.
 */
package zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Jackson needs the no-args constructor and Lombok setters; the builder serves direct
 * construction.
 */
@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VerifyResponse {
    @JsonProperty("source")
    String source;
    @JsonProperty("lastRefreshedTime")
    String lastRefreshedTime;
    @JsonProperty("status")
    String status;
    @JsonProperty("birthPlace")
    String birthPlace;
    @JsonProperty("sex")
    String sex;
    @JsonProperty("surname")
    String surname;
    @JsonProperty("dateOfDeath")
    String dateOfDeath;
    @JsonProperty("personNo")
    String personNo;
    @JsonProperty("firstName")
    String firstName;
    @JsonProperty("dateOfBirth")
    String dateOfBirth;
}
