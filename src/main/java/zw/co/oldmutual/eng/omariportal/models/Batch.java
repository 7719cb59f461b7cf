/*
 * JPA entity for a batch, tying a business unit to the personal details and match results that
 * belong to it.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Batch extends BaseEntity {

    private String batchName;
    private String batchDescription;
    private String batchStatus;

    /**
     * mappedBy leaves the link to the child's batch field, so adding to this list alone writes no
     * foreign key.
     */
    @OneToMany(mappedBy = "batch")
    private List<PersonalDetail> personalDetails;

    @OneToMany(mappedBy = "batch")
    private List<MatchResult> matchResults;

    @ManyToOne
    private BusinessUnit businessUnit;

}
