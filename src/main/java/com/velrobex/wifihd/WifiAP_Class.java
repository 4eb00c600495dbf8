/*
 * Holds the settings and status of one access point in package-private fields with defaults and no
 * methods, so code in this package reads and writes them directly.
 */
package com.velrobex.wifihd;

/** Class for WiFi access point. */
class WifiAP_Class 
{
	/**
	 * Every value is a String except iSignalStrength, including numeric-looking defaults such as
	 * "0" and "11".
	 */
	String pocketAP_ssid = "";
	String pocket_channel = "";
	String pocket_encrypt = "";
	String pocket_wpa_tkip_aes = "";
	String pocket_wpa2_tkip_aes = "";
	
	String wepEnabled0 = "";
	String select = "";
	String wlan_idx="0";
	String wlanif ="wlan0";
	String band0 = "11";
	String mode0 = "0";
	String wps_clear_configure_by_reg0 = "0";
	String method0 = "0";
	String authType0 = "open";
	String length0 = "1";
	String format0 = "1";
	String key0 = "";
	String wpaAuth0 = "psk";
	String wpa2ciphersuite0 = "aes";
	String pskFormat0 = "0";
	String pskValue0 = "";
	String eapType0 = "0";
	String eapInsideType0 = "0";
	String eapUserId0 = "";
	String radiusUserName0 ="";
	String radiusUserPass0 = "";
	String radiusUserCertPass0="";
	String wapiPskFormat0 ="0";
	String wapiPskValue0 = "";
	String wapiASIP0 = "0.0.0.0";
	String connect 	 = "connect";
	String submit_url = "/wlsurvey.htm";
	
	/**
	 * Start empty, and iSignalStrength at 0, until other code assigns them.
	 */
	String BSSID = "";
	String AP_STATUS = "";
	int iSignalStrength = 0;
	
}
