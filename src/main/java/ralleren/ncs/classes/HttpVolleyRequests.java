/*
 * Sends HTTP requests through one Volley queue shared by every instance, and turns each JSON
 * result or failure into a call on this instance's CallbackResponseListener. GET and JSON POST
 * requests take an integer API code. That code picks the URL through APIs, tags the request and is
 * handed back with the result. successResponse and errorResponse reduce every reply to a
 * JSONObject plus a status of 0, 1 or 2, write it to TaxiPlexer's log file and then pass it to the
 * listener. Image loads and XML posts are tagged with the context instead, and report only to the
 * view or to logcat.
 */
package ralleren.ncs.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ralleren.hcc.R;
import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolleyRequests {

    /**
     * Static, so all instances share one queue; it is built from the context of the first instance
     * that succeeds in creating it.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Receives every JSON success and error produced by this instance's requests, together with
     * the API code, the status and the caller id.
     */
    private final CallbackResponseListener currentCallBackListener;
    /**
     * Used only as the tag for image and XML requests, so cancelRequestsOfTag, which takes an API
     * code, does not select them.
     */
    Context context;

    /**
     * Constructing at least one instance is a precondition for every other method, since they all
     * dereference the shared queue without a null check.
     */
    public HttpVolleyRequests(Context context, CallbackResponseListener currentCallBackListener) {
        this.currentCallBackListener = currentCallBackListener;
        this.context = context;
        try {
            // A failure while creating the queue is only printed, which leaves the queue null for
            // the next constructor call to retry.
            if (mRequestQueue == null)
                mRequestQueue = Volley.newRequestQueue(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears Volley's response cache for the whole shared queue, so requests from every instance
     * are affected.
     */
    public void clearCache()
    {
        mRequestQueue.getCache().clear();
    }

    /**
     * The int is boxed and passed to Volley's cancelAll(Object), aimed at requests that
     * getHttpResponse, postHttp and postHttpForJsonArray tagged with the same API code.
     */
    public void cancelRequestsOfTag(int apiCode) {
        mRequestQueue.cancelAll(apiCode);
    }

    /**
     * Fetches a bitmap into the given view; a failed load shows the alert drawable instead, and no
     * listener is called.
     */
    public void loadImage(String url, final ImageView image)
    {
        //ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener)
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                image.setImageBitmap(response);
            }
        }, 0, 0, null, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        image.setImageResource(R.drawable.alert);
                    }
                });

        // With a backoff multiplier of 1.0 each retry doubles the timeout: the attempts wait 20,
        // 40, 80, 160, 320 and 640 s.
        imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000,5,1.0f));
        imageRequest.setTag(context);
        mRequestQueue.add(imageRequest);
    }

    public void getHttpResponse(final int apiNameCallCode, final String parameters) {
        // parameters is appended as given, so the caller must supply any separator and URL
        // encoding.
        String url = APIs.GetURIFor(apiNameCallCode)+parameters;

        // The null body makes this a plain GET; a success reaches successResponse and a failure
        // reaches errorResponse, both with an empty caller id.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,(JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        successResponse(response, apiNameCallCode, "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorResponse(error, apiNameCallCode, "");
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String,String>();
                // Only API code 36 carries credentials: Basic auth built from the static user name
                // and password on AVL_Service, Base64-encoded without line breaks.
                if (36 == apiNameCallCode)
                {
                    String encoding = Base64.encodeToString((AVL_Service.ITCMapServiceUserName+":"+AVL_Service.ITCMapServicePassword).getBytes(), Base64.NO_WRAP);
                    headers.put("Authorization", "Basic "+encoding);
                }
                return headers;
            }
        };
        // No backoff here: each of the 16 attempts waits 20 s, so an unanswered GET is reported
        // within minutes.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,15,0f));
        // The API code becomes the tag, so requests of one kind can be cancelled together.
        jsonRequest.setTag(apiNameCallCode);
        mRequestQueue.add(jsonRequest);
    }

    /**
     * Posts a raw XML string and only writes the response or error message to logcat; nothing
     * reaches the callback listener.
     */
    public void xmlStringRequest(String url, final String payloadString)
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Volley", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Volley", "Error: " + error.getMessage());
                    }
                }
        ) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // A null payload sends no body at all, and so does a charset that getBody cannot
                // use.
                if (payloadString != null) {
                    try {
                        return payloadString.getBytes(getParamsEncoding());
                    } catch (UnsupportedEncodingException uee) {
                        return null;
                    }
                }
                return null;
            }

            @Override
            public String getBodyContentType() {
                // Declares UTF-8, which matches the bytes getBody produces as long as Volley's
                // params encoding is left at its UTF-8 default.
                return "text/xml; charset=utf-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,5,1.0f));
        stringRequest.setTag(context);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Posts params as a JSON object and expects a JSON array back; retryCount and shouldCache are
     * passed straight to Volley.
     */
    public void postHttpForJsonArray(String url, final int apiNameCallCode, final Map<String, String> params, boolean shouldCache, int retryCount,final String callerId) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new JSONObject(params), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                JSONObject jsonObject;
                try {
                    // The array is wrapped under "Array" because successResponse takes a
                    // JSONObject. The wrapper has no "ResponseType", so successResponse adds error
                    // "Unknown Reason" and reports status 2, and listeners read the array from
                    // "Array".
                    jsonObject = new JSONObject().put("Array", response);
                    successResponse(jsonObject, apiNameCallCode, callerId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorResponse(error, apiNameCallCode, callerId);
            }


        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to register url
                Map<String, String> postParams = new HashMap<String, String>();
                try {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        postParams.put(URLEncoder.encode(entry.getKey(), "UTF-8"),
                                URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    postParams = params;
                }
                return postParams;
            }
        };

        jsonArrayRequest.setShouldCache(shouldCache);
        // Same doubling timeout as the image request, but the caller picks the retry count; for
        // example, 2 gives attempts of 20, 40 and 80 s.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(20000,retryCount,1.0f));
        jsonArrayRequest.setTag(apiNameCallCode);
        mRequestQueue.add(jsonArrayRequest);

    }

    /**
     * Changes the caller's map: it sets MsgTag to AVL_Service's date-time and DeviceNum to the
     * device id, overwriting any values already under those keys, before the map is sent.
     */
    public void postHttp(final int apiNameCallCode, final Map<String, String> params, boolean shouldCache, int retryCount, final String callerId) {
        try {
            String url = APIs.GetURIFor(apiNameCallCode);
            params.put("MsgTag", AVL_Service.getDateTime());
            params.put("DeviceNum", AVL_Service.deviceID);
            // The request is queued before the logging below, so a failure while building the log
            // text does not stop the send; any exception is printed and swallowed.
            postHttp(url, apiNameCallCode, params, shouldCache, retryCount, callerId);
            // Re-parses the map's toString text into a JSONObject only to pretty-print it, three
            // spaces per indent level, for logcat and the log file.
            JSONObject jsonObject = new JSONObject(params.toString());
            Log.d("Volley Request", url+"\n"+jsonObject.toString(3));
            TaxiPlexer.WriteinLogFile("Volley","\n\n"+url+"\n"+jsonObject.toString(3));
        }
        catch (Exception e){
            e.printStackTrace();}
    }

    public void postHttp(String url, final int apiNameCallCode, final Map<String, String> params, boolean shouldCache, int retryCount,final String callerId) {

        // The body is fixed from params at this point; later changes to the map do not alter what
        // is sent.
        final JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        successResponse(response, apiNameCallCode, callerId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorResponse(error, apiNameCallCode, callerId);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting params to register url
                Map<String, String> postParams = new HashMap<String, String>();
                try {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        postParams.put(URLEncoder.encode(entry.getKey(), "UTF-8"),
                                URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    postParams = params;
                }
                return postParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                // API code 34 sends a Bearer header read from SquareSdk.bearerCode when the
                // headers are built.
                if (apiNameCallCode == 34) {
                    String authorizationToken = "Bearer "+ SquareSdk.bearerCode;
                    headers.put("Authorization", authorizationToken);
                }
                return headers;
            }

        };
        jsonRequest.setShouldCache(shouldCache);
        // retryCount is the number of retries after the first attempt, and the timeout doubles
        // each time.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,retryCount,1.0f));
        jsonRequest.setTag(apiNameCallCode);
        mRequestQueue.add(jsonRequest);
    }

    /**
     * Maps a Volley failure to a JSONObject with "responseMessage" and always reports it with
     * status 0 under the original API code.
     */
    private void errorResponse(VolleyError error, final int apiNameCallCode, final String callerId) {
        try {
            JSONObject responseObject;

            Log.d("Volley Error", APIs.getApiName(apiNameCallCode) + "Response");
            // A failure that came with an HTTP response and a body is classified by status code;
            // one without a body, such as a timeout, is classified by its error class.
            if (error.networkResponse != null && error.networkResponse.data!=null) {

                String errorMessage = new String(error.networkResponse.data);

                switch (error.networkResponse.statusCode) {
                    case 400:
                        // A 400 body that is not JSON counts as one without a "responseMessage".
                        try {
                            responseObject = new JSONObject(errorMessage);
                        } catch (JSONException e) {
                            responseObject = new JSONObject();
                        }
                        // A JSON 400 body that already has "responseMessage" reaches the listener
                        // unchanged, with all of its other fields.
                        if(!responseObject.has("responseMessage"))
                        {
                            responseObject.put("responseMessage", "Unknown Reason");
                        }
                        break;
                    case 401:
                    case 403:
                    case 405:
                    case 406:
                    case 407:
                        responseObject = new JSONObject();
                        responseObject.put("responseMessage", "Your request was not authorized by back Office");
                        break;
                    case 404:
                    case 501:
                        responseObject = new JSONObject();
                        responseObject.put("responseMessage", "This method is not yet implemented in back Office.");
                        break;
                    case 500:
                    case 502: //Bad Gateway
                    case 503: //Service Unavailable
                    case 504:
                    case 505: {
                        responseObject = new JSONObject();
                        // Server errors in the 5xx range look for the server's "Message" field.
                        // For example, a 503 with body {"Message":"busy"} yields responseMessage
                        // "busy"; a body without that field gets the fixed text below.
                        String serverResponseMessage  = trimMessage(errorMessage,"Message");
                        if(serverResponseMessage != null)
                            responseObject.put("responseMessage", serverResponseMessage);
                        else
                            responseObject.put("responseMessage", "This method is not yet implemented in back Office.");
                        break;
                    }
                    default: {
                        responseObject = new JSONObject();
                        // Any other status with a body, e.g. 409, reads "MessageDetail" rather
                        // than "Message".
                        String serverResponseMessage  = trimMessage(errorMessage,"MessageDetail");
                        if(serverResponseMessage != null)
                            responseObject.put("responseMessage", serverResponseMessage);
                        else
                            responseObject.put("responseMessage", "This method is not yet implemented in back Office.");
                        break;
                    }
                }
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, responseObject, 0,callerId);
            } else {
                responseObject = new JSONObject();

                // The exact class is compared, so a subclass of TimeoutError or NoConnectionError
                // falls through to the generic branch.
                if (error.getClass().equals(TimeoutError.class)) {
                    // Show timeout error message
                    responseObject.put("responseMessage", "Connection Timeout!!!");
                }


                else if (error.getClass().equals(NoConnectionError.class)) {

                    responseObject.put("responseMessage", "Connection Could not be Established!!!");
                }



                else                {
                    // An error without a message is reported as "Unknown Reason".
                    responseObject.put("responseMessage", error.getMessage() != null ? error.getMessage() : "Unknown Reason");
                }

                currentCallBackListener.callbackResponseReceived(apiNameCallCode, responseObject, 0,callerId);

            }
            // Logged after the listener has run, so anything the listener adds to the object also
            // shows in the log.
            TaxiPlexer.WriteinLogFile("Volley", APIs.getApiName(apiNameCallCode) + "Response:\n" + responseObject.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 means the server's "ResponseType" mapped to one of the listed codes. The listener
     * then gets that mapped code, not the request's code. For example, a request sent as 5 whose
     * reply maps to 3 is delivered as 3 with status 1.
     */
    private void successResponse(JSONObject response, final int apiNameCallCode, final String callerId) {
        try {
            int responseCode;
            Log.d("Volley Success", APIs.getApiName(apiNameCallCode) + "Response");
            // A reply without "ResponseType" is treated as a failure: status 2, with "error" set
            // to "Unknown Reason" unless the server already sent one.
            if (response.has("ResponseType")) {
                responseCode = APIs.GetApiCalled(response.getString("ResponseType"));
                switch (responseCode) {
                    // -1 from GetApiCalled marks a ResponseType that APIs does not recognise; the
                    // reply goes back under the request's own code with status 2.
                    case -1:
                        response.put("error", "Unknown Response Received");
                        currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 2,callerId);
                        break;
                    case 3:
                        currentCallBackListener.callbackResponseReceived(3, response, 1,callerId);
                        break;
                    case 5:
                        currentCallBackListener.callbackResponseReceived(5, response, 1,callerId);
                        break;
                    case 13:
                        currentCallBackListener.callbackResponseReceived(13, response, 1,callerId);
                        break;
                    case 19:
                        currentCallBackListener.callbackResponseReceived(19, response, 1,callerId);
                        break;
                    case 21:
                        currentCallBackListener.callbackResponseReceived(21, response, 1,callerId);
                        break;
                    case 26:
                        currentCallBackListener.callbackResponseReceived(26, response, 1,callerId);
                        break;
                    case 27:
                        currentCallBackListener.callbackResponseReceived(27, response, 1,callerId);
                        break;
                    case 29:
                        currentCallBackListener.callbackResponseReceived(29, response, 1,callerId);
                        break;
                    case 32:
                        currentCallBackListener.callbackResponseReceived(32, response, 1,callerId);
                        break;
                    case 34:
                        currentCallBackListener.callbackResponseReceived(34, response, 1,callerId);
                        break;
                    case 35:
                        currentCallBackListener.callbackResponseReceived(35, response, 1,callerId);
                        break;
                    case 36:
                        currentCallBackListener.callbackResponseReceived(36, response, 1,callerId);
                        break;
                    case 300002:
                        currentCallBackListener.callbackResponseReceived(300002, response, 1,callerId);
                        break;
                    case 300003:
                        currentCallBackListener.callbackResponseReceived(300003, response, 1,callerId);
                        break;
                    case 300004:
                        currentCallBackListener.callbackResponseReceived(300004, response, 1,callerId);
                        break;
                    case 300005:
                        currentCallBackListener.callbackResponseReceived(300005, response, 1,callerId);
                        break;
                    // A recognised code that is not listed here keeps the request's code and gets
                    // status 0, the same status that errorResponse uses.
                    default:
                        currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 0,callerId);
                        break;
                }
            }
            else {
                if(!response.has("error"))
                {
                    response.put("error", "Unknown Reason");
                }
                currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 2,callerId);
            }
            TaxiPlexer.WriteinLogFile("Volley", APIs.getApiName(apiNameCallCode) + "Response:\n" + response.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value under key as a string, coerced if it is a number, or null when the text is
     * not a JSON object or lacks the key.
     */
    private String trimMessage(String json, String key){
        String trimmedString;
        try{
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }
}
