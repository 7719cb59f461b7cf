/*
 * Stored business unit with a name and code, inheriting the id and audit fields.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class BusinessUnit extends BaseEntity {

    private String name;
    private String code;

}
