/*
 * Shows the example dialog on a Robolectric AppCompat activity and gets it back through
 * ShadowDialog. It then clicks one link span and checks the intent that was started, and clicks
 * the positive button and checks the confirm callback and that the dialog closed.
 */
package com.taltato.common.widgets.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.taltato.common.widgets.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The terms and privacy dialog as its own showExample shows it: the three link texts in the
 * content open their page, and a button answers the caller once and closes the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsAndPrivacyAlertDialogTest {

    @Test
    public void linksOpenTheirPageAndTheButtonsAnswer() {
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // AppCompat views need a Theme.AppCompat theme, so it is set before showExample builds the
        // dialog.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        TermsAndPrivacyAlertDialog.Companion.showExample(activity);
        // getLatestDialog gives the last dialog shown; the cast holds only while showExample shows
        // a TermsAndPrivacyAlertDialog.
        TermsAndPrivacyAlertDialog dialog = (TermsAndPrivacyAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView content = dialog.findViewById(R.id.alert_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        String privacy = activity.getString(R.string.example_privacy_policy_link_text);
        // This ties links[2] to the privacy policy text by its start offset, so the click below is
        // known to hit that link.
        assertEquals(text.toString().indexOf(privacy), text.getSpanStart(links[2]));
        links[2].onClick(content);
        // Robolectric records the activities started from the application, and
        // getNextStartedActivity takes the next one; ACTION_VIEW with an https scheme means a web
        // page was opened.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https", opened.getData().getScheme());

        // A Java lambda can change captured state only through an object such as this array:
        // answer[0] records that the callback ran, and answer[1] holds the value it was given.
        boolean[] answer = new boolean[2];
        dialog.setOnUserConfirmResult(agree -> {
            answer[0] = true;
            answer[1] = agree;
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        dialog.findViewById(R.id.alert_positive).performClick();
        assertTrue(answer[0] && answer[1]);
        assertFalse(dialog.isShowing());
    }
}
