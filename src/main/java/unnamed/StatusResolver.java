/*
 * Maps the numeric status codes that RosterManager.toStatusCode produces to display strings; any
 * code not listed, 0 included, falls back to offline.
 */
package unnamed;

import locat.im.R;

/**
 * Resolver to convert numeric status code into string resource
 */
public class StatusResolver {

    /**
     * Returns string id for given status code
     * @param statusCode status code
     * @return resource id
     */
    public static int getStatusResource(int statusCode) {
        int statusTxt = R.string.status_offline;

        switch (statusCode) {
            case 3:
                statusTxt = R.string.status_online;
                break;
            case -1:
                statusTxt = R.string.status_invalid;
                break;
            // 1 and 2 both show connecting; falling into the empty default changes nothing.
            case 1:
            case 2:
                statusTxt = R.string.status_connecting;
            default:
                break;
        }
        return statusTxt;
    }
}
