/*
 * Listens for broadcasts and, on a Wi-Fi state change, reads the current state from WifiManager
 * and reports it to the registered listener as its own constants 1 (enabled) or 0 (disabled).
 * Intermediate states and other actions produce no call. Only the Context constructor sets
 * wifiManager, which the state read depends on.
 */
package vd.samsung.mobilecalibration.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import vd.samsung.mobilecalibration.util.Logger;

public class ShowWifiMonitor extends BroadcastReceiver {
	/**
	 * These values are the ones passed to OnChanged; WifiManager's own state codes are not passed
	 * on.
	 */
	public static final int WIFI_STATE_DISABLED = 0;
	public static final int WIFI_STATE_ENABLED = 1;
	private String TAG = "ShowWifiMonitor"; 
	private WifiManager wifiManager = null;
	private ConnectivityManager connManager = null;
	
	private OnChangeNetworkStatusListener onChangeNetworkStatusListener = null; 

	/********************************************************************
	 * 리스너
	 ********************************************************************/
	public interface OnChangeNetworkStatusListener {
	    public void OnChanged(int state); 
	} 
	
	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener onChangeNetworkStatusListener) 
	{
		this.onChangeNetworkStatusListener = onChangeNetworkStatusListener;
	} 

	/**
	 * Leaves wifiManager null, while onReceive reads it for each Wi-Fi state change.
	 */
	public ShowWifiMonitor()
	{		
	}

	public ShowWifiMonitor(Context context) 
	{
		super();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override 
	public void onReceive(Context context, Intent intent) 
	{
		int wifiState = -1;

		// With no listener set, each broadcast is dropped before its action is checked.
		if(this.onChangeNetworkStatusListener == null) return;
		
		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
		{ //와이파이 활성화 상태 변경 
		
			//와이파이 상태 변경 
			Logger.d(TAG , ":WIFI_STATE_CHANGED_ACTION ::::::: " + this.wifiManager.getWifiState());
			// The state is read from the manager at receive time, not from the intent's extras.
			wifiState = this.wifiManager.getWifiState();
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED :
				onChangeNetworkStatusListener.OnChanged(WIFI_STATE_ENABLED);

				break; 
			case WifiManager.WIFI_STATE_DISABLED :
				onChangeNetworkStatusListener.OnChanged(WIFI_STATE_DISABLED);

				break; 
			} 
		} 
	} 
}
