package com.normelor.receive;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Builds the camera's Wi-Fi network configuration and joins it.
 */
public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Type 0 is an open network, 1 WEP (the key in slot 0), 2 WPA and 3 WPA2 (a pre-shared key).
	 * The SSID and the key are put in quotes.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";

		if (Type == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == 1) {
			config.wepKeys[0] = "\"" + Password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		} else {
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(Type == 3 ? WifiConfiguration.Protocol.RSN : WifiConfiguration.Protocol.WPA);
		}
		return config;
	}

	/**
	 * Adds the network, enables it with the others disabled and reconnects. True when the add
	 * succeeded.
	 */
	public boolean addNetwork(WifiConfiguration wcg) {
		int netId = mWifiManager.addNetwork(wcg);
		mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
		return netId != -1;
	}
}
