/*
 * A page in a WebView titled by the extra "title": with the extra "feedback" a feedback page whose
 * link opens the mail app, otherwise the licences of the open source libraries the app uses.
 */
package incredible.apps.applock.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import incredible.apps.applock.R;

public class LicenseActivity extends BaseActivity {

    private static final String FEEDBACK_MAIL = "support@mail.example";

    private static final String[] LIBRARIES = {
            "Android Support Library - The Android Open Source Project - Apache License 2.0",
            "Glide - Google, Inc. and Bump Technologies - BSD, MIT and Apache License 2.0",
            "OkHttp - Square, Inc. - Apache License 2.0",
            "Retrofit - Square, Inc. - Apache License 2.0",
            "AHBottomNavigation - Aurelien Hubert - MIT License",
            "Firebase Cloud Messaging - Google LLC - Apache License 2.0"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.title_licenses));

        WebView webView = findViewById(R.id.web_license);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
        StringBuilder html = new StringBuilder("<html><body>");
        if (getIntent().getBooleanExtra("feedback", false)) {
            html.append("<p>").append(TextUtils.htmlEncode(getString(R.string.feedback_message))).append("</p>")
                    .append("<p><a href=\"mailto:").append(FEEDBACK_MAIL).append("?subject=")
                    .append(Uri.encode(getString(R.string.feedback_subject, getString(R.string.app_name)))).append("\">")
                    .append(TextUtils.htmlEncode(getString(R.string.feedback_link))).append("</a></p>");
        } else {
            for (String library : LIBRARIES) {
                html.append("<p>").append(TextUtils.htmlEncode(library)).append("</p>");
            }
        }
        webView.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "utf-8", null);
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
