package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BankPayQueryExtHelperTest {
    @Test
    void withoutAnInstalledExtensionNoFieldIsMapped() {
        assertTrue(BankPayQueryExtHelper.getPayQueryResultExtFields().isEmpty());
        assertTrue(BankPayQueryExtHelper.getPayDetailExtFields().isEmpty());
        assertTrue(BankPayQueryExtHelper.getPayExtDataExtFields().isEmpty());
    }
}
