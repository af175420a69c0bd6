/*
 * Payment request codes: 1xx list, 2xx history and open charges, 3xx submit, 4xx confirm.
 */
package app.data.payment;

public enum PaymentCode {
    GetPaymentList(100),
    GetPaymentHistory(200),
    GetPaymentOpenCharges(210),
    SubmitPayment(300),
    ConfirmPayment(400);
    private int value;

    PaymentCode(int value) { this.value = value; }
    public int getValue() { return value; }
}
