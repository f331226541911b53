/*
 * Registers the payment, card, refill, wallet, invoice, family and balance-history endpoints on
 * the given server. Each endpoint is a lambda that reads and rewrites JSON objects kept in tables
 * the server hands out by name. Card binding, card payments and refills also register a route of
 * their own under /payments/ while the request is handled. That route's https address is built
 * from the request's host header, and a request to it changes the stored status, so a flow runs:
 * create, visit that route, then poll. One static counter numbers payments, refills, wallet
 * transactions, invoices, family members and history entries.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import bank.Bank;

/**
 * The payment side of the taxi server stand-in: the company's payment setup, each user's cards
 * (filed under the phone number the token was issued to), card payments of orders, refills, tips and Google Pay / SberPay
 * transactions, and invoices. State lives in the server's tables; nothing is charged anywhere, a
 * payment is "success" only once a confirmation is sent where the card asks for one.
 */
public final class PaymentArea implements TaxiServerStub.Area {
    private static final AtomicLong IDS = new AtomicLong(1000);

    @Override
    public void register(TaxiServerStub server) {
        Map<String, JsonObject> setup = server.table("payment_setup");
        Map<String, JsonObject> cards = server.table("cards");
        Map<String, JsonObject> payments = server.table("card_payments");
        Map<String, JsonObject> refills = server.table("refills");
        Map<String, JsonObject> gpay = server.table("gpay_transactions");
        Map<String, JsonObject> invoices = server.table("invoices");
        Map<String, JsonObject> families = server.table("families");
        Map<String, JsonArray> history = server.table("account_history");

        registerFamilyAndHistory(server, families, history);

        server.route("/api/getPaymentSettings", req -> {
            JsonObject data = setup.get("current");
            if (data == null) {
                // The company's own set-up: cards (bound on the gateway's page), Google Pay, cash,
                // the cashless account and family accounts; tests may change it in the table.
                JsonObject config = new JsonObject();
                config.addProperty("payment_enabled", true);
                config.addProperty("card_payment_disabled", false);
                config.addProperty("google_pay_disabled", false);
                config.addProperty("cash_payment_enabled", true);
                config.addProperty("cashless_allowed", true);
                config.addProperty("cashless_enabled", true);
                config.addProperty("family_enabled", true);
                config.addProperty("payment_gateway", "bisys");
                // How the app writes sums of money (a format for one number).
                config.addProperty("merchant_key", "%.0f RUB");
                data = new JsonObject();
                data.add("config", config);
                data.add("settings", new JsonObject());
                data.add("features", new JsonObject());
                setup.put("current", data);
            }
            // Switches a run turns (the server: step, "payment_config": name -> value), e.g.
            // SberPay: sber_pay_off=false with payment_method=push.
            JsonObject config = data.getAsJsonObject("config");
            server.<Object>table("payment_config").forEach((name, value) -> config.add(name, server.gson.toJsonTree(value)));
            return data;
        });

        server.route("/api/getCards", req -> {
            // owner_id here is a family account's payment gate owner id (the payer's phone): the
            // payer's cards the payer lets the family use. Without it, the user's own cards.
            String payer = req.param("owner_id");
            String owner = payer != null && !payer.isEmpty() ? digits(payer) : user(server, req);
            JsonArray list = new JsonArray();
            for (JsonObject card : cards.values()) {
                if (owner.equals(card.get("_owner").getAsString()) && card.get("authorized").getAsBoolean()
                        && (payer == null || payer.isEmpty() || card.get("family_available").getAsBoolean())) {
                    list.add(publicCard(card));
                }
            }
            JsonObject data = new JsonObject();
            data.add("cards", list);
            return data;
        });

        server.route("/api/addCard", req -> {
            req.require("card_token");
            JsonObject card = newCard(req, cardOwner(server, req), true);
            cards.put(card.get("id").getAsString(), card);
            JsonObject data = new JsonObject();
            data.add("card", publicCard(card));
            return data;
        });

        server.route("/api/registerCard", req -> {
            JsonObject card = newCard(req, cardOwner(server, req), false);
            boolean sbp = "true".equals(req.param("sbp"));
            card.addProperty("is_sbp", sbp);
            if (!sbp && "true".equals(req.param("bank_card"))) {
                card.addProperty("aggregator_type", "sberPay");
                // The bank asks the client to confirm the binding in its app; confirmed, the card is bound.
                Bank.askBinding(() -> card.addProperty("authorized", true));
            }
            cards.put(card.get("id").getAsString(), card);
            String deeplink = req.param("deeplink");
            // The card gateway's authorization page: passing it binds the card and leads back to
            // the app's link given on registering.
            server.route("/payments/authorize/" + card.get("id").getAsString(), page -> {
                card.addProperty("authorized", true);
                JsonObject back = new JsonObject();
                back.addProperty("return_url", deeplink + "?card_id=" + card.get("id").getAsString());
                return back;
            });
            JsonObject auth = new JsonObject();
            auth.addProperty("type", "web_form");
            auth.addProperty("path", gatewayUrl(req, "/payments/authorize/" + card.get("id").getAsString()));
            auth.addProperty("id", card.get("id").getAsString());
            JsonObject data = new JsonObject();
            data.add("authorization", auth);
            return data;
        });

        server.route("/api/deleteCard", req -> {
            JsonObject card = ownCard(server, cards, req);
            cards.remove(card.get("id").getAsString());
            return new JsonObject();
        });

        server.route("/api/setCardFamilyAvailable", req -> {
            JsonObject card = ownCard(server, cards, req);
            card.addProperty("family_available", Boolean.parseBoolean(req.require("available")));
            return new JsonObject();
        });

        server.route("/api/payOrder", req -> {
            // How the client splits the order's sum (cash, the account, bonus, card); the final
            // split of a finished order is paid: the account and bonus parts are charged.
            Map<String, JsonObject> orders = server.table("orders");
            String user = user(server, req);
            JsonObject order = orders.get(req.require("order_id"));
            if (order == null || !user.equals(str(order, "_phone"))) {
                throw new TaxiServerStub.ApiError(OrdersArea.ERROR_NO_ORDER, "no such order");
            }
            if (order.has("_paid")) {
                throw new TaxiServerStub.ApiError(OrdersArea.ERROR_ORDER_CLOSED, "the order is paid already");
            }
            JsonObject split = req.body.deepCopy();
            order.add("_payment", split);
            if (!"true".equals(req.param("is_final")) && !order.has("bill")) {
                // Before the trip's bill, a split changes how the order is paid (the order screen's edit).
                order.addProperty("_card", split.has("client_use_bank_card") && split.get("client_use_bank_card").getAsBoolean());
                order.addProperty("_cashless", split.has("cashless") && split.get("cashless").getAsBoolean());
                order.addProperty("_bonus", split.has("bonus_sum") ? split.get("bonus_sum").getAsDouble() : order.get("_bonus").getAsDouble());
            }
            if (!"true".equals(req.param("is_final")) || !"finished".equals(str(order, "state"))) {
                return new JsonObject();
            }
            double cashless = split.has("cashless_sum") ? split.get("cashless_sum").getAsDouble() : 0.0;
            double bonus = split.has("bonus_sum") ? split.get("bonus_sum").getAsDouble() : 0.0;
            JsonObject account = personalAccount(server, user);
            if (account == null || account.get("cashless_value").getAsDouble() < cashless
                    || account.get("bonus_value").getAsDouble() < bonus) {
                throw new TaxiServerStub.ApiError(OrdersArea.ERROR_INSUFFICIENT_FUNDS, "not enough money on the account");
            }
            account.addProperty("cashless_value", account.get("cashless_value").getAsDouble() - cashless);
            account.addProperty("bonus_value", account.get("bonus_value").getAsDouble() - bonus);
            if (cashless > 0) {
                addHistory(history, user, "cashless", "expense", "order_payment", cashless, null);
            }
            if (bonus > 0) {
                addHistory(history, user, "bonus", "expense", "order_payment", bonus, null);
            }
            order.addProperty("_paid", true);
            return new JsonObject();
        });

        server.route("/api/createCardPayment", req -> {
            String orderId = req.require("order_id");
            // The order's payment under way (or done) is the one answered, so the app can follow it.
            JsonObject open = openPayment(payments, orderId);
            if (open != null) {
                return paymentData(askBank(server, open));
            }
            JsonObject payment = new JsonObject();
            payment.addProperty("payment_id", "p" + IDS.incrementAndGet());
            payment.addProperty("order_id", orderId);
            payment.addProperty("status", "new");
            payment.addProperty("_owner", payer(server, req));
            payments.put(payment.get("payment_id").getAsString(), payment);
            return paymentData(payment);
        });

        server.route("/api/payOrderByCard", req -> {
            String orderId = req.require("order_id");
            double amount = Double.parseDouble(req.require("amount"));
            String paymentId = req.param("payment_id");
            JsonObject payment = paymentId != null ? payments.get(paymentId) : openPayment(payments, orderId);
            if (payment != null && "success".equals(str(payment, "status"))) {
                return paymentData(payment);
            }
            if (payment == null) {
                payment = new JsonObject();
                payment.addProperty("payment_id", "p" + IDS.incrementAndGet());
                payment.addProperty("_owner", payer(server, req));
                payments.put(payment.get("payment_id").getAsString(), payment);
            }
            payment.addProperty("order_id", orderId);
            payment.addProperty("card_id", req.param("card_id"));
            if (req.param("owner_id") != null) {
                // A family member's card part, charged to the family's payer (their card).
                payment.addProperty("_family_payer", payer(server, req));
            }
            payment.addProperty("amount", amount);
            payment.addProperty("commission", "0");
            JsonObject card = cards.get(String.valueOf(req.param("card_id")));
            if (card != null && "sberPay".equals(str(card, "aggregator_type"))) {
                // SberPay: the bank asks the client to pay in its app; the payment waits on its answer.
                payment.addProperty("status", "in_progress");
                payment.addProperty("_bank", true);
                return paymentData(payment);
            }
            payment.addProperty("status", "waiting_confirm");
            payment.addProperty("confirmation", "web_form");
            String confirmPath = "/payments/confirm/" + payment.get("payment_id").getAsString();
            payment.addProperty("confirmation_path", gatewayUrl(req, confirmPath));
            JsonObject paid = payment;
            // The card gateway's confirmation page: passing it charges the card; the order, paid by
            // card, is finished then.
            server.route(confirmPath, page -> {
                if ("waiting_confirm".equals(str(paid, "status"))) {
                    payOff(server, paid);
                }
                return new JsonObject();
            });
            return paymentData(payment);
        });

        server.route("/api/getCardPayment", req -> {
            JsonObject payment = payments.get(req.require("payment_id"));
            if (payment == null) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such payment");
            }
            return paymentData(askBank(server, payment));
        });

        server.route("/api/confirmCardPayment", req -> {
            JsonObject payment = payments.get(req.require("payment_id"));
            if (payment == null) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such payment");
            }
            String code = req.require("code");
            payment.addProperty("status", code.equals(payment.has("_code") ? payment.get("_code").getAsString() : "0000") ? "success" : "failed");
            return paymentData(payment);
        });

        server.route("/api/cancelCardPayment", req -> {
            String orderId = req.require("order_id");
            for (JsonObject payment : payments.values()) {
                if (orderId.equals(str(payment, "order_id")) && !"success".equals(str(payment, "status"))) {
                    payment.addProperty("status", "cancelled");
                }
            }
            return new JsonObject();
        });

        server.route("/api/createRefill", req -> refillData(refills, newRefill(server, history, refills, req, "refill")));
        server.route("/api/createTips", req -> {
            JsonObject tips = newRefill(server, history, refills, req, "tips");
            // The gateway takes the tips charge first (new) and asks for its confirmation page
            // once the charge is next looked at (getRefill).
            tips.getAsJsonObject("attributes").addProperty("status", "new");
            return refillData(refills, tips);
        });
        server.route("/api/createGpayRefill", req -> {
            req.require("token");
            JsonObject refill = newRefill(server, history, refills, req, "true".equals(req.param("tips")) ? "tips" : "refill");
            // The wallet token authorizes the payment: nothing more to confirm.
            JsonObject attributes = refill.getAsJsonObject("attributes");
            attributes.addProperty("status", "success");
            attributes.addProperty("finished", java.time.OffsetDateTime.now().toString());
            refill.remove("meta");
            if ("refill".equals(str(refill, "type"))) {
                credit(server, history, user(server, req), attributes.get("amount").getAsDouble());
            }
            return refillData(refills, refill);
        });
        server.route("/api/getRefill", req -> {
            JsonObject refill = refills.get(req.require("transaction_id"));
            if (refill == null) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such transaction");
            }
            if ("new".equals(str(refill.getAsJsonObject("attributes"), "status"))) {
                refill.getAsJsonObject("attributes").addProperty("status", "waiting_confirm");
            }
            return refillData(refills, refill);
        });

        server.route("/api/getDeviceInfo", req -> {
            JsonObject info = new JsonObject();
            info.addProperty("tran_id", req.require("tran_id"));
            return info;
        });

        server.route("/api/createGpayTransaction", req -> {
            JsonObject tx = new JsonObject();
            tx.addProperty("id", "g" + IDS.incrementAndGet());
            if (req.param("order_id") != null) {
                tx.addProperty("order_id", req.param("order_id"));
            }
            tx.addProperty("card_id", req.param("card_id"));
            tx.addProperty("amount", Double.parseDouble(req.require("amount")));
            // Without a wallet token nothing was authorized: the transaction waits for one.
            tx.addProperty("status", req.param("token") != null ? "in_progress" : "new");
            gpay.put(tx.get("id").getAsString(), tx);
            JsonObject data = new JsonObject();
            data.add("transaction", tx);
            return data;
        });

        server.route("/api/updateGpayTransaction", req -> {
            JsonObject tx = gpayTx(gpay, req);
            tx.addProperty("order_id", req.require("order_id"));
            return new JsonObject();
        });

        server.route("/api/confirmGpayTransaction", req -> {
            JsonObject tx = gpayTx(gpay, req);
            if (!"in_progress".equals(str(tx, "status"))) {
                throw new TaxiServerStub.ApiError(161, "transaction not authorized");
            }
            tx.addProperty("status", "success");
            return new JsonObject();
        });

        server.route("/api/createInvoice", req -> {
            int clientId = Integer.parseInt(req.require("client_id"));
            double amount = Double.parseDouble(req.require("amount"));
            if (clientId <= 0 || amount <= 0) {
                throw new TaxiServerStub.ApiError(162, "invoice rejected");
            }
            JsonObject invoice = new JsonObject();
            invoice.addProperty("id", IDS.incrementAndGet());
            invoice.addProperty("client_id", clientId);
            invoice.addProperty("amount", amount);
            invoices.put(invoice.get("id").getAsString(), invoice);
            return invoice;
        });
    }

    /**
     * The family of the signed-in user: its members and the settings the owner chose for
     * them. Balance history: the operations on each client's cashless and bonus balances, newest
     * first.
     */
    private static void registerFamilyAndHistory(TaxiServerStub server, Map<String, JsonObject> families,
                                                 Map<String, JsonArray> history) {
        server.route("/api/getFamily", req -> family(families, user(server, req)).deepCopy());

        server.route("/api/inviteFamilyMember", req -> {
            JsonObject family = family(families, user(server, req));
            String name = req.require("name");
            String phone = digits(req.require("phone"));
            if (phone.length() < 11) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "wrong phone number");
            }
            for (JsonElement member : family.getAsJsonArray("members")) {
                if (phone.equals(digits(str(member.getAsJsonObject(), "phone")))) {
                    throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "already a member");
                }
            }
            JsonObject member = new JsonObject();
            member.addProperty("id", (int) IDS.incrementAndGet());
            member.addProperty("name", name);
            member.addProperty("phone", req.require("phone"));
            family.getAsJsonArray("members").add(member);
            return member;
        });

        server.route("/api/updateFamilyMember", req -> {
            JsonObject member = familyMember(family(families, user(server, req)), req.require("member_id"));
            member.addProperty("name", req.require("name"));
            member.addProperty("phone", req.require("phone"));
            return member;
        });

        server.route("/api/removeFamilyMember", req -> {
            JsonObject family = family(families, user(server, req));
            JsonObject member = familyMember(family, req.require("member_id"));
            family.getAsJsonArray("members").remove(member);
            return new JsonObject();
        });

        server.route("/api/updateFamilySettings", req -> {
            JsonObject settings = family(families, user(server, req)).getAsJsonObject("settings");
            boolean changed = false;
            for (String name : new String[]{"use_cashless", "use_bonus", "push_order_create", "push_order_finish"}) {
                String value = req.param(name);
                if (value != null) {
                    settings.addProperty(name, Boolean.parseBoolean(value));
                    changed = true;
                }
            }
            if (!changed) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "no setting given");
            }
            return settings.deepCopy();
        });

        server.route("/api/getAccountHistory", req -> {
            String type = req.param("balance_type");
            if (type == null || type.isEmpty()) {
                type = "cashless";
            }
            if (!type.equals("cashless") && !type.equals("bonus")) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "unknown balance type");
            }
            JsonArray items = new JsonArray();
            JsonArray all = history.get(user(server, req));
            if (all != null) {
                for (JsonElement item : all) {
                    if (type.equals(str(item.getAsJsonObject(), "_balance"))) {
                        JsonObject copy = item.getAsJsonObject().deepCopy();
                        copy.remove("_balance");
                        items.add(copy);
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            return data;
        });
    }

    private static JsonObject family(Map<String, JsonObject> families, String owner) {
        return families.computeIfAbsent(owner, k -> {
            JsonObject family = new JsonObject();
            family.add("members", new JsonArray());
            JsonObject settings = new JsonObject();
            settings.addProperty("use_cashless", false);
            settings.addProperty("use_bonus", false);
            settings.addProperty("push_order_create", false);
            settings.addProperty("push_order_finish", false);
            family.add("settings", settings);
            return family;
        });
    }

    private static JsonObject familyMember(JsonObject family, String memberId) throws TaxiServerStub.ApiError {
        for (JsonElement member : family.getAsJsonArray("members")) {
            if (memberId.equals(str(member.getAsJsonObject(), "id"))) {
                return member.getAsJsonObject();
            }
        }
        throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such member");
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /** Puts an operation first in the owner's history of the balance. */
    private static void addHistory(Map<String, JsonArray> history, String owner, String balance, String type,
                                   String kind, double sum, String description) {
        JsonObject item = new JsonObject();
        item.addProperty("id", IDS.incrementAndGet());
        item.addProperty("date", java.time.OffsetDateTime.now().withNano(0).toString());
        item.addProperty("sum", sum);
        item.addProperty("operation_type", type);
        item.addProperty("operation_kind", kind);
        if (description != null) {
            item.addProperty("description", description);
        }
        item.addProperty("_balance", balance);
        JsonArray list = history.computeIfAbsent(owner, k -> new JsonArray());
        JsonArray updated = new JsonArray();
        updated.add(item);
        updated.addAll(list);
        history.put(owner, updated);
    }

    /** The signed-in user (the phone number the token was issued to): cards, family and history are theirs. */
    private static String user(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        return AuthArea.phoneOf(server, req.query.get("token"));
    }

    /** Who pays: a family account's payer named by its gate owner id (the payer's phone), else the user. */
    private static String payer(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        String ownerId = req.param("owner_id");
        return ownerId != null && !ownerId.isEmpty() ? digits(ownerId) : user(server, req);
    }

    /**
     * Whom a card being bound is filed under: the app binds it for a client account (owner_type
     * "client", owner_id the account's id), which must be one of the user's accounts; the card is
     * the user's, so the user's own list shows it.
     */
    private static String cardOwner(TaxiServerStub server, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        String user = user(server, req);
        String ownerId = req.param("owner_id");
        if ("client".equals(req.param("owner_type")) && ownerId != null && !ownerId.isEmpty()) {
            Map<String, JsonArray> clients = server.table("clients");
            JsonArray accounts = clients.get(user);
            boolean found = false;
            if (accounts != null) {
                for (JsonElement account : accounts) {
                    found |= ownerId.equals(str(account.getAsJsonObject(), "id"));
                }
            }
            if (!found) {
                throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "unknown client " + ownerId);
            }
        }
        return user;
    }

    /** The card gateway's page at the path: the gateway is served by this stand-in, at the address asked. */
    private static String gatewayUrl(TaxiServerStub.Request req, String path) {
        return "https://" + req.header("host") + path;
    }

    private static String str(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject newCard(TaxiServerStub.Request req, String owner, boolean authorized) {
        String number = req.param("card_number");
        String digits = number != null ? number.replaceAll("[^0-9]", "") : "";
        String last4 = digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits;
        JsonObject card = new JsonObject();
        card.addProperty("id", UUID.randomUUID().toString());
        card.addProperty("number", "**** **** **** " + last4);
        card.addProperty("brand", digits.startsWith("4") ? "visa" : digits.startsWith("5") ? "mastercard" : "");
        card.addProperty("authorized", authorized);
        card.addProperty("payment_system", "card");
        card.addProperty("family_available", false);
        card.addProperty("_owner", owner);
        return card;
    }

    private static JsonObject publicCard(JsonObject card) {
        JsonObject copy = card.deepCopy();
        copy.remove("_owner");
        return copy;
    }

    private static JsonObject ownCard(TaxiServerStub server, Map<String, JsonObject> cards, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        JsonObject card = cards.get(req.require("card_id"));
        if (card == null || !user(server, req).equals(card.get("_owner").getAsString())) {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such card");
        }
        return card;
    }

    /** The payment went through: the order, paid by card, is finished. */
    private static void payOff(TaxiServerStub server, JsonObject payment) {
        payment.addProperty("status", "success");
        JsonObject order = server.<JsonObject>table("orders").get(str(payment, "order_id"));
        if (order != null && OrdersArea.CALC_COMPLETED.equals(str(order, "state"))) {
            order.addProperty("state", OrdersArea.FINISHED);
            order.addProperty("card_pay_used", true);
            OrdersArea.recordHistory(server, order);
        }
    }

    /** A SberPay payment waits on the bank: each look asks it; paid, it goes through, else it stays in progress. */
    private static JsonObject askBank(TaxiServerStub server, JsonObject payment) {
        if (payment.has("_bank") && "in_progress".equals(str(payment, "status")) && Bank.pay() == Bank.Answer.PAID) {
            payOff(server, payment);
        }
        return payment;
    }

    /** The order's card payment that neither failed nor was cancelled, or null. */
    private static JsonObject openPayment(Map<String, JsonObject> payments, String orderId) {
        for (JsonObject payment : payments.values()) {
            if (orderId.equals(str(payment, "order_id")) && !"failed".equals(str(payment, "status"))
                    && !"cancelled".equals(str(payment, "status"))) {
                return payment;
            }
        }
        return null;
    }

    private static JsonObject paymentData(JsonObject payment) {
        JsonObject copy = payment.deepCopy();
        copy.remove("_owner");
        copy.remove("_code");
        JsonObject data = new JsonObject();
        data.add("payment", copy);
        return data;
    }

    /** The user's personal account among their client accounts, or null. */
    private static JsonObject personalAccount(TaxiServerStub server, String user) {
        Map<String, JsonArray> clients = server.table("clients");
        JsonArray accounts = clients.get(user);
        if (accounts != null) {
            for (JsonElement account : accounts) {
                JsonObject client = account.getAsJsonObject();
                if (client.has("is_personal_account") && client.get("is_personal_account").getAsBoolean()) {
                    return client;
                }
            }
        }
        return null;
    }

    /** Puts the amount on the user's personal account and in its cashless history. */
    private static void credit(TaxiServerStub server, Map<String, JsonArray> history, String user, double amount) {
        JsonObject account = personalAccount(server, user);
        if (account != null) {
            account.addProperty("cashless_value", account.get("cashless_value").getAsDouble() + amount);
        }
        addHistory(history, user, "cashless", "income", "replenish_balance", amount, null);
    }

    private static JsonObject newRefill(TaxiServerStub server, Map<String, JsonArray> history, Map<String, JsonObject> refills,
                                        TaxiServerStub.Request req, String type) throws TaxiServerStub.ApiError {
        String user = user(server, req);
        double amount = Double.parseDouble(req.require("amount"));
        if (amount <= 0) {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_BAD_PARAMS, "amount must be positive");
        }
        JsonObject attributes = new JsonObject();
        attributes.addProperty("card_id", req.param("card_id"));
        attributes.addProperty("amount", String.valueOf(amount));
        attributes.addProperty("commission", "0");
        attributes.addProperty("currency", "RUB");
        attributes.addProperty("status", "waiting_confirm");
        attributes.addProperty("created", java.time.OffsetDateTime.now().toString());
        JsonObject refill = new JsonObject();
        refill.addProperty("id", "r" + IDS.incrementAndGet());
        refill.addProperty("type", type);
        refill.add("attributes", attributes);
        JsonObject meta = new JsonObject();
        meta.addProperty("confirmation", "web_form");
        String confirmPath = "/payments/confirm/" + refill.get("id").getAsString();
        meta.addProperty("confirmation_path", gatewayUrl(req, confirmPath));
        refill.add("meta", meta);
        refills.put(refill.get("id").getAsString(), refill);
        // The card gateway's confirmation page: passing it charges the card; a refill reaches the
        // account then.
        server.route(confirmPath, page -> {
            if ("waiting_confirm".equals(str(attributes, "status"))) {
                attributes.addProperty("status", "success");
                attributes.addProperty("finished", java.time.OffsetDateTime.now().toString());
                refill.remove("meta");
                if ("refill".equals(type)) {
                    credit(server, history, user, amount);
                }
            }
            return new JsonObject();
        });
        return refill;
    }

    private static JsonObject refillData(Map<String, JsonObject> refills, JsonObject refill) {
        JsonObject data = new JsonObject();
        data.add("refill", refill);
        return data;
    }

    private static JsonObject gpayTx(Map<String, JsonObject> gpay, TaxiServerStub.Request req) throws TaxiServerStub.ApiError {
        JsonObject tx = gpay.get(req.require("transaction_id"));
        if (tx == null) {
            throw new TaxiServerStub.ApiError(TaxiServerStub.ERROR_NOT_FOUND, "no such transaction");
        }
        return tx;
    }
}
