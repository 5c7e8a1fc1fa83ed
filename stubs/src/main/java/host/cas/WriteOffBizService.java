// Stand-in for the cash module's write-off services on its bills (receipt, payment and claim bills): the checks and
// the reservation a write-off batch calls; a bill records the batch that reserves it and the amount written off.
package host.cas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteOffBizService {
    private static final Map<String, String> AMOUNT = new HashMap<>();

    static {
        AMOUNT.put("cas_recbill", "actrecamt");
        AMOUNT.put("cas_paybill", "actpayamt");
        AMOUNT.put("cas_claimbill", "claimamount");
    }

    /** Each bill of the type may take its amount: it exists, no other batch reserves it, enough is left. */
    public GenericServiceResult<Map<String, Object>> verify(Object arg) {
        for (Map.Entry<DynamicObject, BigDecimal> bill : bills(arg).entrySet()) {
            DynamicObject obj = bill.getKey();
            BigDecimal left = obj.getBigDecimal(AMOUNT.get(obj.getDataEntityType().getName())).subtract(obj.getBigDecimal("wfamount"));
            if (isReservedByOther(obj, JSON.parseObject(JSON.toJSONString(arg)).getString("batchId"))) {
                return fail("bill " + obj.getString("billno") + " is reserved by batch " + obj.getString("wfbatch"));
            }
            if (left.compareTo(bill.getValue()) < 0) {
                return fail("bill " + obj.getString("billno") + " has " + left.stripTrailingZeros().toPlainString() + " left to write off");
            }
        }
        return new GenericServiceResult<>(ResultCodeEnum.SUCCESS, new HashMap<>());
    }

    /** Reserves the bills of the type for the batch. */
    public GenericServiceResult<Map<String, Object>> campOn(Object arg) {
        String batchId = JSON.parseObject(JSON.toJSONString(arg)).getString("batchId");
        List<DynamicObject> bills = new ArrayList<>(bills(arg).keySet());
        for (DynamicObject bill : bills) {
            if (isReservedByOther(bill, batchId)) {
                return fail("bill " + bill.getString("billno") + " is reserved by batch " + bill.getString("wfbatch"));
            }
            bill.set("wfbatch", batchId);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return new GenericServiceResult<>(ResultCodeEnum.SUCCESS, new HashMap<>());
    }

    /** Each bill of the type holds the amount written off that is to be taken back. */
    public GenericServiceResult<Map<String, Object>> cancelVerify(Object arg) {
        for (Map.Entry<DynamicObject, BigDecimal> bill : bills(arg).entrySet()) {
            if (bill.getKey().getBigDecimal("wfamount").compareTo(bill.getValue()) < 0) {
                return fail("bill " + bill.getKey().getString("billno") + " is not written off by " + bill.getValue().stripTrailingZeros().toPlainString());
            }
        }
        return new GenericServiceResult<>(ResultCodeEnum.SUCCESS, new HashMap<>());
    }

    private static boolean isReservedByOther(DynamicObject bill, String batchId) {
        String reserved = bill.getString("wfbatch");
        return reserved != null && !reserved.trim().isEmpty() && !reserved.equals(batchId);
    }

    private static GenericServiceResult<Map<String, Object>> fail(String message) {
        GenericServiceResult<Map<String, Object>> result = new GenericServiceResult<>(ResultCodeEnum.ERROR, new HashMap<>());
        result.setMessage(message);
        return result;
    }

    /** The bills of the parameter's bill type in its bill list, with the amounts. */
    static Map<DynamicObject, BigDecimal> bills(Object arg) {
        JSONObject param = JSON.parseObject(JSON.toJSONString(arg));
        String billType = param.getString("billType");
        Map<DynamicObject, BigDecimal> bills = new java.util.LinkedHashMap<>();
        for (Object item : param.getJSONArray("billList") == null ? Collections.emptyList() : param.getJSONArray("billList")) {
            JSONObject entry = (JSONObject) item;
            if (billType.equals(entry.getString("billType"))) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(entry.getLong("billId"), billType);
                if (bill == null) {
                    throw new IllegalArgumentException("no " + billType + " " + entry.getLong("billId"));
                }
                bills.put(bill, entry.getBigDecimal("amount"));
            }
        }
        return bills;
    }

    /** Adds the sign times each amount to the bills' written-off amount and sets their reserving batch. */
    static void writeOff(Object arg, int sign, String batch) {
        List<DynamicObject> bills = new ArrayList<>();
        bills(arg).forEach((bill, amount) -> {
            bill.set("wfamount", bill.getBigDecimal("wfamount").add(amount.multiply(BigDecimal.valueOf(sign))));
            bill.set("wfbatch", batch);
            bills.add(bill);
        });
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }
}
