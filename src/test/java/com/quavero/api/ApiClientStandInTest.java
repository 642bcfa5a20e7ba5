package com.quavero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quavero.api.model.CarriersResponse;
import com.quavero.api.model.LookupRequest;
import com.quavero.api.model.PackagesResponse;
import com.quavero.api.model.StdListResponse;
import com.quavero.api.server.StandInServer;
import com.torviren.quavero.database.StdCode;
import com.torviren.quavero.util.AesCrypto;
import com.torviren.quavero.util.CredentialProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's ApiClient, as CredentialProvider builds it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientStandInTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start(new File("stubs/server"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CredentialProvider.KEY_ROOT_URL, server.getRootUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void carriersOfNumbersAreLookedUpAndPolledByOwner() throws IOException {
        ApiClient client = CredentialProvider.getCredential(context);
        LookupRequest lookup = new LookupRequest().setOwner("user - 1")
                .setToLookup(Arrays.asList("+919810012345", "+919820012345", "+911123456789"));
        CarriersResponse response = client.newCarriersRequest(lookup).execute();
        // A fixed-line number comes back as "landline", the name the bills look for.
        List<String> expected = Arrays.asList("+919810012345|Airtel", "+919820012345|Vodafone", "+911123456789|landline");
        assertEquals(expected, response.getResults());
        assertEquals(Long.valueOf(3), response.getResultsCount());
        assertEquals("Completed.", response.getStatus());

        CarriersResponse poll = client.newCarriersRequest(new LookupRequest().setOwner("user - 1")).execute();
        assertEquals(expected, poll.getResults());
    }

    @Test
    public void stdCodesAndPackagesAreSealedAsTariffDataReadsThem() throws Exception {
        ApiClient client = CredentialProvider.getCredential(context);
        StdListResponse stds = client.getStdList("in").execute();
        assertTrue(stds.getSuccess());
        List<StdCode> codes = new Gson().fromJson(AesCrypto.decrypt(stds.getData()),
                new TypeToken<List<StdCode>>() {}.getType());
        assertEquals(5, codes.size());
        assertEquals("9810", codes.get(0).numericCode);
        assertEquals("AT", codes.get(0).carrierCode);
        assertEquals("DL", codes.get(0).circleCode);

        JsonObject all = packages(client, "0");
        assertEquals(Arrays.asList("Airtel Smart Prepaid", "Airtel Infinity 499", "Vodafone Super Prepaid"),
                names(all, "packages"));
        assertEquals(Arrays.asList("Airtel 1GB Data Pack", "Vodafone Call Rate Cutter"), names(all, "offers"));
        assertEquals("1435708800000", all.get("lastUpdate").getAsString());

        JsonObject since = packages(client, "1420070400000");
        assertEquals(Arrays.asList("Vodafone Super Prepaid"), names(since, "packages"));
        assertEquals(Arrays.asList("Vodafone Call Rate Cutter"), names(since, "offers"));

        assertFalse(client.getPackages("0", "us").execute().getSuccess());
    }

    @Test(expected = IOException.class)
    public void aServerThatIsDownGivesAnIOException() throws IOException {
        server.stop();
        CredentialProvider.getCredential(context).getStdList("in").execute();
    }

    private static JsonObject packages(ApiClient client, String timestamp) throws Exception {
        PackagesResponse response = client.getPackages(timestamp, "in").execute();
        assertTrue(response.getSuccess());
        return new Gson().fromJson(AesCrypto.decrypt(response.getData()), JsonObject.class);
    }

    private static List<String> names(JsonObject data, String list) {
        List<String> names = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(list)) {
            names.add(item.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
