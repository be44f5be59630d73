// Stand-in for the phone's contacts provider (authority com.android.contacts) for runs on Robolectric: answers
// ContactsContract.Contacts and CommonDataKinds.Phone queries from contacts given with add(). Not registered by
// app code: the start or a test calls Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactsProvider extends ContentProvider {
    private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER};
    private static final String[] PHONE_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER, Phone.TYPE};
    private static final List<String[]> contacts = new ArrayList<>(); // name, numbers...
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", 1);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", 2);
    }

    /** Adds a phone contact with its numbers as typed; returns its contact id. */
    public static synchronized long add(String name, String... numbers) {
        String[] row = new String[numbers.length + 1];
        row[0] = name;
        System.arraycopy(numbers, 0, row, 1, numbers.length);
        contacts.add(row);
        return contacts.size();
    }

    public static synchronized void clear() {
        contacts.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] columns;
        int match = matcher.match(uri);
        if (match == 1) {
            columns = CONTACT_COLUMNS;
            for (int i = 0; i < contacts.size(); i++) {
                rows.add(row(columns, i + 1L, "lk" + (i + 1), contacts.get(i)[0], contacts.get(i).length > 1 ? 1 : 0));
            }
        } else if (match == 2) {
            columns = PHONE_COLUMNS;
            for (int i = 0; i < contacts.size(); i++) {
                String[] c = contacts.get(i);
                for (int n = 1; n < c.length; n++) {
                    // like the real provider, the normalized number is E.164 for the phone's country, null if unparsable
                    rows.add(row(columns, (i + 1L) * 100 + n, i + 1L, c[0], c[n], e164(c[n]), Phone.TYPE_MOBILE));
                }
            }
        } else {
            return null;
        }
        if (selection != null) { // the form "column = ?"
            // Only the text before the first = is taken as the column, compared with args[0] as
            // text, so AND, LIKE or more arguments are not honoured as in the real provider's SQL.
            String column = selection.split("=")[0].trim();
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                if (String.valueOf(r.get(column)).equals(args[0])) kept.add(r);
            }
            rows = kept;
        }
        if (sortOrder != null) { // the form "column [ASC|DESC]"
            final String column = sortOrder.trim().split(" ")[0];
            final int sign = sortOrder.toUpperCase(Locale.ROOT).endsWith("DESC") ? -1 : 1;
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    // Values compare as text here, so _ID 10 sorts before 2; the real provider's
                    // SQL orders numbers numerically.
                    return sign * String.valueOf(a.get(column)).compareToIgnoreCase(String.valueOf(b.get(column)));
                }
            });
        }
        String[] shown = projection != null ? projection : columns;
        MatrixCursor cursor = new MatrixCursor(shown);
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[shown.length];
            // A column no row has comes back null here, where the real provider throws
            // IllegalArgumentException.
            for (int i = 0; i < shown.length; i++) values[i] = r.get(shown[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Map<String, Object> row(String[] columns, Object... values) {
        Map<String, Object> r = new HashMap<>();
        for (int i = 0; i < columns.length; i++) r.put(columns[i], values[i]);
        return r;
    }

    private String e164(String number) {
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getNetworkCountryIso();
        if (iso == null || iso.isEmpty()) iso = tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, iso.toUpperCase(Locale.ROOT)), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // null here; the real provider answers with the contacts MIME types.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The real provider accepts writes; here insert, delete and update all throw.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
