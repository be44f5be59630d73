/*
 * Builds and takes apart buddy ids: a user id gets a fixed prefix and its plus signs swapped, is
 * joined to a server as a jid, and can later be turned back into a phone number. The other helpers
 * lower-case ids and emails, strip or add domains through XmppStringUtils, and pass null through
 * unchanged.
 */
package unnamed;

import android.support.annotation.NonNull;

import org.jxmpp.util.XmppStringUtils;

import java.util.Locale;

public class BuddyIds {

    public static String toBuddyId(@NonNull String userId) {
        // The prefix is put in front and each "+" becomes "q", so "+15550100" gives
        // "h1mq15550100".
        return String.format(Locale.ENGLISH, "%s%s", "h1m", userId.replace("+", "q"));
    }

    public static String toBuddyJid(String userId, String server) {
        return String.format(Locale.ENGLISH, "%s@%s", toBuddyId(userId), server);
    }

    public static String withDomain(String from, String defaultDomain) {
        if (!from.contains("@")) {
            return String.format(Locale.ENGLISH, "%s@%s", from, defaultDomain);
        }
        return from;
    }

    public static String normalizeUserId(String jid) {
        return jid == null ? null : localPart(jid.toLowerCase(Locale.ENGLISH));
    }

    public static String normalizeEmail(String email) {
        return email == null ? null : email.contains("@") ?
                XmppStringUtils.parseBareJid(email.toLowerCase(Locale.ENGLISH)) : email;
    }

    public static String buddyIdToPhone(String tag, String from) {
        String phone = null;
        if (from != null) {
            if (from.contains("@")) {
                from = from.split("@")[0];
            }
            if (from.startsWith("h1m") ||
                    from.startsWith("hm0") ||
                    from.startsWith("hmz")) {
                // substring(4) drops the three-letter prefix and the one character after it, so
                // "h1mq15550100@host" gives "+15550100"; ids with any other prefix are returned as
                // they are.
                phone = String.format(Locale.ENGLISH, "+%s", from.substring(4));

            } else {
                phone = from;
            }
        } else {
            AppLog.warning(tag, "invalid buddy id");
        }
        return phone;
    }

    public static String normalizeKey(String userId) {
        return userId == null ? null : localPart(userId.toLowerCase(Locale.ENGLISH));
    }


    public static boolean isValidId(String id) {
        String strip = normalizeUserId(id);
        // A null id and an id whose local part is empty both count as invalid.
        return strip != null && strip.length() > 0;
    }

    /** A buddy id without a domain is already its own local part. */
    private static String localPart(String id) {
        return id.contains("@") ? XmppStringUtils.parseLocalpart(id) : id;
    }

    public static String qualify(String id, String domain) {
        return XmppStringUtils.completeJidFrom(id, domain);
    }
}
