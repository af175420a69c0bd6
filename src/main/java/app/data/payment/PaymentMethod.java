/*
 * Payment method names, one per PaymentCode constant, in the same order.
 */
package app.data.payment;

public enum PaymentMethod {
    PaymentGetList,
    PaymentGetHistory,
    PaymentGetOpenCharges,
    PaymentSubmit,
    PaymentConfirm
}
