/*
 * Roles assignable to a user; registration starts everyone at USER.
 */
package zw.co.oldmutual.eng.omariportal.models.enums;

public enum Role {
    USER,
    ADMIN
}
