/*
 * The feedback page (AppRater starts it with the extras "feedback" and "title"): a WebView whose
 * link opens the mail app.
 */
package incredible.apps.applock.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import incredible.apps.applock.R;

/**
 * Shows a fixed HTML page built in onCreate. Its only action is the mail link, which the
 * WebViewClient hands to another app.
 */
public class LicenseActivity extends BaseActivity {

    private static final String FEEDBACK_MAIL = "support@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the starting intent. Without a "title" extra, getStringExtra
        // returns null and the toolbar shows no title text.
        setTitle(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.web_license);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only mailto: links leave the WebView: they go to a mail app through
                // ACTION_SENDTO, and returning true keeps the WebView from loading them. If no app
                // takes the intent, the tap does nothing; any other URL returns false and loads in
                // place.
                if (url.startsWith("mailto:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
                return false;
            }
        });
        // Visible strings are HTML-escaped. The subject, which is formatted with the app name, is
        // URI-encoded because it sits in the mailto query.
        String html = "<html><body><p>" + TextUtils.htmlEncode(getString(R.string.feedback_message)) + "</p>"
                + "<p><a href=\"mailto:" + FEEDBACK_MAIL + "?subject="
                + Uri.encode(getString(R.string.feedback_subject, getString(R.string.app_name))) + "\">"
                + TextUtils.htmlEncode(getString(R.string.feedback_link)) + "</a></p></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
