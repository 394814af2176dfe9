/*
 * Holds settings in public static fields shared across the whole process. The enable flag starts
 * false and the codes start empty. HttpVolleyRequests reads bearerCode when it builds the
 * Authorization header for API code 34.
 */
package ralleren.ncs.classes;

import android.app.Application;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class SquareSdk {

    public static boolean isSquareEnabled = false;

    public static String squareAuthorizationCode = "";
    public static String locationCode = "";
    /**
     * Read each time postHttp builds its headers for code 34, so a new value applies to requests
     * whose headers are built after it is set.
     */
    public static String bearerCode = "";

    public static void initialize(Application application){

    }

    public void retrieveAuthorizationCode(){
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void startReaderSettings(){

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void performSquareAuthorization(){

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void performPaymentViaSquare(long amount, String authCode, String currencyCode){

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void deauthorizeSquareSDK(){
    }

    public SquareSdk() {
    }

}
