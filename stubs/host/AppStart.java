package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalraria.LoginActivity;
import com.dalraria.R;

import app.util.AppUtils;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import orchestrator.Orchestrator;

/**
 * Stand-in for the Android host that starts the app: with the orchestrator stand-in running and
 * the engine stand-in installed, it launches LoginActivity as the launcher does on a first run,
 * and follows each screen the app opens, writing a screenshot of each to target/screens/.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Orchestrator orchestrator = Orchestrator.start(0, Paths.get("stubs/orchestrator/accounts.json"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppUtils.saveSetting("ORCHINFO_URL", orchestrator.url() + "/api/mobile/v1/orchinfo");
            EngineInstall.install(app);

            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent next = shadowOf(screen).getNextStartedActivity();
            Screens.shoot("01-privacy", screen = open(next));
            screen.findViewById(R.id.privacy_accept).performClick();
            Screens.shoot("02-login", open(shadowOf(screen).getNextStartedActivity()));
        } finally {
            orchestrator.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
