/*
 * Checks the start path: the splash screen opens the language chooser after a short delay. The
 * chooser offers Persian and Arabic on a first run and goes straight home with the saved language
 * later. A version check against the stub server shows an update toast only for a newer version,
 * in the saved language. setUp starts the server and calls tearDown, so each test begins and ends
 * with no version file served.
 */
package ir.valvitra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String VERSION_PATH = "Download/CheckVer/ValviTra/version.txt";

    @Before
    public void setUp() throws Exception {
        PersianCheck.langApp = "fa";
        StubServerHelper.start();
        // Clearing the version first keeps an entry left by an earlier run from affecting this
        // test.
        tearDown();
    }

    @After
    public void tearDown() throws Exception {
        StubServerHelper.serve("data.example", VERSION_PATH, (String) null);
    }

    /** Launcher -> splash -> language chooser; returns the chooser. */
    private PersianCheck launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the clock 300 ms passes the splash's delay so it starts the chooser.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PersianCheck.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PersianCheck.class, next).setup().get();
    }

    @Test
    public void firstRunChoosesLanguageAndReachesHome() {
        // Starting in Arabic shows that the Persian button really sets the language to "fa".
        PersianCheck.langApp = "ar";
        PersianCheck chooser = launch();
        assertNotNull(chooser.findViewById(R.id.no_reshape));
        Button persian = chooser.findViewById(R.id.yes_reshape);
        persian.performClick();
        Intent home = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivitybaharSoundprogs.class.getName(), home.getComponent().getClassName());
        assertEquals("fa", PersianCheck.langApp);
        assertNotNull(Robolectric.buildActivity(MainActivitybaharSoundprogs.class, home).setup().get());
    }

    @Test
    public void secondStartSkipsChooserAndKeepsSavedLanguage() {
        launch().findViewById(R.id.no_reshape).performClick();
        // Resetting the static mimics a fresh process; the chooser must restore "ar" from what it
        // saved and go straight home.
        PersianCheck.langApp = "fa"; // a new process starts with the default

        PersianCheck chooser = launch();
        Intent home = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivitybaharSoundprogs.class.getName(), home.getComponent().getClassName());
        assertEquals("ar", PersianCheck.langApp);
    }

    @Test
    public void newerServerVersionIsToldEqualIsNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServerHelper.serve("data.example", VERSION_PATH, context.getString(R.string.version));
        launch();
        // With the server's version equal to the app's, no toast appears within 3 seconds.
        assertNull(waitForToast(30));

        StubServerHelper.serve("data.example", VERSION_PATH, "v99.5\n");
        launch();
        assertEquals(context.getString(R.string.updateVersion), waitForToast(300));
    }

    @Test
    public void updateToastSpeaksTheLanguageSavedOnAnEarlierStart() throws Exception {
        launch().findViewById(R.id.no_reshape).performClick();
        PersianCheck.langApp = "fa"; // a new process starts with the defaults
        // Both language statics are cleared, so the splash must read the saved Arabic choice
        // itself to pick the Arabic update text.
        PersianCheck.langu = null;
        StubServerHelper.serve("data.example", VERSION_PATH, "v99.5\n");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.updateVersion_ar), waitForToast(300));
    }

    private static String waitForToast(int tenths) throws InterruptedException {
        // Polls every 100 ms for up to the given number of tenths of a second, idling the main
        // looper so a toast posted from the check is shown.
        for (int i = 0; i < tenths && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
