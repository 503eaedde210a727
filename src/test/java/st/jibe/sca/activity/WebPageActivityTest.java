/*
 * Taps the terms link on the welcome screen, opens the intent it starts in WebPageActivity, and
 * checks that the page's web view loaded the terms URL from resources. Pressing Done then finishes
 * the screen.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;

/** Job 19: the terms, opened from the welcome screen, load in the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

    @Test
    public void termsFromWelcomeLoadInTheWebPageScreen() throws Exception {
        JibeApplication app = Host.start();
        app.isStPackage();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.view_terms).performClick();
        // The intent must target WebPageActivity; it is then passed unchanged to build that
        // screen, so whatever it carries reaches the page.
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());

        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        // Robolectric's WebView shadow records the last URL loaded instead of fetching it, so the
        // page's URL can be compared directly.
        assertEquals(app.getString(R.string.terms_url), shadowOf(webView).getLastLoadedUrl());
        page.findViewById(R.id.btn_done).performClick();
        assertEquals(true, page.isFinishing());
    }
}
