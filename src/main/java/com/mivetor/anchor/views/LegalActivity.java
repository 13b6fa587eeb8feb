/*
 * Shows a menu of three legal documents, and when one is picked, switches the toolbar title and
 * shows that document as HTML in a scroll view. onCreate binds the views, marks the window secure,
 * fills the list from three string resources and registers the activity as the item listener.
 * onItemClick maps the row position to a document, and onBackPressed hides an open document before
 * it would close the screen. onDestroy clears the secure flag again, and a bound click opens a
 * fixed web address through ACTION_VIEW.
 */
package com.mivetor.anchor.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivetor.anchor.R;

import unnamed.AssetTextReader;
import unnamed.LocaleContextWrapper;

public class LegalActivity extends AppCompatActivity
        implements ListView.OnItemClickListener {

    // Various strings
    private String termsTitle;
    /**
     * These titles are read once in onCreate, and onItemClick and onBackPressed switch the toolbar
     * between them.
     */
    private String privacyPolicyTitle;
    private String softwareLicensesTitle;
    private String legalActivityTitle;

    // Views bound via Butterknife
    @BindView(R.id.listView) ListView listView;
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.textView) TextView textView;
    @BindView(R.id.toolbar) Toolbar vToolbar;
    @BindView(R.id.toolbarTitleContainer) LinearLayout llToolbarTitle;
    @BindView(R.id.toolbarTitle) TextView tvToolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before ButterKnife.bind so that the bound views can be found.
        setContentView(R.layout.activity_legal);

        // Initialize Butterknife
        ButterKnife.bind(this);

        // Get the titles
        termsTitle = getResources().getString(R.string.termsTitle);
        privacyPolicyTitle = getResources().getString(R.string.privacyPolicyTitle);
        softwareLicensesTitle = getResources().getString(R.string.softwareLicensesTitle);
        legalActivityTitle = getResources().getString(R.string.legalActivityTitle);

        // Prevent Screen Capture
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Set the title
        tvToolbarTitle.setText(getString(R.string.legalActivityTitle));
        vToolbar.setNavigationIcon(R.drawable.ic_va_back_arrow);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Add some margin to the title
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llToolbarTitle.getLayoutParams();
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.ob_toolbar_title_margin_horizontal), 0);
        llToolbarTitle.setLayoutParams(layoutParams);

        // The array order fixes the row positions that onItemClick tests: 0 terms, 1 privacy
        // policy, 2 software licenses. Reordering the array needs the same change there.
        final String[] myStringArray = {
            termsTitle,
            privacyPolicyTitle,
            softwareLicensesTitle
        };
        // Each row is inflated from list_simple_text, and its title is written into the view with
        // id text1.
        ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.list_simple_text, R.id.text1, myStringArray);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @OnClick(R.id.appWebsite)
    void goToCeerusWebsite() {
        // Hands the address to whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if none does.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/")));
    }

    /**
     * The warning is suppressed for the one-argument Html.fromHtml, which is still used below
     * Android N.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each branch sets the title and scrolls to the top so the previous document's position is
        // not kept. It then renders the HTML, makes its links tappable and shows the scroll view.
        // A position other than 0 to 2 does nothing.
        if (position == 0) {
            tvToolbarTitle.setText(termsTitle);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            // The terms come from readTermsHtml, while the other two documents are read by asset
            // file name.
            Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(new AssetTextReader().readTermsHtml(), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(new AssetTextReader().readTermsHtml());
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            scrollView.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            tvToolbarTitle.setText(privacyPolicyTitle);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(new AssetTextReader().readAssetText("policy_formatted.html"), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(new AssetTextReader().readAssetText("policy_formatted.html"));
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            scrollView.setVisibility(View.VISIBLE);
        } else if (position == 2) {
            tvToolbarTitle.setText(softwareLicensesTitle);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(new AssetTextReader().readAssetText("licenses.html"), Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(new AssetTextReader().readAssetText("licenses.html"));
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While a document is shown, Back only returns to the menu by clearing the text, hiding
        // the scroll view and restoring the screen title; a second Back finishes.
        if (scrollView.isShown()) {
            textView.setText(null);
            scrollView.setVisibility(View.GONE); // Hide!!
            tvToolbarTitle.setText(legalActivityTitle);
        } else {
            finish();
        }
    }

    // Called when the activity is closed
    @Override
    protected void onDestroy() {
        // Allow Screen Capture
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Clears the secure flag that onCreate set on this window.
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }
}
