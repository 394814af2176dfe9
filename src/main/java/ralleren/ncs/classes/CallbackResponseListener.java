/*
 * HttpVolleyRequests reports each request's API code, JSON reply, status and caller id through
 * this one method.
 */
package ralleren.ncs.classes;

import org.json.JSONObject;

/**
 * Receives every reply or failure of the HttpVolleyRequests built with it.
 */
public interface CallbackResponseListener {

    void callbackResponseReceived(int apiNameCallCode, JSONObject response, int status, String callerId);
}
