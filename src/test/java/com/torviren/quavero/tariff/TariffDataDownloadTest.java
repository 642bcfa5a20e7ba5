package com.torviren.quavero.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.support.v4.util.AtomicFile;

import com.torviren.quavero.TestPhone;
import com.torviren.quavero.database.UsageDatabase;
import com.torviren.quavero.util.AesCrypto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Packages and STD codes come from the server stand-in, are kept encrypted and read back. */
@RunWith(RobolectricTestRunner.class)
public class TariffDataDownloadTest {

    @Rule
    public final TestPhone phone = new TestPhone().served("in");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void packagesAndStdCodesAreDownloadedKeptEncryptedAndReadBack() throws Exception {
        assertEquals(3, TestPhone.bills(context, 0).size());

        assertEquals(5, DatabaseUtils.queryNumEntries(UsageDatabase.getInstance(context).getReadableDatabase(), "STD"));
        String stored = new String(new AtomicFile(new File(context.getFilesDir(), "packages.json")).readFully());
        assertFalse(stored.contains("Airtel"));
        assertTrue(AesCrypto.decrypt(stored).contains("Airtel Smart Prepaid"));
        // text beyond ASCII, such as a rupee sign, is kept and read back as it was
        assertEquals("\u20b9 99 plan", AesCrypto.decrypt(AesCrypto.encrypt("\u20b9 99 plan")));

        // a new start with the server down reads the packages from the stored file
        TariffData.shutdownAndClearCaches(context);
        phone.server.stop();
        assertEquals(3, TestPhone.bills(context, 0).size());
    }
}
