/*
 * JPA entity holding one matched identity record from a source, with a score column per compared
 * field, linked to its personal detail and its batch.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

import lombok.Data;
import org.springframework.data.rest.core.annotation.RestResource;

@Entity
@Data
public class MatchResult extends BaseEntity {

    private String firstName;
    private String lastName;
    private String middleName;
    /**
     * The unique constraint makes a second row with the same id number fail at insert.
     */
    @Column(unique = true)
    private String idNumber;
    private String dateOfBirth;
    private String source;
    private String gender;
    /**
     * Scores are primitive doubles, so they default to 0.0 and can never be null.
     */
    @Column(name = "match_firstname")
    private double firstNamesMatch;
    @Column(name = "match_lastname")
    private double lastNamesMatch;
    @Column(name = "match_id_number")
    private double idNumbersMatch;
    @Column(name = "match_dob")
    private double dateOfBirthsMatch;
    @Column(name = "match_gender")
    private double genderMatch;
    @Column(name = "match_middle_name")
    private double middleNameMatch;

    /**
     * PersonalDetail owns this link through mappedBy, and Spring Data REST exposes it at path
     * originalData under rel personalDetail.
     */
    @OneToOne(mappedBy = "matchResult")
    @JoinColumn(name = "personal_detail_id", referencedColumnName = "id")
    @RestResource(path = "originalData", rel = "personalDetail")
    private PersonalDetail personalDetail;

    /**
     * The batch is loaded lazily, only when it is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "batch_id", referencedColumnName = "id")
    private Batch batch;

}
