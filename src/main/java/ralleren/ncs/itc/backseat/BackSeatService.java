package ralleren.ncs.itc.backseat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.CabDispatch;
import ralleren.ncs.TaxiPlexer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BackSeatService extends Service
{
	private final BackSeatBinder backSeatBinder = new BackSeatBinder();
	private Timer pimStatusCheckerScheduler = new Timer();
	private TimerTask pimStatusCheckerTimerTask;
	private Timer timerForBackSeatAddress=new Timer();
	private TimerTask timertaskForBackSeatAddress=null;
	protected static String packetRcvd;

	protected static final Map<Long, byte[]> out_msg_list = new ConcurrentHashMap<Long, byte[]>();
	public static List<BackSeatMessage> msg_listeners = new CopyOnWriteArrayList<BackSeatMessage>();

	public static InetAddress BackSeat_Address=null;
	static int BACKSEAT_PORT = 4442;
	static DatagramSocket BackSeatSocket = null;
	public static boolean backseat_connection_error=true;
	private Thread msgReceiverThread_PIM;
	private Thread msgSenderThread_PIM;
	BroadcastReceiver wifiFinderReceiver;

	public enum DeviceType {PIM, METER}

	private final Runnable receiver_Runnable_PIM = new Runnable() {

		public void run() {

			Thread.currentThread().setName("Receiver_PIM");
			while (!Thread.interrupted())
			{
				try
				{
					JSONObject jsonObject;
					byte[] inBuffer = new byte[2048];

					DatagramPacket receive = new DatagramPacket(inBuffer, inBuffer.length);
					receive.setLength(2048);
					BackSeatSocket.receive(receive);
					Log.w("Bytes from PIM", new String(receive.getData()).substring(0, receive.getLength()));
					packetRcvd = MessageReader.getPIMMessage(receive);
					if(packetRcvd!=null)
					{
						jsonObject = new JSONObject(packetRcvd);
						if (jsonObject.has("MessageType"))
						{
							if (jsonObject.getInt("MessageType") == 100)
							{
								if(jsonObject.has("whichIP")==false)
								{
									try
									{
										InetAddress[] addr = InetAddress.getAllByName(jsonObject.getString("ipAddress"));
										if (addr.length > 0 && addr[0].equals(receive.getAddress()))
										{
											String vehicleMobileNumber = AVL_Service.pref.getString("VehicleID", "0");
											if(jsonObject.has("vehicleNumber") && jsonObject.getString("vehicleNumber").equalsIgnoreCase(vehicleMobileNumber)) {
												BackSeat_Address = addr[0];
												if(backseat_connection_error)	{
													backseat_connection_error=false;
													for (BackSeatMessage msgListener : msg_listeners) {
														msgListener.ITCBackseatConnectionStatus(true);
													}
												}
												updateBackSeatConnectionStatus();
												TaxiPlexer.taxiPlexer.updateSwiperStatus();
											}
										}
									}catch (Exception ex){
										ex.printStackTrace();
									}
								}
							}
							else if (jsonObject.getInt("AckType") == 0 && receive.getAddress().equals(BackSeat_Address))
							{
								jsonObject.put("AckType", 2);
								byte[] ackBuffer = (jsonObject.toString() + "\u0004").getBytes();
								Log.w("Bytes to PIM", new String(ackBuffer));

								DatagramPacket ackPacket = new DatagramPacket(ackBuffer, ackBuffer.length, receive.getAddress(), BACKSEAT_PORT);
								BackSeatSocket.send(ackPacket);

								String vehicleMobileNumber = AVL_Service.pref.getString("VehicleID", "0");
								if(jsonObject.has("vehicleNumber") && jsonObject.getString("vehicleNumber").equalsIgnoreCase(vehicleMobileNumber)) {
									if (jsonObject.getInt("MessageType") == 3001) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receiveTipFromBackSeat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3000) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receiveDropOffAddressFromBackSeat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3002) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivePaymentMethodSelectionFromBackSeat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3003) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivePromoCodeFromBackSeat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3004) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedClosePaymentRequestFromBackseat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3005) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receiveIngenicoPaymentSuccessfulFromBackSeat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 2009) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receiveCreditCardInfoFromBackSeat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3006) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receiveBackseatUpdateRequiredFromBackseat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3007) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedDecryptedCardDataFromBackseat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3011) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedSwipeResponseFromBackseat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3012) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedPreAuthResponseFromBackseat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3013) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedPrePaySaleResponseFromBackseat(jsonObject);
										}
									} else if (jsonObject.getInt("MessageType") == 3015) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedSwipeCancelledResponseFromBackseat(jsonObject);
										}
									}else if (jsonObject.getInt("MessageType") == TaxiPlexer.SWIPER_STATUS_MESSAGE_TYPE) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedIngenicoConnectivityStatusFromBackseat(jsonObject);
										}
									} else if(jsonObject.getInt("MessageType") == 3009)	{
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedShutDownCallFromBackseat(jsonObject);
										}
									} else if(jsonObject.getInt("MessageType") == 3010) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedMeterDataFromBackseat(jsonObject);
										}
									} else if(jsonObject.getInt("MessageType") == 3016) {
										for (BackSeatMessage backSeatMessage : msg_listeners) {
											backSeatMessage.receivedBannerMessageFromBackseat(jsonObject);
										}
									}
								}
							}
							else if (jsonObject.getInt("AckType") == 2)
							{
								synchronized (out_msg_list)
								{

									for (Map.Entry<Long,byte[]> entry : out_msg_list.entrySet()) {
										if(jsonObject.getLong("MsgTag") == entry.getKey())
										{
											out_msg_list.remove(entry.getKey());
										}
									}
									out_msg_list.notifyAll();
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	private boolean network_exception = false;
	private final Runnable sender_Runnable = new Runnable() {

		public void run() {

			while (!Thread.interrupted())
			{
				try
				{
					synchronized (out_msg_list)
					{
						if(!out_msg_list.isEmpty()){

							if (BackSeat_Address != null)
							{
								Long oldestMsgTag = Collections.min(out_msg_list.keySet());
								byte[] outputBuffer = out_msg_list.get(oldestMsgTag);
								DatagramPacket sendData = new DatagramPacket(outputBuffer, outputBuffer.length, BackSeat_Address, BACKSEAT_PORT);
								BackSeatSocket.send(sendData);

								if (network_exception) {
									network_exception = false;
								}
								Log.w("Bytes to PIM", new String(sendData.getData()));

							}
							out_msg_list.notifyAll();
							out_msg_list.wait(3000);
						}
					}
				}
				catch (InterruptedException e)
				{
					break;
				}
				catch (IOException e)
				{
					backseat_connection_error=true;

				}
				catch (Exception e)
				{
					backseat_connection_error=true;

				}
			}
		}
	};

	private static InetAddress getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager) CabDispatch.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	public static boolean connectToBackSeat()
	{
		try
		{
			if (BackSeatSocket == null)
			{
                BackSeatSocket = new DatagramSocket(BACKSEAT_PORT);
                BackSeatSocket.setReceiveBufferSize(Integer.MAX_VALUE);
                BackSeatSocket.setSendBufferSize(Integer.MAX_VALUE);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public void findBackSeatIPAddress()
	{
		BackSeat_Address=null;
		if(timertaskForBackSeatAddress!=null)
		{
			timertaskForBackSeatAddress.cancel();
			timerForBackSeatAddress.purge();
		}
		timertaskForBackSeatAddress=new TimerTask()
		{
			public void run()
			{
				try
				{
                    String ipAddress = AVL_Service.getWifiApIpAddress();
					if(ipAddress!=null)
					{
						String dottedIP = ipAddress.split("\\.")[0] + "." + ipAddress.split("\\.")[1] + "." + ipAddress.split("\\.")[2];
						if (BackSeat_Address == null)
						{
							// Probe every host on the local /24 subnet except ourselves
							for(int i = 1; i <=254; i++)
							{
                                String hostAddress = dottedIP + "." + i;
                                if (!hostAddress.equalsIgnoreCase(ipAddress))
								{
                                    InetAddress[] hostAddresses = InetAddress.getAllByName(hostAddress);
                                    if (hostAddresses.length > 0)
									{
										String vehicleMobileNumber = AVL_Service.pref.getString("VehicleID", "0");
										InetAddress addr = hostAddresses[0];
										JSONObject msgInfo = new JSONObject();
										msgInfo.put("MessageType", 100);
										msgInfo.put("ipAddress", ipAddress);
										msgInfo.put("vehicleNumber", vehicleMobileNumber);
										msgInfo.put("DIM_IMEI",AVL_Service.deviceID);
										msgInfo.put("driverID", AVL_Service.pref.getString("DriverID", "unknown"));
										msgInfo.put("isDriverLogin", AVL_Service.isloggedIn);
										msgInfo.put("currentLatitude", Double.valueOf(AVL_Service.pref.getString("LastLatitude","0")));
										msgInfo.put("currentLongitude",Double.valueOf(AVL_Service.pref.getString("LastLongitude", "0")));
										msgInfo.put("deviceLocation", AVL_Service.address);
										byte[] buffer = (msgInfo.toString() + "\u0004").getBytes();
										DatagramPacket packet = new DatagramPacket(buffer, buffer.length, addr, BACKSEAT_PORT);
										BackSeatSocket.send(packet);
										Log.w("Bytes to PIM", new String(buffer));
									}
                                }
                            }
						}else{
							JSONObject msgInfo = new JSONObject();
							msgInfo.put("MessageType", 100);
							msgInfo.put("ipAddress", ipAddress);
							String vehicleMobileNumber = AVL_Service.pref.getString("VehicleID", "0");
							msgInfo.put("vehicleNumber", vehicleMobileNumber);
							msgInfo.put("DIM_IMEI", AVL_Service.deviceID);
							msgInfo.put("driverID", AVL_Service.pref.getString("DriverID", "unknown"));
							msgInfo.put("isDriverLogin", AVL_Service.isloggedIn);
							msgInfo.put("currentLatitude", Double.valueOf(AVL_Service.pref.getString("LastLatitude", "0")));
							msgInfo.put("currentLongitude", Double.valueOf(AVL_Service.pref.getString("LastLongitude", "0")));
							msgInfo.put("deviceLocation", AVL_Service.address);
							byte[] buffer = (msgInfo.toString() + "\u0004").getBytes();
							DatagramPacket packet = new DatagramPacket(buffer, buffer.length, BackSeat_Address, BACKSEAT_PORT);
							BackSeatSocket.send(packet);
							Log.w("Bytes to PIM", new String(buffer));
						}
					}
					else {
						backseat_connection_error=true;
						for (BackSeatMessage msgListener : msg_listeners) {
							msgListener.ITCBackseatConnectionStatus(false);
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
		timerForBackSeatAddress.schedule(timertaskForBackSeatAddress, 0, 10000);
	}

	private void logException(String errorMsg){
		for (BackSeatMessage msgListener : msg_listeners){
			msgListener.logException(errorMsg);
		}
	}

	public void loggedOff()
	{
		if(timertaskForBackSeatAddress!=null)
		{
			timertaskForBackSeatAddress.cancel();
			timerForBackSeatAddress.purge();
		}
		BackSeat_Address = null;
	}

	public void clearMsgQueues()
	{
		synchronized (out_msg_list)
		{
			out_msg_list.clear();
			out_msg_list.notifyAll();
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d("Backseat_Service", "onDestroy() Called");
        loggedOff();
        clearMsgQueues();
		pimStatusCheckerScheduler.cancel();
		timerForBackSeatAddress.cancel();
		backSeatBinder.interruptThreads();
		if (BackSeatSocket != null)
		{
			BackSeatSocket.close();
			BackSeatSocket = null;
		}
		super.onDestroy();
	}

	public boolean isNetworkConnected()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
			{
				// connected to the internet
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public class BackSeatBinder extends Binder {
		public void startService()
		{
			Thread t = new Thread() {
				public void run() {
					try
					{
						setName("onBackSeatServiceStart");
						if(connectToBackSeat()){
							if (msgReceiverThread_PIM == null || msgReceiverThread_PIM.getState() == State.TERMINATED)
							{
								msgReceiverThread_PIM = new Thread(null, receiver_Runnable_PIM,"Backseat_Receiver_Thread");
							}
							if (msgReceiverThread_PIM.getState() == State.NEW)
							{
								msgReceiverThread_PIM.start();
							}
							if (msgSenderThread_PIM == null || msgSenderThread_PIM.getState() == State.TERMINATED) {
								msgSenderThread_PIM = new Thread(null, sender_Runnable,
										"Backseat_Sender_Thread");
							}
							if (msgSenderThread_PIM.getState() == State.NEW) {
								msgSenderThread_PIM.start();
							}
							findBackSeatIPAddress();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}

		public void interruptThreads()
		{
			try
			{
				if (msgReceiverThread_PIM != null)
				{
					msgReceiverThread_PIM.interrupt();
					msgSenderThread_PIM.interrupt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void addMessageListener(BackSeatMessage listener) {
			if (!msg_listeners.contains(listener)) {
				msg_listeners.add(listener);
				Log.w(this.getClass().getSimpleName(), "Added new Message Listener.  Count: "+ msg_listeners.size());
			} else {
				Log.w(this.getClass().getSimpleName(),"Message Listener already exists.  Count: " + msg_listeners.size());
			}
		}

		public void removeMessageListener(final BackSeatMessage listener) {
			if (msg_listeners.contains(listener)) {
				msg_listeners.remove(listener);
				BackSeat_Address=null;
				Log.w(this.getClass().getSimpleName(), "Removed IMessageListener.  Count: " + msg_listeners.size());
			} else {
				Log.w(this.getClass().getSimpleName(), "IMessageListener is not a listener.  Count: " + msg_listeners.size());
			}
		}

		public void sendMessageToBackSeat(JSONObject jsonObject)
		{
			try
			{
				jsonObject.put("AckType", 0);
				jsonObject.put("MsgTag", System.nanoTime());

				byte[] buffer = (jsonObject.toString() + "\u0004").getBytes();
				synchronized (out_msg_list)
				{
					out_msg_list.put(jsonObject.getLong("MsgTag"), buffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateBackSeatConnectionStatus(){
		try	{
			if(TaxiPlexer.taxiPlexer.isSwiperConnected == false){
				TaxiPlexer.taxiPlexer.sendSwiperStatusInquiryRequestToBackSeat();
			}
			if(pimStatusCheckerTimerTask != null){
				pimStatusCheckerTimerTask.cancel();
				pimStatusCheckerScheduler.purge();
			}
			pimStatusCheckerTimerTask = new TimerTask() {
				@Override
				public void run() {
					backseat_connection_error=true;
					for (BackSeatMessage msgListener : msg_listeners) {
						msgListener.ITCBackseatConnectionStatus(false);
					}
				}
			};
			pimStatusCheckerScheduler.schedule(pimStatusCheckerTimerTask, 35000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		Log.d("Backseat_Service", "onBind() Called");
		openBannerApplication(BackSeatService.this, "ralleren.banner.hcc");
		for (BackSeatMessage listener : msg_listeners) {
			listener.showToast("BACKSEAT SERVICE STARTED");
		}
		return backSeatBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		for (BackSeatMessage listener : msg_listeners) {
			listener.showToast("BACKSEAT SERVICE STOPPED");
		}
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("Backseat_Service", "onStartCommand() Called");
		return Service.START_STICKY;
	}

	public static void openBannerApplication(Context context, String appPackageName)
	{
		try
		{
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
			if (intent != null)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				context.startActivity(intent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static class MessageReader
	{
		static int bytesRead;
		static String rcvdString;
		static String[] msgArray;
		static String messageReceived;
		int messageId;
		protected static Map<String, String> msg_tag = new HashMap<String, String>();

		public static String getPIMMessage(DatagramPacket receive)
		{
			bytesRead = receive.getLength();
			byte[] data = new byte[bytesRead];
			System.arraycopy(receive.getData(), 0, data, 0, bytesRead);
			messageReceived = "";
			rcvdString = new String(data);
			msgArray = rcvdString.split("\u0004");
			try
			{
				messageReceived = msgArray[0];
				rcvdString=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return messageReceived;
		}
	}

	private void unregisterReceiver(){
		unregisterReceiver(wifiFinderReceiver);
	}


}
