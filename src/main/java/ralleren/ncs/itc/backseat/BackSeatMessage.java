/*
 * BackSeatService calls these methods on its own threads. It reports the backseat link state,
 * error text and toasts, and has one method per kind of backseat message, each carrying the parsed
 * JSON. Implementations must move view work to the UI thread, as TaxiPlexer does.
 */
package ralleren.ncs.itc.backseat;

import org.json.JSONObject;

/**
 * What BackSeatService hands on to its listeners, called from the service's own threads.
 */
public interface BackSeatMessage
{
	/**
	 * TaxiPlexer stores the state and redraws its status line.
	 */
	void ITCBackseatConnectionStatus(boolean isConnected);
	/**
	 * TaxiPlexer appends the text to its log file.
	 */
	void logException(String errorMsg);
	void showToast(String message);

	void receiveTipFromBackSeat(JSONObject jsonObject);
	void receiveDropOffAddressFromBackSeat(JSONObject jsonObject);
	void receivePaymentMethodSelectionFromBackSeat(JSONObject jsonObject);
	void receivePromoCodeFromBackSeat(JSONObject jsonObject);
	void receivedClosePaymentRequestFromBackseat(JSONObject jsonObject);
	void receiveIngenicoPaymentSuccessfulFromBackSeat(JSONObject jsonObject);
	void receiveCreditCardInfoFromBackSeat(JSONObject jsonObject);
	void receiveBackseatUpdateRequiredFromBackseat(JSONObject jsonObject);
	void receivedDecryptedCardDataFromBackseat(JSONObject jsonObject);
	void receivedSwipeResponseFromBackseat(JSONObject jsonObject);
	void receivedPreAuthResponseFromBackseat(JSONObject jsonObject);
	void receivedPrePaySaleResponseFromBackseat(JSONObject jsonObject);
	void receivedSwipeCancelledResponseFromBackseat(JSONObject jsonObject);
	void receivedIngenicoConnectivityStatusFromBackseat(JSONObject jsonObject);
	void receivedShutDownCallFromBackseat(JSONObject jsonObject);
	void receivedMeterDataFromBackseat(JSONObject jsonObject);
	void receivedBannerMessageFromBackseat(JSONObject jsonObject);
}
