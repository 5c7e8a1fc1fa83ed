/*
 * Checks the save validation that allows only one default cross-border transaction type for each
 * pair of bank category and country. The store starts with CT1 as the default for bank category 1
 * and country 1. The tests save a mixed batch of new types, resave CT1 alone, and save two
 * clashing defaults together. numbers() reads back the stored numbers in sorted order.
 */
package kd.tmc.bei.business.validate.crosstrantype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.TestStore;

class CrossTranTypeSaveValidatorTest {
    /**
     * The exact text the validator reports for a clash.
     */
    private static final String MESSAGE = "同一银行类别、国家和地区只能存在一个默认交易类型。";

    @BeforeEach
    void load() {
        TestStore.load("{'bd_bankcgsetting': [{'id': 1, 'number': 'BOC'}, {'id': 2, 'number': 'ICBC'}],"
                + "'bd_country': [{'id': 1, 'number': 'CN'}, {'id': 2, 'number': 'HK'}],"
                + "'bei_crosstrantype': [{'id': 1, 'number': 'CT1', 'bankcate': 1, 'bdcountry': 1, 'isdefault': true}]}");
    }

    /**
     * Builds an unsaved type whose bank category and country are set by id.
     */
    private static DynamicObject newType(String number, long bankCate, long country, boolean isDefault) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bei_crosstrantype");
        type.set("number", number);
        type.set("bankcate", bankCate);
        type.set("bdcountry", country);
        type.set("isdefault", isDefault);
        return type;
    }

    @Test
    void refusesASecondDefaultForTheSameBankCategoryAndCountryAndSavesTheOthers() {
        // Only CT2 clashes with CT1 (category 1, country 1, default). CT3 shares that pair but is
        // not a default. CT4 differs in country and CT5 in bank category.
        DynamicObject[] types = {newType("CT2", 1, 1, true), newType("CT3", 1, 1, false),
                newType("CT4", 1, 2, true), newType("CT5", 2, 1, true)};

        OperationResult result = SaveServiceHelper.saveOperate("bei_crosstrantype", types, OperateOption.create());

        assertFalse(result.isSuccess());
        // The whole batch yields one validation message, the one for CT2.
        assertEquals(Collections.singletonList(MESSAGE), Arrays.asList(result.getValidateResult().getMessage()));
        // Three of the four are saved, so one refused row does not block the rest of the batch.
        // The list check confirms that CT2 is missing.
        assertEquals(3, result.getSuccessPkIds().size());
        assertEquals(Arrays.asList("CT1", "CT3", "CT4", "CT5"), numbers());
    }

    @Test
    void resavingTheOneDefaultLeavesItsOwnRowOutOfTheSearch() {
        // Resaving CT1 must not count CT1 itself as the other default, or the only default could
        // never be saved again.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bei_crosstrantype",
                new Object[]{1L}, OperateOption.create());

        assertTrue(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
    }

    @Test
    void anExistingSecondDefaultIsRefusedOnItsNextSave() {
        DynamicObject second = newType("CT2", 1, 1, true);
        // This plain save stores CT2 as a second default for CT1's pair, which the save operation
        // below must then refuse.
        SaveServiceHelper.save(new DynamicObject[]{second});

        OperationResult result = OperationServiceHelper.executeOperate("save", "bei_crosstrantype",
                new Object[]{1L, second.getPkValue()}, OperateOption.create());

        // Each of the two defaults finds the other, so both get an error and neither is saved.
        assertEquals(2, result.getValidateResult().getAllErrorInfo().size());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    private static java.util.List<String> numbers() {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        // The "1=1" filter takes every row, and sorting by number makes the list comparable with a
        // literal.
        QueryServiceHelper.query("bei_crosstrantype", "number", new QFilter[]{QFilter.of("1=1")}, "number")
                .forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }
}
