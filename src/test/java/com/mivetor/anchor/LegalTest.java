/*
 * Drives the legal screen under Robolectric, once for each of its three list entries. Each entry
 * opens its document: the toolbar takes the entry's label and the text view shows the rendered
 * asset. Back then returns to the list instead of closing. Last, the website row starts a view
 * intent, and back from the list finishes the screen.
 */
package com.mivetor.anchor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetor.anchor.views.LegalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalTest {

    /** Terms, Privacy and Licences each show their html asset; back returns to the list; the website link opens. */
    @Test
    public void documentsAndWebsite() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        ListView list = legal.findViewById(R.id.listView);
        TextView title = legal.findViewById(R.id.toolbarTitle);
        TextView text = legal.findViewById(R.id.textView);
        // The loop below and the expected texts assume exactly three entries, in this order.
        assertEquals(3, list.getAdapter().getCount());

        String[] expected = {"These terms apply when you use this app", "We keep only the data needed to run the service",
                "This app is built with open-source software"};
        for (int i = 0; i < 3; i++) {
            shadowOf(list).performItemClick(i);
            // The toolbar title is the clicked entry's label, so entry labels and document titles
            // must stay equal.
            assertEquals(list.getAdapter().getItem(i), title.getText().toString());
            assertTrue(text.getText().toString(), text.getText().toString().contains(expected[i]));
            // No literal paragraph tag means the asset is shown as rendered html, not as source.
            assertFalse(text.getText().toString().contains("<p>"));
            legal.onBackPressed();
            // With a document open, back hides the scroll view and restores the list title rather
            // than finishing.
            assertEquals(View.GONE, legal.findViewById(R.id.scrollView).getVisibility());
            assertEquals(legal.getString(R.string.legalActivityTitle), title.getText().toString());
        }

        legal.findViewById(R.id.appWebsite).performClick();
        // Runs the click's posted work so the started intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(legal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.app-vendor.example/", web.getDataString());
        legal.onBackPressed();
        assertTrue(legal.isFinishing());
    }
}
