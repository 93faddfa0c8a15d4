/*
 * Shared constants for the receive package: string keys for Wi-Fi settings (SSID, password,
 * channel, result) grouped under one setting name, and integer status codes posted as the what
 * field of Handler messages. The heartbeat sender in this package posts only MSG_CONNECT_FAIL and
 * MSG_SEND_HEART_BIT_FAIL.
 */
package com.normelor.receive;

public class NormeLorMSG 
{
	public final static String NORMELOR_SETUP_NAME     = "NormeLorSetting";
	public final static String NORMELOR_SETUP_SSID     = "SSID";
	public final static String NORMELOR_SETUP_PASSWORD = "PASSWORD";
	public final static String NORMELOR_SETUP_CHANNEL  = "CHANNEL";
	public final static String NORMELOR_SETUP_RESULT   = "RESULT";
	
	/**
	 * General status codes run 0 to 10 and are kept distinct so a Handler can switch on them.
	 */
	public final static int MSG_OK                = 0;
	public final static int MSG_CONNECT_INIT      = 1;
	public final static int MSG_CONNECT_SUCCESS   = 2;
	public final static int MSG_CONNECT_FAIL      = 3;	
	public final static int MSG_GET_HEART_BIT     = 4;
	public final static int MSG_SEND_HEART_BIT_FAIL    = 5;
	public final static int MSG_GET_FIRST_IMAGE   = 6;
	public final static int MSG_GET_IMAGE_BUFFER  = 7;
	public final static int MSG_GET_IMAGE_FAIL    = 8;
	public final static int MSG_GET_DATA_TIMEOUT  = 9;
	public final static int MSG_GET_HB_FAIL = 10;
	
	/**
	 * Wi-Fi scan, password and channel outcomes continue the numbering from 11 to 18.
	 */
	public final static int MSG_WIFI_SCAN_OK    = 11;
	public final static int MSG_WIFI_SCAN_FAIL  = 12;	
	public final static int MSG_WIFI_SET_PASSWORD_OK    = 13;
	public final static int MSG_WIFI_SET_PASSWORD_FAIL  = 14;
	public final static int MSG_WIFI_SET_CHANNEL_OK    = 15;
	public final static int MSG_WIFI_SET_CHANNEL_FAIL  = 16;
	public final static int MSG_WIFI_PWD_ENABLE  = 17;
	public final static int MSG_WIFI_PWD_DISABLE = 18;
	
	/**
	 * Failure codes use separate hundreds ranges (101, 201, 301) so each source can be told apart
	 * by the hundreds digit.
	 */
	public final static int MSG_WIFI_LISTENHB_CON_FAIL  = 101;
	public final static int MSG_WIFI_LISTENHB_REC_FAIL  = 102;
	
	public final static int MSG_WIFI_RECEIVEDATA_CON_FAIL  = 201;
	public final static int MSG_WIFI_RECEIVEDATA_REC_FAIL  = 202;
	
	public final static int MSG_WIFI_SENDHB_CON_FAIL  = 301;
	public final static int MSG_WIFI_SENDNHB_SEND_FAIL  = 302;
	
	
}
