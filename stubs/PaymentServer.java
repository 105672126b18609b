// Stand-in for the IME Pay payment server, which can't be had here; it also plays the merchant's
// own server. A small working replacement for tests and tries on this machine, not the real service.
// Run with the JDK alone:
//   java stubs/PaymentServer.java [port] [merchant=CODE:USER:PASSWORD:MODULE ...] [wallet=NUMBER:PIN:BALANCE ...]
// The port defaults to 7979 (0 takes a free one); it listens on loopback only.
// SDK base URL: http://localhost:PORT/api/ (Web/GetToken, Web/V2/ValidateUser, Web/V2/ValidateOTP,
// Web/Payment, Web/Confirm); merchant URL: http://localhost:PORT/merchant.
// It prints each OTP on its console in place of an SMS: "OTP <otp> sent to <wallet>".

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentServer {
    record Merchant(String code, String user, String password, String module) {}

    record Token(String merchantCode, BigDecimal amount, String refId) {}

    record Reply(int status, String body) {}

    static final class Wallet {
        final String pin;
        BigDecimal balance;

        Wallet(String pin, BigDecimal balance) {
            this.pin = pin;
            this.balance = balance;
        }
    }

    static final class Transaction {
        final String merchantCode, refId, msisdn;
        final BigDecimal amount;
        boolean confirmed;

        Transaction(String merchantCode, BigDecimal amount, String refId, String msisdn) {
            this.merchantCode = merchantCode;
            this.amount = amount;
            this.refId = refId;
            this.msisdn = msisdn;
        }
    }

    static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
    static final SecureRandom random = new SecureRandom();
    static final Map<String, Merchant> merchants = new HashMap<>();
    static final Map<String, Wallet> wallets = new HashMap<>();
    static final Map<String, Token> tokens = new HashMap<>();
    static final Map<String, String> otps = new HashMap<>();
    static final Map<String, Transaction> transactions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = 7979;
        for (String arg : args) {
            if (arg.startsWith("merchant=")) {
                String[] f = arg.substring(9).split(":", 4);
                merchants.put(f[0], new Merchant(f[0], f[1], f[2], f[3]));
            } else if (arg.startsWith("wallet=")) {
                String[] f = arg.substring(7).split(":", 3);
                wallets.put(f[0], new Wallet(f[1], new BigDecimal(f[2])));
            } else {
                port = Integer.parseInt(arg);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PaymentServer::handle);
        server.start();
        System.out.println("PaymentServer listening on http://localhost:" + server.getAddress().getPort() + "/api/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Reply reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = new Reply(405, "");
        } else if (!text.startsWith("{")) {
            reply = new Reply(400, "");
        } else {
            reply = route(path, exchange.getRequestHeaders(), parse(text));
        }
        System.out.println("POST " + path + " -> " + reply.status() + " " + reply.body());
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Reply route(String path, Headers headers, Map<String, String> body) {
        if (path.equals("/merchant")) {
            return toMerchant(body);
        }
        if (!path.startsWith("/api/")) {
            return new Reply(404, "");
        }
        Merchant caller = authenticate(headers);
        Merchant merchant = merchants.get(body.get("MerchantCode"));
        if (caller == null || (merchant != null && merchant != caller)) {
            return new Reply(401, "");
        }
        String endpoint = path.substring(5);
        if (merchant == null) {
            return answer(1, "Unknown merchant.", idField(endpoint), "");
        }
        switch (endpoint) {
            case "Web/GetToken": return getToken(merchant, body);
            case "Web/V2/ValidateUser": return validateUser(body);
            case "Web/V2/ValidateOTP": return validateOtp(body);
            case "Web/Payment": return payment(merchant, body);
            case "Web/Confirm": return confirm(merchant, body);
            default: return new Reply(404, "");
        }
    }

    /** The answers of these endpoints always carry their id field, empty on failure. */
    static String idField(String endpoint) {
        return endpoint.equals("Web/GetToken") ? "TokenId" : endpoint.equals("Web/Payment") ? "TransactionId" : null;
    }

    static Merchant authenticate(Headers headers) {
        String auth = headers.getFirst("Authorization");
        String module = headers.getFirst("Module");
        for (Merchant m : merchants.values()) {
            if (("Basic " + base64(m.user() + ":" + m.password())).equals(auth) && base64(m.module()).equals(module)) {
                return m;
            }
        }
        return null;
    }

    static Reply getToken(Merchant merchant, Map<String, String> body) {
        BigDecimal amount = amount(body.get("Amount"));
        if (amount == null || body.get("RefId") == null) {
            return answer(1, "Amount and RefId are required.", "TokenId", "");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(merchant.code(), amount, body.get("RefId")));
        return answer(0, "Token generated.", "TokenId", token);
    }

    static Reply toMerchant(Map<String, String> body) {
        Token token = tokens.get(body.get("TokenId"));
        if (!matches(token, body.get("MerchantCode"), body.get("Amount"), body.get("ReferenceId"))) {
            return answer(1, "The token does not match this order.");
        }
        return answer(0, "Order " + token.refId() + " is waiting for payment.");
    }

    static Reply validateUser(Map<String, String> body) {
        String msisdn = body.get("Msisdn");
        Wallet wallet = wallets.get(msisdn);
        if (wallet == null) {
            return answer(102, "Wallet " + msisdn + " is not registered.");
        }
        if (!wallet.pin.equals(body.get("Pin"))) {
            return answer(101, "Invalid wallet PIN.");
        }
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(msisdn, otp);
        System.out.println("OTP " + otp + " sent to " + msisdn);
        return answer(100, "OTP has been sent to " + msisdn + ".");
    }

    static Reply validateOtp(Map<String, String> body) {
        String otp = otps.get(body.get("Msisdn"));
        if (otp == null || !otp.equals(body.get("Otp"))) {
            return answer(1, "Invalid OTP.");
        }
        otps.remove(body.get("Msisdn"));
        return answer(0, "OTP verified.");
    }

    static Reply payment(Merchant merchant, Map<String, String> body) {
        String tokenId = body.get("TokenId");
        Token token = tokens.get(tokenId);
        Wallet wallet = wallets.get(body.get("Msisdn"));
        String failure = null;
        if (!matches(token, merchant.code(), body.get("Amount"), body.get("RefId"))) {
            failure = "Invalid or used token.";
        } else if (wallet == null) {
            failure = "Wallet is not registered.";
        } else if (!wallet.pin.equals(body.get("Pin"))) {
            failure = "Invalid wallet PIN.";
        } else if (wallet.balance.compareTo(token.amount()) < 0) {
            failure = "Insufficient balance.";
        }
        if (failure != null) {
            return answer(1, failure, "TransactionId", "");
        }
        tokens.remove(tokenId);
        String transactionId = String.valueOf(1000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000L);
        transactions.put(transactionId, new Transaction(merchant.code(), token.amount(), token.refId(), body.get("Msisdn")));
        return answer(0, "Payment accepted.", "TransactionId", transactionId);
    }

    static Reply confirm(Merchant merchant, Map<String, String> body) {
        Transaction t = transactions.get(body.get("TransactionId"));
        if (t == null || !t.merchantCode.equals(merchant.code()) || !t.refId.equals(body.get("RefId"))
                || !t.msisdn.equals(body.get("Msisdn"))) {
            return answer(1, "Transaction not found.");
        }
        if (!t.confirmed) {
            Wallet wallet = wallets.get(t.msisdn);
            if (wallet.balance.compareTo(t.amount) < 0) {
                return answer(1, "Insufficient balance.");
            }
            wallet.balance = wallet.balance.subtract(t.amount);
            t.confirmed = true;
        }
        return answer(0, "Payment of Rs. " + t.amount.toPlainString() + " confirmed.");
    }

    static boolean matches(Token token, String merchantCode, String amount, String refId) {
        BigDecimal value = amount(amount);
        return token != null && token.merchantCode().equals(merchantCode) && value != null
                && token.amount().compareTo(value) == 0 && token.refId().equals(refId);
    }

    static BigDecimal amount(String value) {
        try {
            return value == null ? null : new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String base64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** {"ResponseCode":code,"ResponseDescription":description} plus string fields given as name, value pairs. */
    static Reply answer(int code, String description, String... fields) {
        StringBuilder json = new StringBuilder("{\"ResponseCode\":" + code + ",\"ResponseDescription\":" + quote(description));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i] != null) {
                json.append(",").append(quote(fields[i])).append(":").append(quote(fields[i + 1]));
            }
        }
        return new Reply(200, json.append("}").toString());
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Reads the flat JSON objects the SDK sends: string, number and literal values. */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            fields.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return fields;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                default: out.append(e);
            }
        }
        return out.toString();
    }
}
