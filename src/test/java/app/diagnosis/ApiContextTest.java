package app.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.callback.AuthResultCallback;
import app.callback.LoginCallback;
import app.model.AuthType;
import app.model.ErrorCode;
import app.model.LoginUiStyle;
import app.param.ValidateUserParam;
import app.util.AppCompatDelegateImpl;

import com.dalraria.CustomApplication;
import com.dalraria.LoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import orchestrator.Orchestrator;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomApplication.class)
public class ApiContextTest {

    private Orchestrator orchestrator;
    private ApiContext api;
    private final Answers answers = new Answers();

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
    public void customerIdStepAnswersTheLoginStyle() throws Exception {
        api.login("1001", "", "", null, "", answers, "", "", false, LoginUiStyle.CUSTOMER_UI, true, answers, null, null, null);
        Object[] validated = await(answers.validated);
        assertEquals(ErrorCode.CHANGE_LOGIN_UI.getValue(), validated[1]);
        assertEquals("ORCH ENABLE", validated[6]);
        assertEquals("1", AppCompatDelegateImpl.i.L0("EnableForgetPassword", "0"));
    }

    @Test
    public void wrongPasswordComesBackAs401Password() throws Exception {
        api.login("1001", "nope", "alice", null, "", answers, "", "", true, LoginUiStyle.USERNAME_ONLY_UI, true, answers, null, null, null);
        Object[] checked = await(answers.checked);
        assertEquals(0, checked[0]);
        assertEquals("1.2.0", checked[5]);
        ValidateUserParam p = (ValidateUserParam) checked[8];
        assertEquals(orchestrator.url() + "/orch1/api/mobile/v2/auth", p.authUrl);
        api.loginWithParam(p.authUrl, p.uiStyle, p.customerId, p.isManualLogin, p.activity, p.id, p.token, p.changePass,
                p.password, p.username, p.validation, p.otpMiddleToken, p.mapParam);
        Object[] validated = await(answers.validated);
        assertEquals(401, validated[1]);
        assertTrue(((String) validated[6]).contains("401") && ((String) validated[6]).contains("password"));
    }

    @Test
    public void tooOldClientIsToldToUpgrade() throws Exception {
        orchestrator.setMinVersion("1001", "9.0");
        api.login("1001", "alice-pw", "alice", orchestrator.url() + "/orch1/api/mobile/v2/auth", null, answers, "", "", true,
                LoginUiStyle.USERNAME_ONLY_UI, false, null, null, null, null);
        assertEquals(ErrorCode.CLIENT_VERSION_LOW.getValue(), await(answers.validated)[1]);
        assertTrue(await(answers.failed).startsWith("1120 This app version is no longer supported"));
    }

    @Test
    public void browserLoginComesBackWithAToken() throws Exception {
        api.login("1002", "", "", null, "", answers, "", "", false, LoginUiStyle.MIX_THIRD_PART_UI, true, null, null, null, null);
        assertEquals(ErrorCode.OPEN_BROWSER.getValue(), await(answers.validated)[1]);
        assertTrue(LoginActivity.awaitingBrowserResult);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri authorize = browser.getData();
        assertEquals("com.dalraria://redirect", authorize.getQueryParameter("redirect_uri"));

        // The user signs in on the identity provider's page, which sends the browser back to the app.
        HttpURLConnection page = (HttpURLConnection) new URL(orchestrator.url() + "/idp/authorize").openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write((authorize.getEncodedQuery() + "&username=erin&password=erin-pw").getBytes(StandardCharsets.UTF_8));
        String redirect = page.getHeaderField("Location");

        new AuthCodeExchanger(api, answers, "1002", redirect).run();
        Object[] validated = await(answers.validated);
        assertEquals(AuthType.OAUTH2, validated[0]);
        assertEquals(0, validated[1]);
        assertTrue(((String) validated[6]).contains("X-LW-AUTH-HEADER"));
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

    /** The login screen's side of the calls. */
    static class Answers implements LoginCallback, AuthResultCallback {
        final BlockingQueue<Object[]> validated = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> checked = new LinkedBlockingQueue<>();
        final BlockingQueue<String> failed = new LinkedBlockingQueue<>();

        @Override
        public void onUserValidated(AuthType type, int code, String customerId, String password, String username,
                                    String authUrl, String content, String sn) {
            validated.add(new Object[]{type, code, customerId, password, username, authUrl, content, sn});
        }

        @Override
        public void onLoginStateChanged(boolean validated) {
        }

        @Override
        public void onValidateFailed(String message) {
            failed.add(message);
        }

        @Override
        public void onAuthResult(int code, String customerId, String authUrl, boolean force, String description,
                                 String newVersion, String downloadUrl, boolean ok, ValidateUserParam param) {
            checked.add(new Object[]{code, customerId, authUrl, force, description, newVersion, downloadUrl, ok, param});
        }
    }
}
