/*
 * Lets the user gather a phone number from the clipboard, a picked contact, an on-screen keypad or
 * the soft keyboard, and opens a WhatsApp chat for it through the api.whatsapp.com send link. The
 * clipboard, contact and keypad paths each write into phoneNumberField and may enable Send;
 * onButtonClick then rechecks the field for 5 to 15 digits before starting the VIEW intent. A
 * picked contact with several distinct numbers fills the shared contacts list and shows a dialog
 * whose ContactAdapter rows call applyNumber and dismiss alertDialog. phoneNumbers carries the
 * contact's original spellings from onActivityResult to the adapter, so a "+" form can replace a
 * digits-only one. onRestart offers the clipboard number again unless it matches the number
 * already in the field.
 */
package www.svinfoways.com.directwhatsapp;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.lang3.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.helpers.AdapterUpdater;
import app.helpers.MediaInfo;
import app.helpers.ToastHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class WhatsAppDirectActivity extends AppCompatActivity {
    /**
     * Holds the application context, not the activity, and is handed to the toast helper.
     */
    public Context context;
    public Menu menu;
    public ToastHelper helper = new ToastHelper();
    /**
     * Original NUMBER strings of the last picked contact; cleared on every activity result and
     * narrowed to entries containing "+" before the dialog or applyNumber reads them.
     */
    public ArrayList<String> phoneNumbers = new ArrayList<String>();
    public LinearLayout keypadLayout;
    public Button sendButton, copiedButton;
    public ImageButton editButton;
    public EditText phoneNumberField;
    public TextView errorView;
    public LinearLayout mainLayout;
    public static final int DEFAULT_INDEX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsappdirect);
        this.context = getApplicationContext();
        mainLayout = (LinearLayout) findViewById(R.id.mainlinearlayout);
        // The toast helper is given the application context and this activity's layout inflater.
        helper.context = context;
        helper.inflater = getLayoutInflater();
        helper.layout = helper.layout;
        setTitle("Direct WhatsApp");
        // Shows the home affordance in the action bar; selecting it reaches onOptionsItemSelected
        // as android.R.id.home.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);

        phoneNumberField = (EditText) findViewById(R.id.phonenumber);
        errorView = (TextView) findViewById(R.id.errorreport);
        Switch autoVerify = (Switch) findViewById(R.id.autoverify);
        editButton = (ImageButton) findViewById(R.id.editbtn);
        keypadLayout = (LinearLayout) findViewById(R.id.linearLayout);

        copiedButton = (Button)findViewById(R.id.copiednumber);
        sendButton = (Button) findViewById(R.id.send);
        // Send and the field both start disabled: the field is filled from the keypad or another
        // source until onEditClick turns on soft-keyboard entry, and Send waits for a usable
        // number.
        sendButton.setEnabled(false);
        phoneNumberField.setEnabled(false);
        // The copied-number button stays hidden unless the clipboard check below finds a usable
        // number.
        copiedButton.setVisibility(View.GONE);

        try {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clip or an item without text throws NullPointerException in this chain;
            // the catch below treats either as no copied number.
            String clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            if (clipText != null) {
                // getDigits drops every non-digit, so "+91 98765-43210" becomes "919876543210" (12
                // digits) and passes, while the button label shows the clip with only spaces
                // removed, "+" and dash kept.
                String phNumber = StringUtils.getDigits(clipText).trim();
                // A number is usable only if StringUtils.isNumeric accepts it and its length is 5 to 15 inclusive.
                // The same test gates Send throughout this class.
                if (StringUtils.isNumeric(phNumber) && phNumber.length() >= 5 && phNumber.length() <= 15) {
                    copiedButton.setText("Use Copied Number : " + clipText.replace(" ",""));
                    copiedButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (NullPointerException e) {
            //clipboard is empty
        }

        phoneNumberField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field toggles input mode exactly as the edit button does, passing
                // editButton so that button's background changes.
                onEditClick(editButton);
            }
        });

        ImageView contactsImageView = (ImageView) findViewById(R.id.contactlists);
        contactsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean permissionGranted = false;

                // The picker opens only on a tap made while READ_CONTACTS is already granted;
                // otherwise this tap only requests it under code 444.
                if(checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    //The permission had been granted
                    permissionGranted = true;
                } else {
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                            444);
                }

                if (permissionGranted) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // Request code 99 is what onActivityResult matches to read the picked contact.
                    startActivityForResult(intent, 99);
                }

            }
        });

        Button videoButton = (Button) findViewById(R.id.wpstatusvideo);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), WhatsAppStatusActivity.class);
                startActivity(intent);
            }
        });

        // On Android 11 (API 30) and later the status-video button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            videoButton.setVisibility(View.GONE);
        }

        // READ_CALL_LOG is requested on each creation while it is not granted, under request code
        // 123.
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG);
            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 123);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // phoneNumbers is emptied for every result, whatever its request code, so originals from
        // an earlier pick never reach the adapter.
        phoneNumbers.clear();
        switch (reqCode) {
            case (99) :
                if (resultCode == Activity.RESULT_OK) {

                    // data.getData() is the picked contact's URI; its first row gives the _ID and
                    // HAS_PHONE_NUMBER used below.
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    String name = "";
                    String hasPhone = "";
                    String id = "";
                    String concatNumbers = "";
                    if (c.moveToFirst())
                    {
                        id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // HAS_PHONE_NUMBER is read as a string and parsed; only the value 1 leads
                        // to the phone query, so a contact without numbers changes nothing.
                        if (Integer.valueOf(hasPhone) == 1)
                        {
                            // Query phone here.
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            // Each row adds its raw number to phoneNumbers and its getDigits form to
                            // concatNumbers. name ends up as the DISPLAY_NAME of the last row.
                            while (phones.moveToNext())
                            {
                                String displayName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                String number2 = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumbers.add(number2);
                                number2 = StringUtils.getDigits(number2);

                                name = displayName;

                                // A previous value of one character or less is replaced rather
                                // than joined, so the list never starts with a comma; rows "+91
                                // 98765 43210" and "98765 43210" give "919876543210,9876543210".
                                if (concatNumbers.length() <= 1) {
                                    concatNumbers = number2;
                                }
                                else {
                                    concatNumbers = concatNumbers +","+ number2;
                                }
                            }
                            phones.close();

                            ArrayList<MediaInfo> updatedContacts = new ArrayList<MediaInfo>();
                            // A comma means at least two rows; the HashSet drops repeated digit
                            // strings, and its iteration order, not the row order, sets the order
                            // of the rebuilt list.
                            if (concatNumbers.contains(",")) {
                                ArrayList<String> matchNumbers = new ArrayList<String>();
                                String[] temp = concatNumbers.split(",");
                                for (String r : temp) {
                                    matchNumbers.add(r);
                                }

                                HashSet<String> hashSet = new HashSet<String>(matchNumbers); //removes duplicates
                                temp = hashSet.toArray(new String[hashSet.size()]);
                                matchNumbers.clear();
                                for (String t : hashSet) {
                                    matchNumbers.add(t);
                                }
                                hashSet.clear();
                                // order rebuilds the comma list from the unique numbers, while
                                // updatedContacts gets one entry per unique number, each carrying
                                // the last row's display name.
                                String order = "";
                                for (String match : matchNumbers) {
                                    if (order.length() <= 1) {
                                        order = match;
                                    }
                                    else {
                                        order = order + "," + match;
                                    }
                                    updatedContacts.add(new MediaInfo(0, name, match, "", "", "", false));
                                }
                                // If every row had the same digits, e.g. "98765 43210" and
                                // "9876543210", order holds one number with no comma and the
                                // single-number branch below applies it.
                                concatNumbers = order;
                            }

                            // keep only the numbers written with a country code
                            ArrayList<String> prevPhoneNumbers = new ArrayList<String>();
                            // The kept originals are later matched by their getDigits form, so the shown
                            // or applied number keeps the "+" spelling.
                            for (String phoneNumber : phoneNumbers) {
                                if (phoneNumber.contains("+")) {
                                    prevPhoneNumbers.add(phoneNumber);
                                }
                            }
                            phoneNumbers.clear();
                            phoneNumbers.addAll(prevPhoneNumbers);
                            prevPhoneNumbers.clear();

                            // Several distinct numbers go to a chooser dialog; a single one is
                            // applied directly.
                            if (concatNumbers.contains(",")) {
                                LayoutInflater li = LayoutInflater.from(this);
                                View dialogView = li.inflate(R.layout.numberspopup, null);

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                                alertDialogBuilder.setView(dialogView);

                                TextView userInput = (TextView) dialogView.findViewById(R.id.username);
                                ListView contactsListView = (ListView) dialogView.findViewById(R.id.list);
                                userInput.setText("Contact Info");
                                // contacts is the list ContactAdapter renders; it is refilled for
                                // each pick, and getView reads each entry's name as the number and
                                // its path as the contact name.
                                contacts.clear();
                                for (MediaInfo updatedContact : updatedContacts) {
                                    contacts.add(new MediaInfo(0, updatedContact.path, updatedContact.name, "", "", "", false));
                                }
                                // The AdapterUpdater is posted to run 500 ms later with this
                                // activity and the dialog's list view.
                                handler.postDelayed(new AdapterUpdater(this, contactsListView), 500);
                                // alertDialog is kept in a field so a row click in ContactAdapter
                                // can dismiss it.
                                alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                            else {
                                // A kept "+" original whose getDigits form equals the single picked
                                // number replaces it. Otherwise the getDigits form is applied.
                                for (String value : phoneNumbers) {
                                    if (concatNumbers.equals(StringUtils.getDigits(value))) {
                                        concatNumbers = value;
                                    }
                                }
                                // E.g. picked "919876543210" with kept original "+91 98765 43210"
                                // becomes that original, and applyNumber strips its spaces to
                                // "+919876543210".
                                applyNumber(name, concatNumbers);
                            }
                        }
                    }
                    // The contact cursor is closed whether or not a phone query ran.
                    c.close();
                }
        }
    }

    /**
     * Renders contacts for the chooser dialog, inflating a new row on every getView call instead
     * of reusing convertView.
     */
    public class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.callnumber_item, null);
            try {
                ImageView type = (ImageView) v.findViewById(R.id.type);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView number = (TextView) v.findViewById(R.id.number);

                // The entry's digits-only number is swapped for a kept "+" original with the same
                // digits, so the row shows "+91 98765 43210" rather than "919876543210".
                String phNumber = contacts.get(position).name;
                for (String x : phoneNumbers) {
                    if (phNumber.equals(StringUtils.getDigits(x))) {
                        phNumber = x;
                    }
                }
                name.setText(contacts.get(position).path);
                // The contact name is also stored as the number view's hint, which the click
                // handler reads back as the name.
                number.setHint(contacts.get(position).path);
                number.setText(phNumber);
                v.setContentDescription(phNumber);
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The click reads name and number back from the tapped row's own views,
                        // not from position.
                        TextView number = (TextView) view.findViewById(R.id.number);
                        String username = number.getHint().toString();
                        String phNumber = number.getText().toString();
                        log("name="+username);
                        log("number="+phNumber);

                        applyNumber(username, phNumber);
                        alertDialog.dismiss();
                    }
                });
            } catch (Exception e) {
                // Any failure while binding a row is printed, and the partly filled row is still
                // returned.
                e.printStackTrace();
            }
            return v;
        }
    }

    /**
     * An inner-class instance, so it reads this activity's contacts and phoneNumbers directly.
     */
    public WhatsAppDirectActivity.ContactAdapter adapter = new WhatsAppDirectActivity.ContactAdapter();
    public ArrayList<MediaInfo> contacts = new ArrayList<MediaInfo>();
    /**
     * Created along with the activity on the main thread, so work posted to it runs on that
     * thread's looper.
     */
    public Handler handler = new Handler();
    public AlertDialog alertDialog;

    /**
     * Fills the field with the number minus spaces and enables Send without the 5-to-15 digit
     * test; onButtonClick applies that test before launching WhatsApp.
     */
    public void applyNumber(String name, String number) {
        log("name="+name);
        log("number="+number);
        number = number.replace(" ", "");
        phoneNumberField.setText(number);
        sendButton.setEnabled(true);
        sendButton.setText("Start Whatsapp Chat");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so what back does rests wholly on
        // ExitHelper.handleBackPress.
        ExitHelper.handleBackPress();
    }

    /**
     * Either moves a number carried in Send's own label into the field or, in the usual case,
     * validates the field and opens a WhatsApp chat.
     */
    public void onButtonClick(View view) {
        String btn = sendButton.getText().toString();

        // A label beginning "Paste :" carries a number after that prefix; it is moved into the
        // field and the label reset, with no launch.
        if (btn.startsWith("Paste :")) {
            btn = btn.replace("Paste :", "").trim();
            phoneNumberField.setText(btn);
            sendButton.setText("Start Whatsapp Chat");
        }
        else {
            String ph = phoneNumberField.getText().toString();
            // Every "+" is removed before the numeric test, so "+919876543210" is checked as 12
            // digits and passes, while "+91-9876543210" fails on the dash.
            ph = ph.replace("+", "");

            if (StringUtils.isNumeric(ph) && ph.length() >= 5 && ph.length() <= 15) {
                if (!ph.startsWith("+")) {
                    // A single "+" is put back in front for the send link's phone parameter.
                    ph = "+"+ph;
                    System.out.println("ph=" + ph);
                }
                String url ="https://api.whatsapp.com/send?phone="+ph;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets the chosen handler start in a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else {
                // A number failing the 5-to-15 digit test shows the error view, which the clear,
                // edit and key handlers hide again.
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets to an empty field with Send disabled and no error shown.
     */
    public void onClearClick(View view) {
        phoneNumberField.setText("");
        sendButton.setEnabled(false);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Recovers the number by stripping the label prefix, so the field gets the clip text with
     * spaces removed rather than its digits-only form; Send is enabled without validation and the
     * button hides.
     */
    public void onCopyButtonClick(View view) {
        String btn = copiedButton.getText().toString();
        log("btn="+btn);
        btn = btn.replace("Use Copied Number : ","").trim();
        phoneNumberField.setText(btn);
        sendButton.setEnabled(true);
        sendButton.setText("Start Whatsapp Chat");
        copiedButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so onOptionsItemSelected can pass it on; no items are added here.
        this.menu = menu;
        return true;
    }

    /**
     * Removes the last character, if any, then re-tests what remains: "123456" becomes "12345" and
     * enables Send, while "12345" becomes "1234" and disables it.
     */
    public void onDeleteClick(View view) {
        String ph = phoneNumberField.getText().toString();

        if (ph.length() >= 1) {
            ph = ph.substring(0, ph.length()-1);
            phoneNumberField.setText(ph);
        }

        ph = phoneNumberField.getText().toString();
        if (StringUtils.isNumeric(ph) && ph.length() >= 5 && ph.length() <= 15) {
            sendButton.setEnabled(true);
        }
        else {
            sendButton.setEnabled(false);
        }
    }

    /**
     * Switches between two input modes: field disabled with the on-screen keypad shown and the
     * soft keyboard hidden, or field enabled with the keypad gone and the soft keyboard requested.
     */
    public void onEditClick(View view) {
        errorView.setVisibility(View.GONE);
        // The field starts disabled, so the first call turns on soft-keyboard entry.
        if (phoneNumberField.isEnabled()) {
            phoneNumberField.setEnabled(false);
            keypadLayout.setVisibility(View.VISIBLE);
            // The passed view's background marks the mode: white for keypad, black for soft
            // keyboard.
            view.setBackgroundColor(Color.parseColor("#ffffff"));
            InputMethodManager imn = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imn.hideSoftInputFromWindow(phoneNumberField.getWindowToken(), 0);
        }
        else {
            phoneNumberField.setEnabled(true);
            keypadLayout.setVisibility(View.GONE);
            view.setBackgroundColor(Color.parseColor("#000000"));
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(phoneNumberField, InputMethodManager.SHOW_IMPLICIT);
        }

        //verify for sendkey visibility

        String ph = phoneNumberField.getText().toString();
        // Send's state is recomputed from the current text after either switch.
        if (StringUtils.isNumeric(ph) && ph.length() >= 5 && ph.length() <= 15) {
            sendButton.setEnabled(true);
        }
        else {
            sendButton.setEnabled(false);
        }
    }

    /**
     * Appends the tapped keypad button's label to the field.
     */
    public void onKeyClick(View view) {
        String ph = phoneNumberField.getText().toString();
        Button b = (Button)view;
        String phChar = b.getText().toString();
        String newPh = ph + phChar;
        phoneNumberField.setText(newPh);
        errorView.setVisibility(View.GONE);

        //verify for sendkey visibility
        if (StringUtils.isNumeric(newPh) && newPh.length() >= 5 && newPh.length() <= 15) {
            // This handler only ever enables Send; onDeleteClick and onEditClick are where it gets
            // disabled again.
            sendButton.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case(1) :
                return true;
            case android.R.id.home:
                onBackPressed();
        }

        // The result for every other item comes from super.onCreateOptionsMenu called with the
        // stored menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        System.out.println("onRestart");

        String ph1 = "";
        try {
            ph1 = phoneNumberField.getText().toString();
            // ph1 keeps the field's last ten characters, or "" when it has fewer, as the key
            // compared against the clipboard.
            if (ph1.length() >= 10) {
                ph1 = ph1.substring(ph1.length()-10, ph1.length());
            }
            else {
                ph1 = "";
            }
        }
        catch (Exception ex) {
            System.out.println("error1="+ex.getMessage());
        }

        try {
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            System.out.println("1");
            // Here a missing clip is checked for directly; an item without text still throws into
            // the catch below.
            if (clipboard.getPrimaryClip() != null) {
                System.out.println("2");

                String clipText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                if (clipText != null) {
                    System.out.println("3");
                    String phNumber = StringUtils.getDigits(clipText).trim();
                    System.out.println("phNumber=" + phNumber);
                    if (StringUtils.isNumeric(phNumber) && phNumber.length() >= 5 && phNumber.length() <= 15) {
                        System.out.println("4");
                        boolean err = false;

                        // skip the copied number if it is already in the field
                        if (phNumber.length() >= 10) {
                            // Only numbers of ten or more digits are compared, by their last ten:
                            // field "+919876543210" and clip "98765 43210" both give "9876543210",
                            // so the button stays hidden, while shorter numbers are always
                            // offered.
                            phNumber = phNumber.substring(phNumber.length()-10, phNumber.length());
                            err = phNumber.equals(ph1);
                        }
                        if (!err) {
                            copiedButton.setText("Use Copied Number : " + clipText.replace(" ", ""));
                            copiedButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            //clipboard is empty
            System.out.println("error2="+e.getMessage());
        }
    }

    @Override
    public void onResume() {
        System.out.println("onResume");
        super.onResume();
    }

    /**
     * Prints each message to standard output behind an "App=" prefix.
     */
    public void log(String text) {
        System.out.println("App="+text);
    }
}
