/*
 * Closed set of three progress states, declared in this order.
 */
package zw.co.oldmutual.eng.omariportal.models.enums;

public enum Status {
    IN_PROGRESS,
    PENDING,
    VERIFIED
}
