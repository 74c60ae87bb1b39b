package work.nol.companion;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import work.nol.stubs.GeminiStub;
import work.nol.stubs.KeyStoreStub;

/**
 * Starts Nol under Robolectric, which stands for the phone here, with the AndroidKeyStore and
 * Gemini stand-ins in place, and prints what the page is given. Not one of the tests:
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        KeyStoreStub.install();
        GeminiStub stub = GeminiStub.start(50, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, shadowOf(activity.web).getLastLoadedUrl());
        System.out.println("page: " + shadowOf(activity.web).getLastLoadedUrl());
        System.out.println("Gemini at " + GeminiClient.base());
        System.out.println("status: " + MainActivityTest.call(activity, "aiStatus", "{}"));
        System.out.println("lock: " + MainActivityTest.call(activity, "lockStatus", "{}"));
        stub.stop();
    }
}
