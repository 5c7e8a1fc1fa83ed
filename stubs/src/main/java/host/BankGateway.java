// Stand-in for the bank-enterprise gateway server: answers each request from the bank's side of the world in the data ("bank").
package host;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The world: accounts [{accNo, balance, logins, timeout, elecBound}], balances [{accNo, currency, date, balance,
 * lstBalance}], details [detail fields with accNo, currency, transDate], receipts and statements [{accNo, currency,
 * date, receiptNo|statementNo, ...}], payments [{detailSeqID, status, msg, ...}], reconciliations [{accNo,
 * currency, period, balance, status, matchResult}], and the page size of a detail download (pageSize, 50).
 * Dates are yyyyMMdd, periods yyyyMM. A reply is {code: "0", body} or {code: "1", message}.
 */
public class BankGateway {
    private static final Log logger = LogFactory.getLog(BankGateway.class);
    private static JSONObject world = new JSONObject();

    public static void load(JSONObject bank) {
        world = bank == null ? new JSONObject() : bank;
    }

    public static String send(String requestJson) throws IOException {
        JSONObject request = JSON.parseObject(requestJson);
        String bizType = request.getJSONObject("header").getString("bizType");
        JSONObject body = request.getJSONObject("body");
        JSONObject reply = new JSONObject();
        try {
            reply.put("body", answer(bizType, body));
            reply.put("code", "0");
        } catch (IllegalArgumentException e) {
            reply.put("code", "1");
            reply.put("message", e.getMessage());
        }
        logger.info("bank {} answered {}", bizType, reply);
        return reply.toJSONString();
    }

    private static JSONObject answer(String bizType, JSONObject body) throws IOException {
        JSONObject out = new JSONObject();
        switch (bizType) {
            case "queryTransDetail": {
                JSONObject account = account(body.getString("accNo"));
                if (account.getBooleanValue("timeout") && body.getBooleanValue("downloadFromBank")) {
                    throw new SocketTimeoutException("Read timed out");
                }
                List<Object> details = rows("details", inRange(body, "transDate").and(ofAccount(body)));
                int size = world.containsKey("pageSize") ? world.getIntValue("pageSize") : 50;
                int from = Math.min((body.getIntValue("pageNum") - 1) * size, details.size());
                int to = Math.min(from + size, details.size());
                out.put("details", details.subList(from, to));
                out.put("totalCount", details.size());
                out.put("lastPage", to >= details.size());
                out.put("progress", details.isEmpty() ? 0 : to * 100 / details.size());
                return out;
            }
            case "queryBalance":
                body.getJSONArray("accNos").forEach(accNo -> account((String) accNo));
                out.put("balances", rows("balances", inRange(body, "date").and(r -> body.getJSONArray("accNos")
                        .contains(r.getString("accNo")) && r.getString("currency").equals(body.getString("currency")))));
                return out;
            case "downReceipt":
                account(body.getString("accNo"));
                out.put("receipts", rows("receipts", inRange(body, "date").and(ofAccount(body))));
                return out;
            case "downElecStatement":
                account(body.getString("accNo"));
                out.put("statements", rows("statements", inRange(body, "date").and(ofAccount(body))));
                return out;
            case "pay":
                out.put("details", pay(account(body.getString("accNo")), body.getJSONArray("details")));
                return out;
            case "queryPay": {
                JSONArray states = new JSONArray();
                for (Object id : body.getJSONArray("detailSeqIDs")) {
                    JSONObject payment = payment((String) id);
                    states.add(payment != null ? payment : new JSONObject().fluentPut("detailSeqID", id).fluentPut("msg", "no such payment"));
                }
                out.put("details", states);
                return out;
            }
            case "updatePayStatus": {
                JSONArray states = new JSONArray();
                for (Object item : body.getJSONArray("details")) {
                    JSONObject change = (JSONObject) item;
                    JSONObject payment = payment(change.getString("detailSeqID"));
                    if (payment == null) {
                        throw new IllegalArgumentException("no such payment: " + change.getString("detailSeqID"));
                    }
                    payment.put("status", change.getIntValue("modifyStatus") == 12 ? "TS" : "TF");
                    payment.put("msg", change.getString("updateReason"));
                    states.add(payment);
                }
                out.put("details", states);
                out.put("message", "changed by " + body.getJSONArray("details").getJSONObject(0).getString("operator"));
                return out;
            }
            case "syncAccount":
                for (Object item : body.getJSONArray("accounts")) {
                    JSONObject synced = (JSONObject) item;
                    JSONObject account = find("accounts", r -> r.getString("accNo").equals(synced.getString("accNo")));
                    if (body.getIntValue("operationCode") == 2) {
                        world.getJSONArray("accounts").remove(account(synced.getString("accNo")));
                    } else if (account != null) {
                        account.putAll(synced);
                    } else {
                        list("accounts").add(synced);
                    }
                }
                out.put("count", body.getJSONArray("accounts").size());
                return out;
            case "getLoginList": {
                JSONArray logins = account(body.getString("accNo")).getJSONArray("logins");
                out.put("loginIds", logins == null ? new JSONArray() : logins);
                return out;
            }
            case "queryElecBalance":
            case "matchElecBalance": {
                JSONObject account = account(body.getString("accNo"));
                if (body.containsKey("bind")) {
                    account.put("elecBound", body.getBooleanValue("bind"));
                }
                out.put("accounts", new JSONArray().fluentAdd(new JSONObject().fluentPut("accNo", account.getString("accNo"))
                        .fluentPut("bound", account.getBooleanValue("elecBound")).fluentPut("balance", account.get("balance"))));
                return out;
            }
            case "queryReconciliation":
                out.put("records", rows("reconciliations", r -> body.getJSONArray("accNos").contains(r.getString("accNo"))
                        && r.getString("currency").equals(body.getString("currency"))
                        && r.getString("period").compareTo(body.getString("startMonth")) >= 0
                        && r.getString("period").compareTo(body.getString("endMonth")) <= 0));
                return out;
            case "commitReconciliation":
            case "feedbackReconciliation":
            case "syncReconciliation": {
                JSONObject record = find("reconciliations", ofAccount(body).and(r -> r.getString("period").equals(body.getString("period"))));
                if (record == null) {
                    throw new IllegalArgumentException("no reconciliation of " + body.getString("accNo") + " for " + body.getString("period"));
                }
                if ("commitReconciliation".equals(bizType)) {
                    record.put("status", "BP");
                } else if ("feedbackReconciliation".equals(bizType)) {
                    record.put("matchResult", body.getString("matchResult"));
                    record.put("status", "OC");
                }
                out.put("records", new JSONArray().fluentAdd(record));
                return out;
            }
            default:
                throw new IllegalArgumentException("unknown request " + bizType);
        }
    }

    /** Pays each detail once: a repeated detail gets its first answer, one above the account's balance fails. */
    private static JSONArray pay(JSONObject account, JSONArray details) {
        JSONArray states = new JSONArray();
        for (Object item : details) {
            JSONObject detail = (JSONObject) item;
            JSONObject payment = payment(detail.getString("detailSeqID"));
            if (payment == null) {
                BigDecimal amount = detail.getBigDecimal("amount");
                BigDecimal balance = account.getBigDecimal("balance");
                boolean paid = balance == null || balance.compareTo(amount) >= 0;
                if (paid && balance != null) {
                    account.put("balance", balance.subtract(amount));
                }
                payment = new JSONObject().fluentPut("detailSeqID", detail.getString("detailSeqID"))
                        .fluentPut("batchSeqID", detail.getString("batchSeqID")).fluentPut("accNo", account.getString("accNo"))
                        .fluentPut("incomeAccNo", detail.getString("incomeAccNo")).fluentPut("amount", amount)
                        .fluentPut("status", paid ? "TS" : "TF").fluentPut("msg", paid ? "paid" : "insufficient balance")
                        .fluentPut("bankDetailSeqId", "B" + (list("payments").size() + 1))
                        .fluentPut("payDate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                list("payments").add(payment);
            }
            states.add(payment);
        }
        return states;
    }

    private static JSONObject account(String accNo) {
        JSONObject account = find("accounts", r -> r.getString("accNo").equals(accNo));
        if (account == null) {
            throw new IllegalArgumentException("account " + accNo + " is not registered at the bank");
        }
        return account;
    }

    private static JSONObject payment(String detailSeqId) {
        return find("payments", r -> r.getString("detailSeqID").equals(detailSeqId));
    }

    private static Predicate<JSONObject> ofAccount(JSONObject body) {
        return r -> r.getString("accNo").equals(body.getString("accNo")) && r.getString("currency").equals(body.getString("currency"));
    }

    private static Predicate<JSONObject> inRange(JSONObject body, String dateField) {
        return r -> {
            String date = r.getString(dateField).substring(0, 8);
            return date.compareTo(body.getString("beginDate")) >= 0 && date.compareTo(body.getString("endDate")) <= 0;
        };
    }

    private static JSONArray list(String key) {
        if (!world.containsKey(key)) {
            world.put(key, new JSONArray());
        }
        return world.getJSONArray(key);
    }

    private static List<Object> rows(String key, Predicate<JSONObject> filter) {
        return list(key).stream().filter(r -> filter.test((JSONObject) r)).collect(Collectors.toList());
    }

    private static JSONObject find(String key, Predicate<JSONObject> filter) {
        List<Object> found = rows(key, filter);
        return found.isEmpty() ? null : (JSONObject) found.get(0);
    }
}
