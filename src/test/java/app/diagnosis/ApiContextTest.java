package app.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.callback.AbstractStateListener;
import app.callback.AuthResultCallback;
import app.param.ValidateUserParam;
import app.util.AppCompatDelegateImpl;

import com.dalraria.BaseActivity;
import com.dalraria.CustomApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import orchestrator.Orchestrator;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApplication.class)
public class ApiContextTest {

    private Orchestrator orchestrator;
    private ApiContext api;

    @Before
    public void setUp() throws Exception {
        orchestrator = Orchestrator.start(0, Paths.get("stubs/orchestrator/accounts.json"));
        AppCompatDelegateImpl.i.E1("ORCHINFO_URL", orchestrator.url() + "/api/mobile/v1/orchinfo");
        api = new ApiContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        orchestrator.stop();
    }

    @Test
    public void after502TheMovedOrchestratorIsFoundAndAskedAgain() throws Exception {
        String oldUrl = orchestrator.url() + "/orch1/api/mobile/v2/auth";
        String newUrl = orchestrator.url() + "/orch2/api/mobile/v2/auth";
        orchestrator.moveCustomer("1001", "orch2");
        VersionScreen screen = Robolectric.buildActivity(VersionScreen.class).setup().get();
        api.checkUpdate("1001", "1.0.0", oldUrl, screen, null);
        assertEquals(502, await(screen.checked)[0]);
        Object[] again = await(screen.checked);
        assertEquals(0, again[0]);
        assertEquals(newUrl, again[2]);
        assertEquals(newUrl, AppCompatDelegateImpl.i.L0("AUTHURL", ""));
    }

    @Test
    public void diagnosisUploadReachesTheOrchestratorAndClearsTheRetry() throws Exception {
        String authUrl = orchestrator.url() + "/orch1/api/mobile/v2/auth";
        String reply = api.requestAuthToken(authUrl, "alice-pw", "alice", "1001", "sn1", "", "", "", "user", null, false,
                new HashMap<>(), null).second;
        AppCompatDelegateImpl.i.E1("AUTHURL", authUrl);
        AppCompatDelegateImpl.i.E1("CUSTOMERID", "1001");
        AppCompatDelegateImpl.i.E1("TOKEN", new JSONObject(reply).getString("X-LW-AUTH-HEADER"));
        AppCompatDelegateImpl.i.E1("DIAGNOSIS_FAIL", "1");
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "diagnosis");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        Files.write(new File(folder, "ui.log").toPath(), "ui log".getBytes(StandardCharsets.UTF_8));
        final BlockingQueue<Boolean> uploaded = new LinkedBlockingQueue<>();

        DiagnosisManager.start2(RuntimeEnvironment.getApplication(), false, true, new AbstractStateListener() {
            @Override
            public void onConnectionChanged(boolean reachable, boolean done) {
                uploaded.add(done);
            }

            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginEnd() {
            }
        });
        assertTrue(await(uploaded));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(orchestrator.uploads.get(0)));
        assertEquals("ui.log", zip.getNextEntry().getName());
        assertEquals("0", AppCompatDelegateImpl.i.L0("DIAGNOSIS_FAIL", ""));
    }

    /** Waits for an answer, letting the main thread run what the requests post to it. */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        for (int n = 0; n < 500; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no answer");
    }

    /** A screen that checks the version and, as AboutActivity does, hands a 502 to handleServerError. */
    public static class VersionScreen extends BaseActivity implements AuthResultCallback {
        final BlockingQueue<Object[]> checked = new LinkedBlockingQueue<>();

        @Override
        public void onAuthResult(int code, String customerId, String authUrl, boolean force, String description,
                                 String newVersion, String downloadUrl, boolean ok, ValidateUserParam param) {
            checked.add(new Object[]{code, customerId, authUrl, ok});
            if (code == 502) {
                new ApiContext(getApplicationContext()).handleServerError(customerId, authUrl, this);
            }
        }
    }
}
