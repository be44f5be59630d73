/*
 * Reads the phone's own number and its country from the telephony service. getUniqueId takes the
 * SIM number and converts it to E.164, passing along the region that getPhoneNumber reads, so each
 * call to it also reads the region. Nothing is cached between calls.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

/**
 * The phone's own number and country, read from the SIM or the network.
 */
public class DeviceInfo extends ContextHolder {

    private DeviceInfo(@NonNull Context context) {
        super(context);
    }

    /** Keeps nothing of its own: every call reads the phone anew. */
    public static DeviceInfo getInstance(@NonNull Context context) {
        return new DeviceInfo(context);
    }

    /**
     * The own number in E.164, or null when the phone does not know it.
     */
    public String getUniqueId() {
        String number = SimUtils.getPhoneNumber(tag, getContext());
        // An empty or missing SIM number ends here with null, so only a non-empty number is
        // converted.
        return StringUtils.isEmpty(number) ? null : PhoneUtils.toE164(tag, number, getPhoneNumber());
    }

    /**
     * The country of the SIM (when ready) or else of the network, as a lowercase region code from
     * the operator's mcc; "" when unknown.
     */
    public String getPhoneNumber() {
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean sim = SimUtils.isSimReady(tag, getContext());
        String operator = sim ? manager.getSimOperator() : manager.getNetworkOperator();
        String region = "";
        // The first three characters of the operator string must all be digits. For an operator
        // "310260" the mcc 310 is looked up as an int; a shorter or non-numeric string skips the
        // lookup and falls through to the country-ISO fallback.
        if (operator != null && operator.length() >= 3 && operator.substring(0, 3).matches("[0-9]+")) {
            region = PhoneUtils.CountryCodes.getCountryIso(Integer.parseInt(operator.substring(0, 3)));
        }
        if (StringUtils.isEmpty(region)) {
            region = sim ? manager.getSimCountryIso() : manager.getNetworkCountryIso();
        }
        return region != null ? region.toLowerCase() : "";
    }
}
