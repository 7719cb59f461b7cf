/*
 * JPA entity in the xarani_auth table that stores one access token and one refresh token.
 */
package zw.co.oldmutual.eng.omariportal.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "xarani_auth")
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class XaraniAuth extends BaseEntity {

    /**
     * The properties use short names, access and refresh, while the columns are access_token and
     * refresh_token.
     */
    @Column(name = "access_token")
    private String access;
    @Column(name = "refresh_token")
    private String refresh;

}
