/*
 * Maps back-office API codes to names in both directions. A name ends the URL built from the
 * base-URL preference and is matched against a reply's ResponseType to recover its code.
 * LinkedHashMap keeps insertion order, so lookup by name checks entries in the order they were
 * added.
 */
package ralleren.ncs.classes;

import java.util.LinkedHashMap;
import java.util.Map;

import ralleren.ncs.AVL_Service;
import ralleren.regencycab.BuildConfig;

/**
 * The back office's API table: each API code with the name that is both the last part of its URL
 * and the "ResponseType" of its reply. The back office's own names are not known here, so the
 * codes whose purpose the code does not tell are named after their number.
 */
public class APIs {

    /** Preference that holds the back office's base URL; BuildConfig.SDHS_API_URL when unset. */
    public static final String API_URL_PREFERENCE = "SDHS_API_URL";

    private static final Map<Integer, String> apiNames = new LinkedHashMap<Integer, String>();

    static {
        // Each of these codes is named "Api" plus its number, so 300002 becomes "Api300002".
        for (int code : new int[]{3, 5, 13, 19, 21, 26, 27, 29, 32, 35, 300002, 300003, 300004, 300005})
            apiNames.put(code, "Api" + code);
        apiNames.put(34, "SquarePayment");
        apiNames.put(36, "ITCMapService");
    }

    public static String GetURIFor(int code) {
        return AVL_Service.pref.getString(API_URL_PREFERENCE, BuildConfig.SDHS_API_URL) + "/" + getApiName(code);
    }

    public static String getApiName(int code) {
        return apiNames.get(code);
    }

    /** The API code of a reply's ResponseType, -1 when the name is not in the table. */
    public static int GetApiCalled(String responseType) {
        // A linear scan; a null responseType matches nothing and gives -1.
        for (Map.Entry<Integer, String> entry : apiNames.entrySet()) {
            if (entry.getValue().equals(responseType))
                return entry.getKey();
        }
        return -1;
    }
}
