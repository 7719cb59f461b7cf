/*
 * Stored person record holding identity fields and a status. Many records can belong to one Batch
 * and to one BusinessUnit, and each record links to at most one MatchResult.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class PersonalDetail extends BaseEntity {

    private String idNumber;
    private String firstName;
    private String lastName;
    private LocalDateTime dateOfBirth;
    private String gender;
    private String status;

    @ManyToOne
    private Batch batch;

    @ManyToOne
    private BusinessUnit businessUnit;

    /**
     * This side owns the link: the match_result_id foreign key sits in this entity's table.
     */
    @OneToOne
    @JoinColumn(name = "match_result_id")
    private MatchResult matchResult;

}
