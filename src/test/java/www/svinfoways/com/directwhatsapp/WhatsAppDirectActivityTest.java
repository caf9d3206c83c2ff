/*
 * Robolectric tests of the number-entry screen and its ways out. start() builds the activity
 * through setup and drops whatever it launched on the way, so nextStarted() returns only intents
 * that a test's own clicks cause. type() clicks keypad buttons that key() finds by label with a
 * depth-first search. Contacts is a fake contacts provider that answers with one contact and one
 * phone row per entry in the static phones array, which a test sets before it delivers a pick
 * result.
 */
package www.svinfoways.com.directwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppDirectActivityTest {
    /**
     * Read by Contacts on each query, so it must be set before a pick result is delivered; being
     * static, it keeps its value from test to test.
     */
    static String[] phones;

    /** The device's contacts: contact 7 with the numbers in phones. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Any path starting with /contacts gets contact 7 with a phone flag of 1; every other
            // URI gets the phone rows, one per number in phones.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[]{"_id", "has_phone_number"});
                contact.addRow(new Object[]{"7", "1"});
                return contact;
            }
            MatrixCursor rows = new MatrixCursor(new String[]{"display_name", "data1"});
            for (String phone : phones) {
                rows.addRow(new Object[]{"Ann", phone});
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static WhatsAppDirectActivity start() {
        // Setup takes the activity through create, start and resume, so startup requests and
        // clipboard reads have already happened when it returns.
        WhatsAppDirectActivity activity = Robolectric.buildActivity(WhatsAppDirectActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    static void type(WhatsAppDirectActivity activity, String keys) {
        // Each character is one key label; a character with no matching key makes key() return
        // null, and the click then throws.
        for (char key : keys.toCharArray()) {
            key(activity.keypadLayout, String.valueOf(key)).performClick();
        }
    }

    /**
     * Searches the view tree depth-first; the first Button whose text equals label wins, and null
     * means no match anywhere below view.
     */
    static Button key(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void printTexts(View view) {
        // Hidden subtrees, INVISIBLE as well as GONE, are skipped, so only text a user could see
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    static Intent nextStarted() {
        // Pops the next started intent, or null when nothing was started since the last clear.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The README's start: the launcher screen as it opens, drawn to target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsKeypadWithSendOff() throws Exception {
        WhatsAppDirectActivity activity = start();
        // Native graphics makes drawing produce real pixels; idling first lets layout give the
        // root a size, since createBitmap throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        assertEquals("Direct WhatsApp", activity.getTitle().toString());
        assertFalse(activity.sendButton.isEnabled());
        assertFalse(activity.phoneNumberField.isEnabled());
        assertEquals(View.VISIBLE, activity.keypadLayout.getVisibility());
        assertEquals(Manifest.permission.READ_CALL_LOG,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void keypadEnablesSendFromFiveDigits() {
        WhatsAppDirectActivity activity = start();
        // Four digits leave send off and the fifth turns it on; DEL takes one digit off, back
        // under five, and CLR empties the field.
        type(activity, "1234");
        assertFalse(activity.sendButton.isEnabled());
        type(activity, "5");
        assertEquals("12345", activity.phoneNumberField.getText().toString());
        assertTrue(activity.sendButton.isEnabled());
        key(activity.keypadLayout, "DEL").performClick();
        assertEquals("1234", activity.phoneNumberField.getText().toString());
        assertFalse(activity.sendButton.isEnabled());
        type(activity, "5");
        key(activity.keypadLayout, "CLR").performClick();
        assertEquals("", activity.phoneNumberField.getText().toString());
        assertFalse(activity.sendButton.isEnabled());
    }

    @Test
    public void editTogglesKeypadAndKeyboard() {
        WhatsAppDirectActivity activity = start();
        // Edit hands input to the text field and hides the keypad; a click on the field gives
        // input back to the keypad.
        activity.editButton.performClick();
        assertTrue(activity.phoneNumberField.isEnabled());
        assertEquals(View.GONE, activity.keypadLayout.getVisibility());
        activity.phoneNumberField.performClick();
        assertFalse(activity.phoneNumberField.isEnabled());
        assertEquals(View.VISIBLE, activity.keypadLayout.getVisibility());
    }

    @Test
    public void sendOpensChatLinkOrShowsError() {
        WhatsAppDirectActivity activity = start();
        // The typed digits go out as a view intent to the chat link, with a plus put in front of
        // them.
        type(activity, "4915112345678");
        activity.sendButton.performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=+4915112345678", intent.getDataString());

        activity.editButton.performClick();
        // Letters in the number show the error view and launch nothing.
        activity.phoneNumberField.setText("12345abc");
        activity.sendButton.performClick();
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void copiedNumberIsOfferedAndApplied() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied number has spaces, and the field must get it with them removed; once applied,
        // the offer is hidden.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "+49 151 2345678"));
        WhatsAppDirectActivity activity = start();
        assertEquals(View.VISIBLE, activity.copiedButton.getVisibility());
        activity.copiedButton.performClick();
        assertEquals("+491512345678", activity.phoneNumberField.getText().toString());
        assertTrue(activity.sendButton.isEnabled());
        assertEquals(View.GONE, activity.copiedButton.getVisibility());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "030 1234567"));
        // onRestart reads the clipboard again, so a new copy, 030 1234567, is offered as
        // 0301234567.
        activity.onRestart();
        assertEquals("Use Copied Number : 0301234567", activity.copiedButton.getText().toString());
        assertEquals(View.VISIBLE, activity.copiedButton.getVisibility());
    }

    @Test
    public void pickedContactNumbersAreAppliedOrChosen() {
        // Registered under the contacts authority, the fake provider answers the activity's
        // contact lookups.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        WhatsAppDirectActivity activity = start();
        View contacts = activity.findViewById(R.id.contactlists);
        // Without the contacts permission the click only asks for it and starts nothing.
        contacts.performClick();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(nextStarted());

        // Clearing again puts the pick intent first in line for nextStarted.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Intent result = new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7"));
        // A contact with one number has it applied straight away, without its spaces.
        phones = new String[]{"+49 151 2345678"};
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("+491512345678", activity.phoneNumberField.getText().toString());

        // Two numbers open a dialog instead; idling 500 ms lets it show its list, and a tapped row
        // applies that number without spaces and closes the dialog.
        phones = new String[]{"+49 151 2345678", "030 1234567"};
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = dialog.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        String number = ((TextView) row.findViewById(R.id.number)).getText().toString();
        row.performClick();
        assertEquals(number.replace(" ", ""), activity.phoneNumberField.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void statusButtonOpensStatusScreenBelowAndroid11() {
        // SDK_INT is set to 29, below Android 11, where the status button must be shown and must
        // open WhatsAppStatusActivity.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        WhatsAppDirectActivity activity = start();
        View button = activity.findViewById(R.id.wpstatusvideo);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(WhatsAppStatusActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backAndHomeLeaveForHomeScreen() {
        WhatsAppDirectActivity activity = start();
        // Back and the action bar's home item must both start an intent in the home category,
        // leaving the app for the home screen.
        activity.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }
}
