package co.uk.meldatec.wakeonlan;

import co.uk.meldatec.wakeonlan.search.netbios.nbt.NbtEntry;

import org.junit.Test;

import java.io.IOException;

public class NbtEntryTest {
    /** MachineSearchTask counts any returned array as a host that answered. */
    @Test(expected = IOException.class)
    public void queryThrowsWhenNothingAnswers() throws Exception {
        NbtEntry.queryNbtStatus("127.0.0.1");
    }
}
