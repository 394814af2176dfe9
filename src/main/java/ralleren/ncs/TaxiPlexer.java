/*
 * The main screen binds BackSeatService and registers itself as its listener. It renders three
 * text views: the backseat and swiper link states, the latest backseat message and the latest
 * back-office reply. Callbacks arrive on the service's or the network's threads, so every view
 * update is posted through runOnUiThread. WriteinLogFile is the shared append-only log that
 * logException and other callers write to. While the screen is alive it is reachable through the
 * static taxiPlexer.
 */
package ralleren.ncs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ralleren.hcc.R;
import ralleren.ncs.classes.APIs;
import ralleren.ncs.classes.CallbackResponseListener;
import ralleren.ncs.itc.backseat.BackSeatMessage;
import ralleren.ncs.itc.backseat.BackSeatService;

/**
 * The main screen: binds BackSeatService and shows what the backseat and the back office send.
 */
public class TaxiPlexer extends Activity implements BackSeatMessage, CallbackResponseListener {

    public static final String LOG_FILE_NAME = "TaxiPlexerLog.txt";
    /** The swiper status inquiry to the backseat; the backseat answers with the same MessageType. */
    public static final int SWIPER_STATUS_MESSAGE_TYPE = 3008;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
     * newer screen keeps its reference when an older one is destroyed.
     */
    public static TaxiPlexer taxiPlexer;
    /**
     * Written by the swiper-status callback and read when the status line is redrawn on the UI
     * thread.
     */
    public boolean isSwiperConnected = false;
    private boolean isBackSeatConnected = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; both uses outside the
     * connection check for null.
     */
    private BackSeatService.BackSeatBinder backSeatBinder;
    private TextView backSeatStatus;
    private TextView backSeatMessage;
    private TextView backOfficeResponse;

    private final ServiceConnection backSeatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only when the service's onBind returned a BackSeatBinder; any
            // other binder throws ClassCastException.
            backSeatBinder = (BackSeatService.BackSeatBinder) service;
            // The listener is added before the service is started, so anything the service reports
            // once it runs already has a receiver.
            backSeatBinder.addMessageListener(TaxiPlexer.this);
            backSeatBinder.startService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; onDestroy then skips removeMessageListener because it
            // finds null.
            backSeatBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxiplexer);
        backSeatStatus = findViewById(R.id.backSeatStatus);
        backSeatMessage = findViewById(R.id.backSeatMessage);
        backOfficeResponse = findViewById(R.id.backOfficeResponse);
        taxiPlexer = this;
        // Draws "NOT CONNECTED" for both before the service has reported anything.
        updateSwiperStatus();
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
        // backSeatConnection, so it is still null when onCreate returns.
        bindService(new Intent(this, BackSeatService.class), backSeatConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (backSeatBinder != null) {
            backSeatBinder.removeMessageListener(this);
        }
        // Pairs with the bindService in onCreate and runs even when the connection never
        // completed.
        unbindService(backSeatConnection);
        if (taxiPlexer == this)
            taxiPlexer = null;
        super.onDestroy();
    }

    /**
     * Redraws the combined line from both flags. Posting to the UI thread lets service threads
     * call it.
     */
    public void updateSwiperStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, backseat up and swiper down gives "Backseat CONNECTED, swiper NOT
                // CONNECTED".
                backSeatStatus.setText("Backseat " + (isBackSeatConnected ? "CONNECTED" : "NOT CONNECTED")
                        + ", swiper " + (isSwiperConnected ? "CONNECTED" : "NOT CONNECTED"));
            }
        });
    }

    public void sendSwiperStatusInquiryRequestToBackSeat() {
        try {
            JSONObject request = new JSONObject();
            request.put("MessageType", SWIPER_STATUS_MESSAGE_TYPE);
            // The stored VehicleID is sent as a string, or "0" when it was never set.
            request.put("vehicleNumber", AVL_Service.pref.getString("VehicleID", "0"));
            // With no bound service the inquiry is dropped; nothing is queued for later.
            if (backSeatBinder != null)
                backSeatBinder.sendMessageToBackSeat(request);
        } catch (JSONException e) {
            logException("[Exception in TaxiPlexer:sendSwiperStatusInquiryRequestToBackSeat] [" + e.getMessage() + "]");
        }
    }

    /** Appends a line to the log file in the app's files folder. */
    public static synchronized void WriteinLogFile(String tag, String text) {
        // Static and synchronized on the class, so writers on different threads append whole lines
        // in turn. CabDispatch.onCreate must have set the context.
        File logFile = new File(CabDispatch.getContext().getFilesDir(), LOG_FILE_NAME);
        // The true flag opens the file in append mode; try-with-resources closes it after each
        // line.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each line is the 17-digit timestamp, a space, the tag, a colon and the text, for
            // example "… BackSeat: error text".
            writer.write(AVL_Service.getDateTime() + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            // An I/O failure goes only to logcat; the caller is not told.
            Log.e("TaxiPlexer", "Log file not written", e);
        }
    }

    @Override
    public void callbackResponseReceived(final int apiNameCallCode, final JSONObject response, final int status, String callerId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, code 3 with status 1 and no responseMessage shows "Api3 (status 1):
                // " followed by the whole JSON. An unknown code prints its name as "null".
                backOfficeResponse.setText(APIs.getApiName(apiNameCallCode) + " (status " + status + "): "
                        + (response.has("responseMessage") ? response.optString("responseMessage") : response.toString()));
            }
        });
    }

    private void showBackSeatMessage(final String message, final JSONObject jsonObject) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each message replaces the previous one; the JSONObject prints as compact JSON.
                backSeatMessage.setText(message + " from backseat: " + jsonObject);
            }
        });
    }

    @Override
    public void ITCBackseatConnectionStatus(boolean isConnected) {
        // The flag is stored before the redraw so that the line shows the new state.
        isBackSeatConnected = isConnected;
        updateSwiperStatus();
    }

    @Override
    public void logException(String errorMsg) {
        // Every error text the service reports goes to the shared log under the tag "BackSeat".
        WriteinLogFile("BackSeat", errorMsg);
    }

    @Override
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TaxiPlexer.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void receiveTipFromBackSeat(JSONObject jsonObject) {
        // This and the following callbacks only display the message under a label; the
        // swiper-status callback is the only one that also changes state.
        showBackSeatMessage("Tip", jsonObject);
    }

    @Override
    public void receiveDropOffAddressFromBackSeat(JSONObject jsonObject) {
        showBackSeatMessage("Drop-off address", jsonObject);
    }

    @Override
    public void receivePaymentMethodSelectionFromBackSeat(JSONObject jsonObject) {
        showBackSeatMessage("Payment method", jsonObject);
    }

    @Override
    public void receivePromoCodeFromBackSeat(JSONObject jsonObject) {
        showBackSeatMessage("Promo code", jsonObject);
    }

    @Override
    public void receivedClosePaymentRequestFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Close payment request", jsonObject);
    }

    @Override
    public void receiveIngenicoPaymentSuccessfulFromBackSeat(JSONObject jsonObject) {
        showBackSeatMessage("Card payment successful", jsonObject);
    }

    @Override
    public void receiveCreditCardInfoFromBackSeat(JSONObject jsonObject) {
        showBackSeatMessage("Credit card info", jsonObject);
    }

    @Override
    public void receiveBackseatUpdateRequiredFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Update required", jsonObject);
    }

    @Override
    public void receivedDecryptedCardDataFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Decrypted card data", jsonObject);
    }

    @Override
    public void receivedSwipeResponseFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Swipe response", jsonObject);
    }

    @Override
    public void receivedPreAuthResponseFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Pre-auth response", jsonObject);
    }

    @Override
    public void receivedPrePaySaleResponseFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Prepay sale response", jsonObject);
    }

    @Override
    public void receivedSwipeCancelledResponseFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Swipe cancelled", jsonObject);
    }

    @Override
    public void receivedIngenicoConnectivityStatusFromBackseat(JSONObject jsonObject) {
        // optBoolean gives false when "isConnected" is missing. The flag is set before the status
        // line is redrawn, so the line shows the new value.
        isSwiperConnected = jsonObject.optBoolean("isConnected");
        showBackSeatMessage("Swiper status", jsonObject);
        updateSwiperStatus();
    }

    @Override
    public void receivedShutDownCallFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Shutdown", jsonObject);
    }

    @Override
    public void receivedMeterDataFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Meter data", jsonObject);
    }

    @Override
    public void receivedBannerMessageFromBackseat(JSONObject jsonObject) {
        showBackSeatMessage("Banner message", jsonObject);
    }
}
