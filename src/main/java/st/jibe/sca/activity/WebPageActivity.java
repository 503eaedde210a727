/*
 * Shows one web page in a WebView, with a progress bar and a done button. The URL and an optional
 * title come from the launching intent on first creation and from the saved-state bundle after
 * recreation, and onSaveInstanceState writes both back under the same keys. A non-empty title is
 * shown in a custom action bar view; otherwise the action bar is hidden. Links followed inside the
 * page load in the same WebView, and both the done button and the back key finish the activity.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import st.jibe.sca.R;

public class WebPageActivity extends BaseActionBarActivity implements View.OnClickListener {

    private static final String TAG = WebPageActivity.class.getCanonicalName();

    /**
     * Used as both the intent extra key and the saved-state key; the canonical-name prefix keeps
     * it apart from other extras.
     */
    public static final String EXTRA_URL = TAG + ".EXTRA_URL";

    /**
     * Optional; a null or empty title hides the action bar instead of showing a header.
     */
    public static final String EXTRA_TITLE = TAG + ".EXTRA_TITLE";

    private ProgressBar progressBar;

    private WebView webView;

    private Button doneButton;

    private String url = null;

    private String title = null;

    @Override
    public final boolean allowsBackNavigation() {
        return false;
    }

    @Override
    public final boolean usesToolbar() {
        return false;
    }

    @Override
    public final boolean usesSwipeBack() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_page);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webview);
        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);


        // On recreation the bundle from onSaveInstanceState wins, so the intent is read only on
        // the first creation.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(EXTRA_URL);
            title = savedInstanceState.getString(EXTRA_TITLE);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                url = intent.getStringExtra(EXTRA_URL);
                title = intent.getStringExtra(EXTRA_TITLE);
            }
        }

        // Must run after url and title are read, because it branches on the title.
        getAcceptedMediaTypes2(); //hides the ActionBar or shows title

        // Without a URL nothing is loaded and only an error is logged.
        if (url != null) {
            loadPage();
        } else {
            Log.e(TAG, "EXTRA_URL is not found.");
        }
    }

    // Releases the resources held by the webview
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After destroy() the WebView must not be used again.
        webView.destroy();
    }

    private void getAcceptedMediaTypes2() {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(title)) {
            getSupportActionBar().hide();
        } else {
            // The returned custom view is where the title text is set.
            View view = setCustomActionBarView(R.layout.header_title);
            configureActionBar();
            ((TextView) view.findViewById(R.id.title_text)).setText(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_URL, url);
        outState.putString(EXTRA_TITLE, title);
    }

    private void loadPage() {
        // Keep link navigation inside this webview
        webView.setWebViewClient(new WebViewClient() {
            public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Let the webView handle it instead
                view.loadUrl(url);
                // Returning true after loading the URL here keeps navigation in this WebView
                // instead of handing it to another app.
                return true;
            }

            public final void onPageFinished(final WebView view, String url) {
                // Once hidden, the bar is not shown again for later pages in this code.
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                finish();
                break;
        }
    }

    /**
     * Back finishes the activity directly rather than stepping back through the WebView history.
     */
    public void onBackPressed() {
        finish();
    }
}
