package unnamed;

import android.support.annotation.Nullable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone number helpers, plus a static table that maps an mcc value to a lowercase two-letter
 * country code.
 */
public class PhoneUtils {

    /**
     * Compiled on the first isPhoneNumber call and reused by every later call.
     */
    private static Pattern phonePattern;

    /**
     * A loose shape check, not a real number check. It accepts an optional leading '+' followed by
     * 5 to 25 characters, each a digit, dot, space, parenthesis or hyphen. Null or empty input
     * returns false. For example, "+1 (555) 010-2000" passes because 16 characters follow the '+'.
     * "12a45" fails on the letter, and "1234" fails because it is too short.
     */
    public static boolean isPhoneNumber(@Nullable String number) {
        if (StringUtils.isEmpty(number))
            return false;
        // Two threads making the first call together may each compile the pattern. Both results
        // are equal, so whichever assignment wins gives the same answer.
        if (phonePattern == null) {
            phonePattern = Pattern.compile("^\\+?[0-9. ()-]{5,25}$");
        }
        Matcher match = phonePattern.matcher(number);
        // matches() must consume the whole input, so one character outside the allowed set
        // anywhere rejects the number.
        return match.matches();
    }

    /**
     * Returns the input unchanged when it is null, empty, or starts with '+' or '0'. Any other
     * input is parsed for regionCode and reformatted as E.164. For example, "2025550100" with
     * region "us" becomes "+12025550100". When parsing is attempted, regionCode must be non-null
     * or toUpperCase throws. A parse failure is logged and the input comes back as given.
     */
    public static String toE164(String tag, String input, String regionCode) {
        String result = input;
        // Input that already starts with '+' is not parsed again, and input starting with '0' is
        // never reformatted here.
        if (StringUtils.isNotEmpty(input) && !input.startsWith("+") && !input.startsWith("0")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = null;
            try {
                // Upper-casing with Locale.ENGLISH keeps the region code the same whatever the
                // device locale is. Under a Turkish default, for example, 'i' would not become
                // 'I'.
                phoneNumber = phoneUtil.parse(input, regionCode.toUpperCase(Locale.ENGLISH));
            } catch (NumberParseException e) {
                AppLog.error(tag, "failed", e);
            }
            // parse either returns a number or throws, so phoneNumber is null here only after a caught
            // NumberParseException.
            if (phoneNumber != null)
                result = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            else
                AppLog.warning(tag, "empty pn");
        }
        return result;
    }

    /**
     * Lookup from mcc to country entry. The list is filled and then sorted once in the static
     * initializer, and every lookup depends on that sort.
     */
    public static final class CountryCodes {

        static final String TAG = "ft$a";

        /**
         * One table row. Ordering and equality for searching use only mcc. countryIso, mncDigits
         * and language play no part in it.
         */
        static class CountryEntry implements Comparable<CountryEntry> {
            int mcc;
            String countryIso;
            String language;
            int mncDigits;

            /**
             * Entries with the same mcc compare as equal, whatever their other fields hold.
             * findCountry relies on this when it searches with a probe that carries only an mcc.
             */
            @Override
            public int compareTo(CountryEntry object) {
                return compareMcc(object);
            }

            /**
             * Leaves language null. Most table rows use this form.
             */
            CountryEntry(int m, String ci, int mnc) {
                this(m, ci, mnc, null);
            }

            CountryEntry(int m, String ci, int mnc, String lang) {
                mcc = m;
                countryIso = ci;
                mncDigits = mnc;
                language = lang;
            }

            /**
             * Plain subtraction. Table values run from 202 to 750, so the difference always fits
             * in an int and its sign gives the order.
             */
            public int compareMcc(CountryEntry ce) {
                return mcc - ce.mcc;
            }
        }

        /**
         * The capacity only presizes the list. Collections.binarySearch in findCountry needs the
         * list in ascending mcc order, which the sort at the end of the static block provides.
         */
        static ArrayList<CountryEntry> countries = new ArrayList<CountryEntry>(240);
        /**
         * Searches with a throwaway probe entry, because comparison looks only at mcc. Returns
         * null when no row has this mcc. If two rows ever shared an mcc, binarySearch could return
         * either one.
         */
        private static CountryEntry findCountry(int mcc) {
            CountryEntry ce = new CountryEntry(mcc, null, 0);
            // A negative result encodes an insertion point rather than an index, so it must not be
            // passed to get().
            int i = Collections.binarySearch(countries, ce);
            // no exact match for this mcc
            if (i < 0) {
                return null;
            }
            return countries.get(i);
        }

        /**
         * Never returns null: an unknown mcc gives "", and a known one gives the stored lowercase
         * code. For example, 262 gives "de" and 999 gives "". Several mcc values can give the same
         * code.
         */
        public static String getCountryIso(int mcc) {
            CountryEntry ce = findCountry(mcc);
            if (ce == null) {
                return "";
            }
            return ce.countryIso;
        }

        static {
            // arguments: mcc, country code, mnc length, optional language
            countries.add(new CountryEntry(202, "gr", 2));
            countries.add(new CountryEntry(204, "nl", 2, "nl"));    // Netherlands (Kingdom of the)
            countries.add(new CountryEntry(206, "be", 2));          // Belgium
            countries.add(new CountryEntry(208, "fr", 2, "fr"));    // France
            countries.add(new CountryEntry(212, "mc", 2));          // Monaco (Principality of)
            countries.add(new CountryEntry(213, "ad", 2));          // Andorra (Principality of)
            countries.add(new CountryEntry(214, "es", 2, "es"));    // Spain
            countries.add(new CountryEntry(216, "hu", 2));          // Hungary (Republic of)
            countries.add(new CountryEntry(218, "ba", 2));          // Bosnia and Herzegovina
            countries.add(new CountryEntry(219, "hr", 2));          // Croatia (Republic of)
            countries.add(new CountryEntry(220, "rs", 2));          // Serbia and Montenegro
            countries.add(new CountryEntry(222, "it", 2, "it"));    // Italy
            countries.add(new CountryEntry(225, "va", 2, "it"));    // Vatican City State
            countries.add(new CountryEntry(226, "ro", 2));          // Romania
            countries.add(new CountryEntry(228, "ch", 2, "de"));    // Switzerland (Confederation of)
            countries.add(new CountryEntry(230, "cz", 2, "cs"));    // Czech Republic
            countries.add(new CountryEntry(231, "sk", 2));          // Slovak Republic
            countries.add(new CountryEntry(232, "at", 2, "de"));    // Austria
            countries.add(new CountryEntry(234, "gb", 2, "en"));    // United Kingdom of Great Britain and Northern Ireland
            // 234 and 235 both map to "gb". A country code therefore does not identify a single
            // mcc, and a reverse lookup by country is not one-to-one.
            countries.add(new CountryEntry(235, "gb", 2, "en"));    // United Kingdom of Great Britain and Northern Ireland
            countries.add(new CountryEntry(238, "dk", 2));          // Denmark
            countries.add(new CountryEntry(240, "se", 2));          // Sweden
            countries.add(new CountryEntry(242, "no", 2));          // Norway
            countries.add(new CountryEntry(244, "fi", 2));          // Finland
            countries.add(new CountryEntry(246, "lt", 2));          // Lithuania (Republic of)
            countries.add(new CountryEntry(247, "lv", 2));          // Latvia (Republic of)
            countries.add(new CountryEntry(248, "ee", 2));          // Estonia (Republic of)
            countries.add(new CountryEntry(250, "ru", 2));          // Russian Federation
            countries.add(new CountryEntry(255, "ua", 2));          // Ukraine
            countries.add(new CountryEntry(257, "by", 2));          // Belarus (Republic of)
            countries.add(new CountryEntry(259, "md", 2));          // Moldova (Republic of)
            countries.add(new CountryEntry(260, "pl", 2));          // Poland (Republic of)
            countries.add(new CountryEntry(262, "de", 2, "de"));    // Germany (Federal Republic of)
            countries.add(new CountryEntry(266, "gi", 2));          // Gibraltar
            countries.add(new CountryEntry(268, "pt", 2));          // Portugal
            countries.add(new CountryEntry(270, "lu", 2));          // Luxembourg
            countries.add(new CountryEntry(272, "ie", 2, "en"));    // Ireland
            countries.add(new CountryEntry(274, "is", 2));          // Iceland
            countries.add(new CountryEntry(276, "al", 2));          // Albania (Republic of)
            countries.add(new CountryEntry(278, "mt", 2));          // Malta
            countries.add(new CountryEntry(280, "cy", 2));          // Cyprus (Republic of)
            countries.add(new CountryEntry(282, "ge", 2));          // Georgia
            countries.add(new CountryEntry(283, "am", 2));          // Armenia (Republic of)
            countries.add(new CountryEntry(284, "bg", 2));          // Bulgaria (Republic of)
            countries.add(new CountryEntry(286, "tr", 2));          // Turkey
            countries.add(new CountryEntry(288, "fo", 2));          // Faroe Islands
            countries.add(new CountryEntry(289, "ge", 2));          // Abkhazia (Georgia)
            countries.add(new CountryEntry(290, "gl", 2));          // Greenland (Denmark)
            countries.add(new CountryEntry(292, "sm", 2));          // San Marino (Republic of)
            countries.add(new CountryEntry(293, "si", 2));          // Slovenia (Republic of)
            countries.add(new CountryEntry(294, "mk", 2));          // The Former Yugoslav Republic of Macedonia
            countries.add(new CountryEntry(295, "li", 2));          // Liechtenstein (Principality of)
            countries.add(new CountryEntry(297, "me", 2));            // Montenegro (Republic of)
            // This row stores an empty-string language. Rows built with the three-argument
            // constructor store null, and any code reading language sees the two differently.
            countries.add(new CountryEntry(302, "ca", 3, ""));      // Canada
            countries.add(new CountryEntry(308, "pm", 2));          // Saint Pierre and Miquelon (Collectivit_ territoriale de la R_publique fran_aise)
            // 310 through 316 all map to "us", so getCountryIso returns "us" for each of them.
            countries.add(new CountryEntry(310, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(311, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(312, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(313, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(314, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(315, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(316, "us", 3, "en"));    // United States of America
            countries.add(new CountryEntry(330, "pr", 2));          // Puerto Rico
            countries.add(new CountryEntry(332, "vi", 2));          // United States Virgin Islands
            countries.add(new CountryEntry(334, "mx", 3));          // Mexico (United Mexican States)
            countries.add(new CountryEntry(338, "jm", 3));          // Jamaica
            countries.add(new CountryEntry(340, "gp", 2));          // Guadeloupe (French D_partment of)
            countries.add(new CountryEntry(342, "bb", 3));          // Barbados
            countries.add(new CountryEntry(344, "ag", 3));          // Antigua and Barbuda
            countries.add(new CountryEntry(346, "ky", 3));          // Cayman Islands
            countries.add(new CountryEntry(348, "vg", 3));          // British Virgin Islands
            countries.add(new CountryEntry(350, "bm", 2));          // Bermuda
            countries.add(new CountryEntry(352, "gd", 2));          // Grenada
            countries.add(new CountryEntry(354, "ms", 2));          // Montserrat
            countries.add(new CountryEntry(356, "kn", 2));          // Saint Kitts and Nevis
            countries.add(new CountryEntry(358, "lc", 2));          // Saint Lucia
            countries.add(new CountryEntry(360, "vc", 2));          // Saint Vincent and the Grenadines
            countries.add(new CountryEntry(362, "an", 2));          // Netherlands Antilles
            countries.add(new CountryEntry(363, "aw", 2));          // Aruba
            countries.add(new CountryEntry(364, "bs", 2));          // Bahamas (Commonwealth of the)
            countries.add(new CountryEntry(365, "ai", 3));          // Anguilla
            countries.add(new CountryEntry(366, "dm", 2));          // Dominica (Commonwealth of)
            countries.add(new CountryEntry(368, "cu", 2));          // Cuba
            countries.add(new CountryEntry(370, "do", 2));          // Dominican Republic
            countries.add(new CountryEntry(372, "ht", 2));          // Haiti (Republic of)
            countries.add(new CountryEntry(374, "tt", 2));          // Trinidad and Tobago
            countries.add(new CountryEntry(376, "tc", 2));          // Turks and Caicos Islands
            countries.add(new CountryEntry(400, "az", 2));          // Azerbaijani Republic
            countries.add(new CountryEntry(401, "kz", 2));          // Kazakhstan (Republic of)
            countries.add(new CountryEntry(402, "bt", 2));          // Bhutan (Kingdom of)
            countries.add(new CountryEntry(404, "in", 2));          // India (Republic of)
            countries.add(new CountryEntry(405, "in", 2));          // India (Republic of)
            countries.add(new CountryEntry(410, "pk", 2));          // Pakistan (Islamic Republic of)
            countries.add(new CountryEntry(412, "af", 2));          // Afghanistan
            countries.add(new CountryEntry(413, "lk", 2));          // Sri Lanka (Democratic Socialist Republic of)
            countries.add(new CountryEntry(414, "mm", 2));          // Myanmar (Union of)
            countries.add(new CountryEntry(415, "lb", 2));          // Lebanon
            countries.add(new CountryEntry(416, "jo", 2));          // Jordan (Hashemite Kingdom of)
            countries.add(new CountryEntry(417, "sy", 2));          // Syrian Arab Republic
            countries.add(new CountryEntry(418, "iq", 2));          // Iraq (Republic of)
            countries.add(new CountryEntry(419, "kw", 2));          // Kuwait (State of)
            countries.add(new CountryEntry(420, "sa", 2));          // Saudi Arabia (Kingdom of)
            countries.add(new CountryEntry(421, "ye", 2));          // Yemen (Republic of)
            countries.add(new CountryEntry(422, "om", 2));          // Oman (Sultanate of)
            countries.add(new CountryEntry(423, "ps", 2));          // Palestine
            countries.add(new CountryEntry(424, "ae", 2));          // United Arab Emirates
            countries.add(new CountryEntry(425, "il", 2));          // Israel (State of)
            countries.add(new CountryEntry(426, "bh", 2));          // Bahrain (Kingdom of)
            countries.add(new CountryEntry(427, "qa", 2));          // Qatar (State of)
            countries.add(new CountryEntry(428, "mn", 2));          // Mongolia
            countries.add(new CountryEntry(429, "np", 2));          // Nepal
            countries.add(new CountryEntry(430, "ae", 2));          // United Arab Emirates
            countries.add(new CountryEntry(431, "ae", 2));          // United Arab Emirates
            countries.add(new CountryEntry(432, "ir", 2));          // Iran (Islamic Republic of)
            countries.add(new CountryEntry(434, "uz", 2));          // Uzbekistan (Republic of)
            countries.add(new CountryEntry(436, "tj", 2));          // Tajikistan (Republic of)
            countries.add(new CountryEntry(437, "kg", 2));          // Kyrgyz Republic
            countries.add(new CountryEntry(438, "tm", 2));          // Turkmenistan
            countries.add(new CountryEntry(440, "jp", 2, "ja"));    // Japan
            countries.add(new CountryEntry(441, "jp", 2, "ja"));    // Japan
            countries.add(new CountryEntry(450, "kr", 2, "ko"));    // Korea (Republic of)  / South Korea
            countries.add(new CountryEntry(452, "vn", 2));          // Viet Nam (Socialist Republic of)
            countries.add(new CountryEntry(454, "hk", 2));          // "Hongkong, China"
            countries.add(new CountryEntry(455, "mo", 2));          // "Macao, China"
            countries.add(new CountryEntry(456, "kh", 2));          // Cambodia (Kingdom of)
            countries.add(new CountryEntry(457, "la", 2));          // Lao People's Democratic Republic
            countries.add(new CountryEntry(460, "cn", 2, "zh"));    // China (People's Republic of)
            countries.add(new CountryEntry(461, "cn", 2, "zh"));    // China (People's Republic of)
            countries.add(new CountryEntry(466, "tw", 2));          // "Taiwan, China"
            countries.add(new CountryEntry(467, "kp", 2));          // Korea (Democratic People's Republic of)
            countries.add(new CountryEntry(470, "bd", 2));          // Bangladesh (People's Republic of)
            countries.add(new CountryEntry(472, "mv", 2));          // Maldives (Republic of)
            countries.add(new CountryEntry(502, "my", 2));          // Malaysia
            countries.add(new CountryEntry(505, "au", 2, "en"));    // Australia
            countries.add(new CountryEntry(510, "id", 2));          // Indonesia (Republic of)
            countries.add(new CountryEntry(514, "tl", 2));          // East Timor (Democratic Republic of)
            countries.add(new CountryEntry(515, "ph", 2));          // Philippines (Republic of the)
            countries.add(new CountryEntry(520, "th", 2));          // Thailand
            countries.add(new CountryEntry(525, "sg", 2, "en"));    // Singapore (Republic of)
            countries.add(new CountryEntry(528, "bn", 2));          // Brunei Darussalam
            countries.add(new CountryEntry(530, "nz", 2, "en"));    // New Zealand
            countries.add(new CountryEntry(534, "mp", 2));          // Northern Mariana Islands (Commonwealth of the)
            countries.add(new CountryEntry(535, "gu", 2));          // Guam
            countries.add(new CountryEntry(536, "nr", 2));          // Nauru (Republic of)
            countries.add(new CountryEntry(537, "pg", 2));          // Papua New Guinea
            countries.add(new CountryEntry(539, "to", 2));          // Tonga (Kingdom of)
            countries.add(new CountryEntry(540, "sb", 2));          // Solomon Islands
            countries.add(new CountryEntry(541, "vu", 2));          // Vanuatu (Republic of)
            countries.add(new CountryEntry(542, "fj", 2));          // Fiji (Republic of)
            countries.add(new CountryEntry(543, "wf", 2));          // Wallis and Futuna (Territoire fran_ais d'outre-mer)
            countries.add(new CountryEntry(544, "as", 2));          // American Samoa
            countries.add(new CountryEntry(545, "ki", 2));          // Kiribati (Republic of)
            countries.add(new CountryEntry(546, "nc", 2));          // New Caledonia (Territoire fran_ais d'outre-mer)
            countries.add(new CountryEntry(547, "pf", 2));          // French Polynesia (Territoire fran_ais d'outre-mer)
            countries.add(new CountryEntry(548, "ck", 2));          // Cook Islands
            countries.add(new CountryEntry(549, "ws", 2));          // Samoa (Independent State of)
            countries.add(new CountryEntry(550, "fm", 2));          // Micronesia (Federated States of)
            countries.add(new CountryEntry(551, "mh", 2));          // Marshall Islands (Republic of the)
            countries.add(new CountryEntry(552, "pw", 2));          // Palau (Republic of)
            countries.add(new CountryEntry(602, "eg", 2));          // Arab Republic of Egypt
            countries.add(new CountryEntry(603, "dz", 2));          // Algeria (People's Democratic Republic of)
            countries.add(new CountryEntry(604, "ma", 2));          // Morocco (Kingdom of)
            countries.add(new CountryEntry(605, "tn", 2));          // Tunisia
            countries.add(new CountryEntry(606, "ly", 2));          // Libya (Socialist People's Libyan Arab Jamahiriya)
            countries.add(new CountryEntry(607, "gm", 2));          // Gambia (Republic of the)
            countries.add(new CountryEntry(608, "sn", 2));          // Senegal (Republic of)
            countries.add(new CountryEntry(609, "mr", 2));          // Mauritania (Islamic Republic of)
            countries.add(new CountryEntry(610, "ml", 2));          // Mali (Republic of)
            countries.add(new CountryEntry(611, "gn", 2));          // Guinea (Republic of)
            countries.add(new CountryEntry(612, "ci", 2));          // Cote d'Ivoire (Republic of)
            countries.add(new CountryEntry(613, "bf", 2));          // Burkina Faso
            countries.add(new CountryEntry(614, "ne", 2));          // Niger (Republic of the)
            countries.add(new CountryEntry(615, "tg", 2));          // Togolese Republic
            countries.add(new CountryEntry(616, "bj", 2));          // Benin (Republic of)
            countries.add(new CountryEntry(617, "mu", 2));          // Mauritius (Republic of)
            countries.add(new CountryEntry(618, "lr", 2));          // Liberia (Republic of)
            countries.add(new CountryEntry(619, "sl", 2));          // Sierra Leone
            countries.add(new CountryEntry(620, "gh", 2));          // Ghana
            countries.add(new CountryEntry(621, "ng", 2));          // Nigeria (Federal Republic of)
            countries.add(new CountryEntry(622, "td", 2));          // Chad (Republic of)
            countries.add(new CountryEntry(623, "cf", 2));          // Central African Republic
            countries.add(new CountryEntry(624, "cm", 2));          // Cameroon (Republic of)
            countries.add(new CountryEntry(625, "cv", 2));          // Cape Verde (Republic of)
            countries.add(new CountryEntry(626, "st", 2));          // Sao Tome and Principe (Democratic Republic of)
            countries.add(new CountryEntry(627, "gq", 2));          // Equatorial Guinea (Republic of)
            countries.add(new CountryEntry(628, "ga", 2));          // Gabonese Republic
            countries.add(new CountryEntry(629, "cg", 2));          // Congo (Republic of the)
            countries.add(new CountryEntry(630, "cd", 2));          // Democratic Republic of the Congo
            countries.add(new CountryEntry(631, "ao", 2));          // Angola (Republic of)
            countries.add(new CountryEntry(632, "gw", 2));          // Guinea-Bissau (Republic of)
            countries.add(new CountryEntry(633, "sc", 2));          // Seychelles (Republic of)
            countries.add(new CountryEntry(634, "sd", 2));          // Sudan (Republic of the)
            countries.add(new CountryEntry(635, "rw", 2));          // Rwanda (Republic of)
            countries.add(new CountryEntry(636, "et", 2));          // Ethiopia (Federal Democratic Republic of)
            countries.add(new CountryEntry(637, "so", 2));          // Somali Democratic Republic
            countries.add(new CountryEntry(638, "dj", 2));          // Djibouti (Republic of)
            countries.add(new CountryEntry(639, "ke", 2));          // Kenya (Republic of)
            countries.add(new CountryEntry(640, "tz", 2));          // Tanzania (United Republic of)
            countries.add(new CountryEntry(641, "ug", 2));          // Uganda (Republic of)
            countries.add(new CountryEntry(642, "bi", 2));          // Burundi (Republic of)
            countries.add(new CountryEntry(643, "mz", 2));          // Mozambique (Republic of)
            countries.add(new CountryEntry(645, "zm", 2));          // Zambia (Republic of)
            countries.add(new CountryEntry(646, "mg", 2));          // Madagascar (Republic of)
            countries.add(new CountryEntry(647, "re", 2));          // Reunion (French D_partment of)
            countries.add(new CountryEntry(648, "zw", 2));          // Zimbabwe (Republic of)
            countries.add(new CountryEntry(649, "na", 2));          // Namibia (Republic of)
            countries.add(new CountryEntry(650, "mw", 2));          // Malawi
            countries.add(new CountryEntry(651, "ls", 2));          // Lesotho (Kingdom of)
            countries.add(new CountryEntry(652, "bw", 2));          // Botswana (Republic of)
            countries.add(new CountryEntry(653, "sz", 2));          // Swaziland (Kingdom of)
            countries.add(new CountryEntry(654, "km", 2));          // Comoros (Union of the)
            countries.add(new CountryEntry(655, "za", 2, "en"));    // South Africa (Republic of)
            countries.add(new CountryEntry(657, "er", 2));          // Eritrea
            countries.add(new CountryEntry(702, "bz", 2));          // Belize
            countries.add(new CountryEntry(704, "gt", 2));          // Guatemala (Republic of)
            countries.add(new CountryEntry(706, "sv", 2));          // El Salvador (Republic of)
            countries.add(new CountryEntry(708, "hn", 3));          // Honduras (Republic of)
            countries.add(new CountryEntry(710, "ni", 2));          // Nicaragua
            countries.add(new CountryEntry(712, "cr", 2));          // Costa Rica
            countries.add(new CountryEntry(714, "pa", 2));          // Panama (Republic of)
            countries.add(new CountryEntry(716, "pe", 2));          // Peru
            countries.add(new CountryEntry(722, "ar", 3));          // Argentine Republic
            countries.add(new CountryEntry(724, "br", 2));          // Brazil (Federative Republic of)
            countries.add(new CountryEntry(730, "cl", 2));          // Chile
            countries.add(new CountryEntry(732, "co", 3));          // Colombia (Republic of)
            countries.add(new CountryEntry(734, "ve", 2));          // Venezuela (Bolivarian Republic of)
            countries.add(new CountryEntry(736, "bo", 2));          // Bolivia (Republic of)
            countries.add(new CountryEntry(738, "gy", 2));          // Guyana
            countries.add(new CountryEntry(740, "ec", 2));          // Ecuador
            countries.add(new CountryEntry(742, "gf", 2));          // French Guiana (French D_partment of)
            countries.add(new CountryEntry(744, "py", 2));          // Paraguay (Republic of)
            countries.add(new CountryEntry(746, "sr", 2));          // Suriname (Republic of)
            countries.add(new CountryEntry(748, "uy", 2));          // Uruguay (Eastern Republic of)
            countries.add(new CountryEntry(750, "fk", 2));          // Falkland Islands (Malvinas)
            // Must stay the last step. binarySearch gives undefined results on an unsorted list,
            // and the sort also keeps lookups correct if a row is added out of order above.
            Collections.sort(countries);
        }
    }
}
