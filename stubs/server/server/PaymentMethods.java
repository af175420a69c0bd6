// Stand-in for the back end's payment methods (PaymentGetList, PaymentGetHistory, PaymentGetOpenCharges,
// PaymentConfirm, PaymentSubmit): the accounts of the store's tenants (customer rows), their charges and payments.
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PaymentMethods {

    static void register(BackEnd b) {
        b.methods.put("PaymentGetList", p -> b.signedIn(p, user -> list(b, user.get("dbid"), p.get("searchXML"), p.get("sortMode"))));
        b.methods.put("PaymentGetHistory", p -> b.signedIn(p, user -> history(b, user.get("dbid"), p.get("accno"))));
        b.methods.put("PaymentGetOpenCharges", p -> b.signedIn(p, user -> openCharges(b, user.get("dbid"), p.get("accno"))));
        b.methods.put("PaymentConfirm", p -> b.signedIn(p, user -> {
            Map<String, String> account = b.first("account", "dbid", user.get("dbid"), "id", p.get("accno"));
            String refusal = refusal(account, p);
            if (refusal != null) {
                return BackEnd.error(refusal);
            }
            String how = "0".equals(p.get("payType")) ? "in cash" : "on the card ending " + last4(p.get("payNumber"));
            return BackEnd.status("Take a payment of " + money(new BigDecimal(p.get("amount"))) + " " + how + " from "
                    + name(b, account) + " (account " + shownNumber(account) + ")?");
        }));
        b.methods.put("PaymentSubmit", p -> b.signedIn(p, user -> {
            String dbid = user.get("dbid");
            Map<String, String> account = b.first("account", "dbid", dbid, "id", p.get("accno"));
            String refusal = refusal(account, p);
            if (refusal != null) {
                return BackEnd.error(refusal);
            }
            // Applied to the oldest open charges first.
            BigDecimal left = new BigDecimal(p.get("amount"));
            for (Map<String, String> charge : dated(b.find("charge", "dbid", dbid, "accno", account.get("id")))) {
                BigDecimal due = new BigDecimal(charge.get("amount")).subtract(new BigDecimal(charge.get("paid")));
                BigDecimal applied = due.min(left).max(BigDecimal.ZERO);
                charge.put("paid", money(new BigDecimal(charge.get("paid")).add(applied)));
                left = left.subtract(applied);
            }
            boolean cash = "0".equals(p.get("payType"));
            // Of the card only its last four digits are kept.
            b.insert("payment", "dbid", dbid, "accno", account.get("id"), "trandate", new SimpleDateFormat("MM/dd/yyyy").format(new Date()),
                    "reference", cash ? "CASH" : "Card ending " + last4(p.get("payNumber")), "descr", cash ? "Cash payment" : "Card payment",
                    "comment", p.get("comment"), "amount", money(new BigDecimal(p.get("amount"))), "isnsf", "0");
            if (p.get("histnote") != null && !p.get("histnote").isEmpty()) {
                b.insert("accountnote", "dbid", dbid, "accno", account.get("id"), "note", p.get("histnote"));
            }
            return BackEnd.status("Payment of " + money(new BigDecimal(p.get("amount"))) + " received from " + name(b, account)
                    + ". The balance is now " + money(balance(b, account)) + ".");
        }));
    }

    /** Why the account cannot take this payment, or null when it can. */
    static String refusal(Map<String, String> account, Map<String, String> p) {
        if (account == null) {
            return "Unknown account " + p.get("accno") + ".";
        }
        if ("1".equals(account.get("stoppay"))) {
            return "Payments have been stopped for this account.";
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(p.get("amount"));
        } catch (RuntimeException e) {
            return "The payment amount is not valid.";
        }
        if (amount.signum() <= 0) {
            return "The payment amount must be greater than zero.";
        }
        if ("0".equals(p.get("payType"))) {
            return null;
        }
        if (!"1".equals(account.get("hasepay"))) {
            return "This account does not take card payments.";
        }
        String[] card = String.valueOf(p.get("payNumber")).split("/", -1);
        if (card.length != 4 || !luhn(card[0])) {
            return "The card number is not valid.";
        }
        if (!card[1].matches("\\d{3,4}")) {
            return "The CVV2 code is not valid.";
        }
        Calendar now = Calendar.getInstance();
        if (!card[2].matches("\\d\\d?") || !card[3].matches("\\d{4}")
                || Integer.parseInt(card[3]) * 12 + Integer.parseInt(card[2]) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return "The card has expired.";
        }
        return null;
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    static String last4(String payNumber) {
        String card = payNumber.split("/")[0];
        return card.substring(Math.max(0, card.length() - 4));
    }

    static String list(BackEnd b, String dbid, String searchXml, String sortMode) {
        String search = IssueMethods.tag(searchXml, "searchText").toLowerCase();
        String eq = IssueMethods.tag(searchXml, "amtEQ"), gt = IssueMethods.tag(searchXml, "amtGT"), lt = IssueMethods.tag(searchXml, "amtLT");
        List<String> properties = Arrays.asList(IssueMethods.tag(searchXml, "Property").split(","));
        String tenants = IssueMethods.tag(searchXml, "TenantsToInclude");
        int timeFrames = tenants.isEmpty() ? 7 : Integer.parseInt(tenants);
        boolean prospects = "true".equalsIgnoreCase(IssueMethods.tag(searchXml, "IncludeProspects"));
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> account : b.find("account", "dbid", dbid)) {
            // The account's tenant, unit and property.
            Map<String, String> customer = b.first("customer", "dbid", dbid, "id", account.get("id"));
            Map<String, String> unit = b.first("unit", "id", customer.get("unitID"));
            Map<String, String> property = b.first("property", "dbid", dbid, "id", unit.get("propID"));
            Map<String, String> row = new HashMap<>(account);
            row.put("name", customer.get("name"));
            row.put("unit", unit.get("name"));
            row.put("prop", property.get("name"));
            BigDecimal bal = balance(b, account);
            row.put("bal", money(bal));
            boolean include = "1".equals(account.get("prospect")) ? prospects
                    : (Integer.parseInt(customer.getOrDefault("tenancy", "2")) & timeFrames) != 0;
            include &= search.isEmpty() || (row.get("name") + " " + row.get("phone") + " " + row.get("prop") + " "
                    + row.get("unit") + " " + row.get("displayID")).toLowerCase().contains(search);
            include &= eq.isEmpty() || bal.compareTo(new BigDecimal(eq)) == 0;
            include &= gt.isEmpty() || bal.compareTo(new BigDecimal(gt)) > 0;
            include &= lt.isEmpty() || bal.compareTo(new BigDecimal(lt)) < 0;
            include &= properties.get(0).isEmpty() || properties.contains(property.get("id"));
            if (include) {
                found.add(row);
            }
        }
        Comparator<Map<String, String>> order;
        if ("balance".equals(sortMode)) {
            order = Comparator.comparing(a -> new BigDecimal(a.get("bal")));
        } else if ("prop".equals(sortMode) || "unit".equals(sortMode) || "name".equals(sortMode)) {
            order = Comparator.comparing(a -> a.get(sortMode).toLowerCase());
        } else {
            order = Comparator.comparing(a -> Integer.parseInt(a.get("id")));
        }
        found.sort(order.thenComparing(a -> a.get("name")));
        return BackEnd.rows(found, "id", "displayID", "name", "phone", "bal", "prop", "unit", "stoppay", "hasepay");
    }

    /** Charges and payments, oldest first, with the running balance. */
    static String history(BackEnd b, String dbid, String accno) {
        Map<String, String> account = b.first("account", "dbid", dbid, "id", accno);
        if (account == null) {
            return BackEnd.error("Unknown account " + accno + ".");
        }
        List<Map<String, String>> entries = new ArrayList<>(b.find("charge", "dbid", dbid, "accno", accno));
        entries.addAll(b.find("payment", "dbid", dbid, "accno", accno));
        StringBuilder s = new StringBuilder();
        BigDecimal total = BigDecimal.ZERO;
        String acctBalance = money(balance(b, account));
        for (Map<String, String> entry : dated(entries)) {
            BigDecimal amount = new BigDecimal(entry.get("amount"));
            total = entry.containsKey("paid") ? total.add(amount) : total.subtract(amount);
            s.append("<Row>").append(BackEnd.fields("trandate", entry.get("trandate"), "reference", entry.get("reference"),
                    "descr", entry.get("descr"), "comment", entry.get("comment"), "isnsf", entry.getOrDefault("isnsf", "0"),
                    "amount", money(entry.containsKey("paid") ? amount : amount.negate()), "total", money(total),
                    "acctbalance", acctBalance)).append("</Row>");
        }
        return s.toString();
    }

    /** The charges not yet paid in full, oldest first, then their totals. */
    static String openCharges(BackEnd b, String dbid, String accno) {
        Map<String, String> account = b.first("account", "dbid", dbid, "id", accno);
        if (account == null) {
            return BackEnd.error("Unknown account " + accno + ".");
        }
        StringBuilder s = new StringBuilder();
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        String acctBalance = money(balance(b, account));
        for (Map<String, String> charge : dated(b.find("charge", "dbid", dbid, "accno", accno))) {
            BigDecimal[] values = {new BigDecimal(charge.get("amount")), new BigDecimal(charge.get("paid")), null, new BigDecimal(charge.get("latefee"))};
            values[2] = values[0].subtract(values[1]);
            if (values[2].signum() <= 0) {
                continue;
            }
            for (int i = 0; i < 4; i++) {
                sums[i] = sums[i].add(values[i]);
            }
            s.append(openRow(charge.get("trandate"), charge.get("reference"), charge.get("descr"), charge.get("comment"), values, sums[2], acctBalance));
        }
        return s + openRow("TOTALS", null, null, null, sums, sums[2], acctBalance);
    }

    static String openRow(String date, String reference, String descr, String comment, BigDecimal[] values, BigDecimal total, String acctBalance) {
        return "<Row>" + BackEnd.fields("trandate", date, "reference", reference, "descr", descr, "comment", comment,
                "amount", money(values[0]), "amtpaid", money(values[1]), "amtdue", money(values[2]), "amtlatefee", money(values[3]),
                "total", money(total), "acctbalance", acctBalance) + "</Row>";
    }

    /** Charges less payments. */
    static BigDecimal balance(BackEnd b, Map<String, String> account) {
        BigDecimal balance = BigDecimal.ZERO;
        for (Map<String, String> charge : b.find("charge", "dbid", account.get("dbid"), "accno", account.get("id"))) {
            balance = balance.add(new BigDecimal(charge.get("amount")));
        }
        for (Map<String, String> payment : b.find("payment", "dbid", account.get("dbid"), "accno", account.get("id"))) {
            balance = balance.subtract(new BigDecimal(payment.get("amount")));
        }
        return balance;
    }

    /** Oldest first by their MM/dd/yyyy date; a day's entries keep the store's order. */
    static List<Map<String, String>> dated(List<Map<String, String>> entries) {
        List<Map<String, String>> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing(e -> e.get("trandate").replaceAll("(\\d\\d)/(\\d\\d)/(\\d{4})", "$3$1$2")));
        return sorted;
    }

    /** The account's tenant's name. */
    static String name(BackEnd b, Map<String, String> account) {
        return b.first("customer", "dbid", account.get("dbid"), "id", account.get("id")).get("name");
    }

    static String shownNumber(Map<String, String> account) {
        return Integer.parseInt(account.get("displayID")) > 0 ? account.get("displayID") : account.get("id");
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
