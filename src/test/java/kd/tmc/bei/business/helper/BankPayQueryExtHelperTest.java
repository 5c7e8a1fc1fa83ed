/*
 * Installs an extension through TestStore with isv kdx and checks that getPayExtDataExtFields
 * keeps only the fields that carry that prefix.
 */
package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.sdk.tmc.bei.extpoint.bankpay.IBankPayExtDataExt;
import kd.tmc.bei.business.TestStore;

class BankPayQueryExtHelperTest {
    /** An installed extension: one field with the developer's prefix, one without. */
    public static class DeveloperFields implements IBankPayExtDataExt {
        @Override
        public Set<String> getPayExtDataFields() {
            return new HashSet<>(Arrays.asList("kdx_region", "y_region"));
        }
    }

    @Test
    void onlyTheDevelopersOwnFieldsOfAnInstalledExtensionAreKept() {
        // The extensions map links an extension-point method name to implementing class names. The
        // nested class is named with $ because it is a static member class.
        TestStore.load("{'context': {'isv': 'kdx'}, 'extensions': {'kd.sdk.tmc.bei.extpoint.bankpay.IBankPayExtDataExt.getPayExtDataFields':"
                + " ['kd.tmc.bei.business.helper.BankPayQueryExtHelperTest$DeveloperFields']}}");
        assertEquals(Collections.singleton("kdx_region"), BankPayQueryExtHelper.getPayExtDataExtFields());
    }
}
