/*
 * Pushes a backlight level to each display in an item list over MDC, one item at a time. start()
 * picks the item at currentItemStep and reuses or opens its socket. Once it is connected,
 * getGainCodeByte() builds the write frame and sendWriteGainInfo() sends it on a worker thread
 * under a timeout. An ACK reply lets nextSendCmd() advance to the next item through start() again,
 * while a NAK or a timeout reports failure to the listener. When the list runs out the listener
 * gets a success message; start() does nothing until setInit() has supplied a list.
 */
package vd.samsung.mobilecalibration.mdc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;

import vd.samsung.mobilecalibration.Constants;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.SoketControlPCLess;
import vd.samsung.mobilecalibration.util.Logger;

public class BackLightDataControl implements Handler.Callback{
	private String TAG = "BackLightDataControl";

	private ArrayList<Item> itemArr;
	 
	/**
	 * Index of the frame being sent within gainCodeByteArr; that list holds a single frame, so
	 * each ACK moves straight on to the next item.
	 */
	private int currentStep = 0;
	/**
	 * Index into itemArr of the item being written; once it reaches the list size the run is
	 * finished.
	 */
	private int currentItemStep = 0;
	 
    private String connectIP;
    
    private Item item;
    private Handler listener;
    private ArrayList<byte[]> gainCodeByteArr = new ArrayList<byte[]>();
    /**
     * Frame template that getGainCodeByte fills in place: display id at index 2, level at index 4,
     * checksum at index 5.
     */
    private final byte[] CODE_WRITE_BACKLIGHT = new byte[]{(byte)0xAA, (byte)0x58, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00}; 
    private int connectPort = 1515;
    /**
     * When set, every item is written with level 100 instead of its own backlight value.
     */
    private boolean isDefault =false;
    /**
     * When set, the item whose id equals the default id is written even in calibration mode.
     */
    private boolean isManual =false;
    private boolean isStop = false;
    /**
     * Copied into the socket's callbackDelay when a socket is created or the shared socket is
     * reused.
     */
    private int delayTime = 300;
    public SoketControlPCLess sPcControl;
    
    private DataManager  dManager;
    
    /**
     * Installed on the socket by getGainCodeByte, so it handles every reply to a backlight write.
     */
    SoketControlPCLess.SocketPCLReceiveData backLightRecever = new SoketControlPCLess.SocketPCLReceiveData() {

		@Override
		public void onReceiveData(byte[] data) {
			sPcControl.cancelTimeout();
			// Only an ACK continues the run; a NAK or any other first byte ends it with a failure
			// report.
			if(checkACK(data)){
				nextSendCmd();
			}else {
				Logger.d(TAG, "Nak");
				if(listener != null){
					Message msg = new Message();
					msg.what = Constants.Handler_PCLess_Write_BackLight_Complet;
					msg.obj = Constants.Handler_Connect_FAIL;
					
					Bundle bundle = new Bundle();
					bundle.putString("error", "erro MDC Nak");
					msg.setData(bundle);
					
					// The listener gets a write-complete message whose obj is the fail code, with
					// the text under the "error" key.
					listener.handleMessage(msg);
					onDestroy();
				}
			}
		}

		@Override
		public void onReceiveTLSData(String parser) {
			
		}

		@Override
		public void onReceiveDataException(IOException e) {
			
		}
	};
	 
	/**
	 * Runs on the main looper; a timeout reports the same failure as a NAK, without the error
	 * bundle.
	 */
	private Handler timeout_CallbackHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == Constants.Handler_PCLess_TimeOut){
				if(listener != null){
					Message message = new Message();
					message.what = Constants.Handler_PCLess_Write_BackLight_Complet;
					message.obj = Constants.Handler_Connect_FAIL;
					listener.handleMessage(message);
					onDestroy();
				}
			}
	 	}
	};
		
	public BackLightDataControl(){
		dManager  = DataManager.getInstance();
	}
	
	private void testSetItemArr(){
		itemArr = new ArrayList<Item>();
		
		Item it ;
		
		it= new Item(0);
		it.setRGain(512);
		it.setConnectIP("192.168.0.12");
		itemArr.add(it);
				
		it= new Item(1);
		it.setGGain(512);
		it.setConnectIP("192.168.0.11");
		itemArr.add(it);
		
		it= new Item(2);
		it.setBGain(512);
		it.setConnectIP("192.168.0.9");
		itemArr.add(it);
		
		it= new Item(3);
		it.setBackLight(100);
		it.setConnectIP("192.168.0.8");
		itemArr.add(it);
	}
	
	/**
	 * Each overload rewinds the item index and clears any pending stop; this one uses a 300 ms
	 * delay and automatic mode.
	 */
	public void setInit(Handler _listener , ArrayList<Item>  _itemArr, boolean _isDefault){
		this.listener = _listener;
		this.itemArr = _itemArr;
		this.connectIP = null;
		this.currentItemStep = 0;
		this.isDefault = _isDefault;
		this.isStop = false;
		this.delayTime = 300;
		this.isManual = false;
	}
	public void setInit(Handler _listener , ArrayList<Item>  _itemArr, boolean _isDefault, int _delayTime){
		this.listener = _listener;
		this.itemArr = _itemArr;
		this.connectIP = null;
		this.currentItemStep = 0;
		this.isDefault = _isDefault;
		this.isStop = false;
		this.delayTime = _delayTime;
		this.isManual = false;
	}
	public void setInit(Handler _listener , ArrayList<Item>  _itemArr, boolean _isDefault, int _delayTime, boolean _isManual){
		this.listener = _listener;
		this.itemArr = _itemArr;
		this.connectIP = null;
		this.currentItemStep = 0;
		this.isDefault = _isDefault;
		this.isStop = false;
		this.delayTime = _delayTime;
		this.isManual = _isManual;
	}
	
	public void stop(){
		isStop = true;
	}
	
	public void start(){
		Logger.d(TAG, ">> start<< ");
    	if(itemArr == null){
    		Logger.d(TAG, ">> itemArr NULL   !!!!!!!!! << ");
    		return;
    	}
    	
    	// A stop request only takes effect at the next start or the next reply. It resets both
    	// counters and closes the socket, dropping it from where it was kept, without notifying the
    	// listener.
    	if(isStop){
    		isStop = false;
    		currentStep = 0;
    		currentItemStep = 0;
    		if(sPcControl!= null){
    			sPcControl.onDestroy();
    			if(!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
    		}
    		

    		return;
    	}
		
		
    	// An empty list reaches the else branch at once and reports success.
    	if(itemArr.size() > currentItemStep){
    		Logger.d(TAG, ">> Next Item << ");

    		item = itemArr.get(currentItemStep);
    		
    		
    		// Skips the default-id item in calibration mode by recursing, one call level per
    		// skipped item.
    		if(dManager.isCalMode() && dManager.getDefaultId() == item.getItemId()&& !isManual ){
    			currentItemStep++;
    			start();
    			
    			return;
    		}
    		
    		// In all-connect mode each item owns its socket; otherwise one socket kept in
    		// DataManager is shared by all items.
    		if(dManager.isAllConnect()){
    			if(item.getsPcControl() != null){
    				sPcControl = item.getsPcControl();
    				getGainCodeByte();
    			}
    			else{
    				Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
    				
    				if(sPcControl != null){
    					// The previous item keeps its own socket: it is let go, not closed.
    					sPcControl = null;
    				}
    				
    				sPcControl = new SoketControlPCLess(this);
    				sPcControl.callbackDelay = delayTime;
    				
    				// A secure item with a non-empty PIN connects with the PIN. The frame is built
    				// later, when handleMessage receives the connect result.
    				if(item.isSecureItem() && !item.getPinNumber().equals("")){
    					sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort, item.getPinNumber());
    				}else{
    					sPcControl.socketConnect(item.getConnectIP(), connectPort);
    				}
    				
    				item.setsPcControl(sPcControl);
    			}
    		}else{
    			// The shared socket is assumed connected, so the frame is sent at once.
    			if(dManager.sPcControl != null){
    				sPcControl = dManager.sPcControl;
    				sPcControl.callbackDelay = delayTime;
    				
    				getGainCodeByte();
    			}else{
    				Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
    				
    				if(sPcControl != null){
    					sPcControl.onDestroy();
    					sPcControl = null;
    				}
    				
    				sPcControl = new SoketControlPCLess(this);
    				sPcControl.callbackDelay = delayTime;
    				
    				if(item.isSecureItem() && !item.getPinNumber().equals("")){
    					sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort, item.getPinNumber());
    				}else{
    					sPcControl.socketConnect(item.getConnectIP(), connectPort);
    				}
    				
    				dManager.sPcControl = sPcControl;
    			}
    		}
    		
    	}else{
    		// Both counters are rewound before the success message, so the same object can be
    		// started again.
    		Logger.d(TAG, ">> Finish Item << ");
    		
    		currentItemStep = 0;
    		currentStep = 0;
    		
    		if(this.listener != null){
    			Message msg = new Message();
    			msg.what = Constants.Handler_PCLess_Write_BackLight_Complet;
				msg.obj = Constants.Handler_Connect_SUCCESS;
				listener.handleMessage(msg);
    		}
    	}
	}

    
	/**
	 * Only the first reply byte is checked.
	 */
	private boolean checkACK(byte[] data) {
		if (data[0] == (byte)0x41) // 0x41 ACK, 0x4E NAK
		{
			return true;
		}
		else if (data[0] == (byte)0x4E) // 0x41 ACK, 0x4E NAK
		{
			return false;
		}
		
		return false;
	}
	
	public void getGainCodeByte() {
		// Displays are addressed from 1, so item 3 becomes id 4. With a level of 70 the frame is
		// AA 58 04 01 46 plus the checksum, or 64 in place of 46 when isDefault is set.
		int id =  item.getItemId() + 1;
		Logger.d(TAG, ">> getDeviceInfo " + id + " << ");
		Logger.d(TAG, ">> isDefault " + isDefault + " << ");
		
		sPcControl.setReceiveCallback(backLightRecever);
		
		gainCodeByteArr = new ArrayList<byte[]>();
		
		byte[] backLightArr = CODE_WRITE_BACKLIGHT;

		backLightArr[2] = (byte)(id & 0xff);
		
		if(isDefault)
		{
			backLightArr[4] = (byte)100;
		}
		else
		{
			backLightArr[4] = (byte)(item.getBackLight() & 0xff);
		}
		// The checksum slot is zeroed first so that the previous item's checksum does not feed
		// into the new one.
		backLightArr[backLightArr.length-1] = 0;
		backLightArr[backLightArr.length-1] = dManager.getChecksum(backLightArr);
		gainCodeByteArr.add(backLightArr);
	
		sendWriteGainInfo();
	
	}
	
	/**
	 * Called after each ACK; a pending stop ends the run here instead of sending more.
	 */
	private void nextSendCmd(){
		if(isStop){
    		isStop = false;
    		currentStep = 0;
    		currentItemStep = 0;
    		if(sPcControl!= null){
    			sPcControl.onDestroy();
    			if(!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
    		}
    		

    		return;
    	}

		currentStep++;
		
		Logger.d(TAG, "nextSendCmd  " + currentStep);
		
		if(gainCodeByteArr.size() > currentStep){
			sendWriteGainInfo();
		}else {

			// After the last frame the step counter is rewound and start() takes the next item.
			onDestroy();
			currentStep = 0;
			currentItemStep++;
			start();
		}
	}
		
	private void onDestroy(){
	}

	private void sendWriteGainInfo() {
		if(sPcControl != null){
			
			sPcControl.setTimeOut(timeout_CallbackHandler);
			
			// The send runs off the calling thread; the reply arrives through backLightRecever.
			new Thread(){
				public void run(){
					sPcControl.sendMDC(gainCodeByteArr.get(currentStep));										
				}
			}.start();			
		}else{
			Logger.d(TAG, "sPcControl null");
		}
	}
	

	/**
	 * Receives the connect result from sockets created with this object as callback. Success
	 * builds and sends the frame; a failure is forwarded unchanged to the listener.
	 */
	@Override
	public boolean handleMessage(Message message) {
		
		if(message.what == Constants.Handler_Connect_Result){
			if((Integer)message.obj == Constants.Handler_Connect_SUCCESS){
				getGainCodeByte();
			}else{
				Logger.d(TAG, "Connect Fail");
				if(listener != null){
					listener.handleMessage(message);
				}
			}
		}
		return false;
	}
}
