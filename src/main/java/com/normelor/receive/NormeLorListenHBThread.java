/*
 * Waits on a background thread for one heartbeat from the device over UDP: it binds a local port,
 * retrying while bRunning holds, reads datagrams into a 12-byte buffer with a 500 ms timeout, and
 * takes one whose byte 0 is 0x0F and byte 6 is 0x40 as the heartbeat. It then clears bRunning,
 * posts MSG_GET_HEART_BIT to mHandler and ends. Every ten failed receives post MSG_GET_HB_FAIL and
 * force a rebind, and waiting goes on. setRunning(true) must come before start.
 */
package com.normelor.receive;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class NormeLorListenHBThread extends Thread
{
	Handler mHandler;
	Handler mServiceHandler;
	String DeviceIP;
	
	/**
	 * Changed by setPort; used at the next Connect, so a new port takes effect only after a
	 * rebind.
	 */
	public int SOURCE_UDP_PORT = 50015;
	public final int TARGET_UDP_PORT = 30864;
	
	public final int UDP_MODE_SEND = 128;
	public final int UDP_MODE_ACK = 129;
	public final int UDP_MODE_IMAGE = 64;
	public final int UDP_MODE_MESSAGE = 65;	
	public final int UDP_MODE_RESPONE = 66;
	public boolean bRunning = false;
	DatagramSocket datagramSocket;
	DatagramPacket send_packet;
	DatagramPacket packet;
	long now;
	long start;
	int packetSize;
	
	public static long FPS_MAX_INTERVAL = 1000*1000*1000;
	
	String strResult = null;
		
    public int mDeviceCount = 0;
    int i=0;
    
    byte[] mSendbuffer = new byte[17];
    int mSendLen = 17;
    int mErrorCode = 0;
    int mSendErrorCode = 0;
    
    boolean mbSending = false;
    
    int mbFirstBring = 0;
    
    int ImageCount = 0;
       
    int packetIndex = 0;
    
    int tmp_packetIndex = 0;
    
    boolean fail_tag = false;
    
    byte[] mPayloadData = new byte[1024*512];
    
    int mPayloadOffset = 0;
    
    int mJpegHdeaderLength = 589;
    
    int mLastWidth = 0;
    int mLastHeight = 0;
    int mLastQP = 0;
    
    int mTimeout = 0;
    
    boolean bmServiceFindDevice = false;
    
	int packet_index=0;
	
	/**
	 * Failed receives; successful ones do not reset it, only the start of run and reaching ten do.
	 */
	int miErrorCount = 0;
	
	boolean mbGetHB = false;
	
	NormeLorListenHBThread(Handler h)
	{
		mHandler = h;		
	}

    /**
     * Later MSG_GET_HB_FAIL and MSG_GET_HEART_BIT posts go to the new handler.
     */
    public void setHandler(Handler h)
    {
        mHandler = h;
    }

    public void ResetCount()
    {
        mbFirstBring = 0;
        ImageCount = 0;
    }
    
    public void setDeviceState(boolean bFound)
    {
    	bmServiceFindDevice = bFound;    	
    }
    public void setRunning(boolean bRun)
    {
    	bRunning = bRun;
    }
    public void setPort(int port)
    {
    	SOURCE_UDP_PORT = port;
    }
	/**
	 * Up to three bind attempts 50 ms apart; unlike the data thread it posts nothing on failure,
	 * and run keeps calling it.
	 */
	public boolean Connect()
	{
		boolean bConnected = false;
				
		for(i=0;i<3 ;i++)
		{
			if(bRunning == false)
				break;
			try
			{
				datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
				datagramSocket.setSoTimeout(500);
				bConnected = true;
                Log.d("SendHB", "+++++ NormeLorListenHBThread Connect Successful !!");
				break;
			}
			catch (SocketException e1)
			{
                Log.d("SendHB", "--------------- NormeLorListenHBThread Connect Exception !!");
				e1.printStackTrace();			
				
				try 
		    	{
		    		sleep(50);
		    	} 
		        catch (InterruptedException e) 
		        {
		           e.printStackTrace();
		        }
				
				continue;
			}
		}
		
        Log.d("SendHB", "===================== NormeLorListenHBThread Connect is BBBBBBBBBBB :" + bConnected);
        if(bConnected == false)
        {
            Log.d("SendHB", "Connection is fail fail fail fail fail!! BBBBBBBBBBB");
        }
		return bConnected;
	}
	
	public void run()
	{	    	
	    boolean mbConnected = false;
	    // DatagramSocket cuts longer datagrams to the buffer size, so getLength() is 12 for any
	    // datagram of at least 12 bytes.
	    byte data[] = new byte[12];
	    	    	           
	    miErrorCount = 0;
	    mbGetHB = false;
	    mbConnected = Connect();
		while(bRunning == true)
		{
			// The old socket is closed before rebinding so the port is free; Connect returns false
			// at once when bRunning is false, which ends the loop.
			if(mbConnected == false)
			{
				if(datagramSocket != null) 
					datagramSocket.close();
				mbConnected = Connect();
				continue;
			}
            Log.d("SendHB", "+++++ NormeLorListenHBThread Receive Loop !!");
            packet = new DatagramPacket(data, data.length);

				if(packet != null)
				{
					try
					{
						datagramSocket.receive(packet);
						Log.d("SendHB", "+++++ NormeLorListenHBThread Receive !!");
					}		
					catch (IOException e)
					{
                        e.printStackTrace();
						Log.d("SendHB", "--------------- NormeLorListenHBThread Exception !!");
						miErrorCount++;

						// At 500 ms per timeout, ten failures with no other traffic take about
						// five seconds.
						if(miErrorCount >= 10)
						{
							if(bRunning == true)
							{
                                mbConnected = false;
                                miErrorCount = 0;

								//Stop the bluetooth and wifi
								Message msg = mHandler.obtainMessage(NormeLorMSG.MSG_GET_HB_FAIL);
								mHandler.sendMessage(msg);
							}
						}
						continue;
					}
																
					if(packet != null)
					{
						byte[] buff = packet.getData();
                        if(buff != null && packet.getLength() == 12)
                        {
                            Log.d("SendHB", "+++++ NormeLorListenHBThread Parse Get HB !!");
                            // Only these two positions are checked; the other ten bytes are
                            // ignored.
                            if(buff[0] == 0x0F && buff[6] == 0x40)
                            {
                                Log.d("SendHB", "+++++ NormeLorListenHBThread Get HB Tag !!");
                                mbGetHB = true;
                            }
                        }
					}										
				}
				
				// Reached only after a successful receive, because the catch branch continues;
				// bRunning is cleared first so exactly one heartbeat is reported.
				if(mbGetHB == true)// Get HB
				{
					bRunning = false;
					
					//Post Message to Main thread
					Message connectmsg = mHandler.obtainMessage(NormeLorMSG.MSG_GET_HEART_BIT);
					mHandler.sendMessage(connectmsg);
					
					Log.d("Message", "Get Device HB IP Addr=" + DeviceIP);


                    Log.d("SendHB", "+++++ NormeLorListenHBThread Get HB Successful !!");
					
					break;
				}
			}
			// Closes the last socket whether the loop ended by heartbeat or by setRunning(false).
			if(datagramSocket != null)			
				datagramSocket.close();					
			
	}
}
