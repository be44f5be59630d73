/*
 * Opens the user's SMS app with a prefilled message to a phone number. The message is either a
 * location message built from sms_location_body or an invite built from sms_invite_body. Each
 * intent uses ACTION_SENDTO with an smsto: uri and the sms_body extra. Each also needs
 * FLAG_ACTIVITY_NEW_TASK because the context need not be an activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import locat.im.R;

public class SmsIntents {

    public static void sendLocationSms(String tag, Context context, String phoneNumber,
                                       Location location, String fromUserId) {
        Uri smsUri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);

        String mapUrl;
        StringBuilder coord = new StringBuilder();
        // Without a location, both the map link and the coordinates fall back to the unknown
        // string. With a location, the coordinates read latitude then longitude, as in
        // "48.85,2.35".
        if (location != null) {
            mapUrl = GeoUtils.buildMapsUrl(new LatLng(location.getLatitude(), location.getLongitude()));
            coord.append(location.getLatitude());
            coord.append(",");
            coord.append(location.getLongitude());
        } else {
            mapUrl = context.getString(R.string.unknown);
            coord.append(context.getString(R.string.unknown));
        }

        String contactName = fromUserId;
        if (!StringUtils.isNotEmpty(contactName)) {
            contactName = context.getString(R.string.unknown);

        }

        intent.putExtra("sms_body",
                String.format(context.getString(R.string.sms_location_body),
                        contactName, coord.toString(), mapUrl));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendInviteSms(String tag, Context context, String phoneNumber, String visibleUserId) {
        Uri smsUri = Uri.parse("smsto:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);

        String smsMessage =  StringUtils.isNotEmpty(visibleUserId) ?
                context.getString(R.string.sms_invite_body) + " " + visibleUserId
                : context.getString(R.string.sms_invite_body);
        intent.putExtra("sms_body", smsMessage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
