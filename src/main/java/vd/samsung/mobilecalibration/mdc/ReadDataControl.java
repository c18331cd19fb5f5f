/*
 * Reads the red, green and blue gain and the backlight values from each display item over a
 * socket, one item after another, and stores them on the items. start picks the current item and
 * either reuses its connection or opens one: each item has its own when DataManager reports
 * all-connect, otherwise one connection is shared through DataManager. getGainCodeByte then builds
 * four commands and sends them one at a time, and each reply, parsed in setCallbackData, lets
 * nextSendCmd move to the next command or the next item. Once the items run out, the list is saved
 * as saveFlag says and the listener gets a completion message; a rejected reply or a timeout sends
 * a failure message instead.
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

public class ReadDataControl implements Handler.Callback{
	private String TAG = "ReadDataControl";
	private Handler listener;
	private ArrayList<Item> itemArr;
	/**
	 * Indexes the command within gainCodeByteArr (0 red, 1 green, 2 blue, 3 backlight) and picks
	 * which setter a reply fills; currentItemStep indexes itemArr.
	 */
	private int currentStep = 0;
	private int currentItemStep = 0;
	private Item item;
	private DataManager dManager;
	public SoketControlPCLess sPcControl;
	/**
	 * Rebuilt for each item; holds the four commands in the order that currentStep walks them.
	 */
	private ArrayList<byte[]> gainCodeByteArr = new ArrayList<byte[]>();

	/**
	 * getGainCodeByte writes byte 2 and the last byte into these arrays themselves, so they carry
	 * the latest item's id and checksum between calls.
	 */
	private final byte[] READ_GAIN_CODE_RED = {(byte) 0xAA,(byte) 0xE1,0x00,0x03,0x10,0x00,0x40,0x00};
	private final byte[] READ_GAIN_CODE_GREEN = {(byte) 0xAA,(byte) 0xE1,0x00,0x03,0x10,0x00,0x44,0x00};
	private final byte[] READ_GAIN_CODE_BLUE = {(byte) 0xAA,(byte) 0xE1,0x00,0x03,0x10,0x00,0x48,0x00};
	private final byte[] READ_GAIN_CODE_BACKLIGHT = {(byte) 0xAA,0x58,0x00,0x00,0x00};

	private String connectIP;
	private int connectPort = 1515;
	/**
	 * 0 replaces DataManager's item list with a copy, 1 merges into itemFirstArr, and any other
	 * value saves nothing.
	 */
	private int saveFlag = 0;
	/**
	 * Checked only in start and nextSendCmd, so a stop takes effect at the next reply, not
	 * mid-command.
	 */
	private boolean isStop = false;
	private int delayTime = 300;
	public ReadDataControl(){
		dManager = DataManager.getInstance();
	}

	private void testSetItemArr(){
		itemArr = new ArrayList<Item>();
		Item it = new Item(0);
		it.setConnectIP("192.168.0.12");
		itemArr.add(it);
		it = new Item(1);
		it.setConnectIP("192.168.0.11");
		itemArr.add(it);
		it = new Item(2);
		it.setConnectIP("192.168.0.9");
		itemArr.add(it);
		it = new Item(3);
		it.setConnectIP("192.168.0.8");
		itemArr.add(it);
	}
	/**
	 * Must be called before start; it restarts the walk at the first item and resets the delay to
	 * 300.
	 */
	public void setInit(Handler _listener , ArrayList<Item> _itemArr , int _saveFlag){
		listener = _listener;
		itemArr = _itemArr;
		connectIP = null;
		currentItemStep = 0;
		currentStep = 0;
		saveFlag = _saveFlag;
		isStop = false;
		delayTime = 300;
	}

	public void setInit(Handler _listener , ArrayList<Item> _itemArr , int _saveFlag , int _delayTime){
		listener = _listener;
		itemArr = _itemArr;
		connectIP = null;
		currentItemStep = 0;
		currentStep = 0;
		saveFlag = _saveFlag;
		isStop = false;
		delayTime = _delayTime;
	}

	public void stop() {
		isStop = true;
	}

	public void start(){
		Logger.d(TAG , ">> start<< ");
		if(itemArr == null){
			Logger.d(TAG , ">> itemArr NULL   !!!!!!!!! << ");
			return;
		}

		// A pending stop resets both counters and closes the socket, dropping it from where it was
		// kept, without sending any result to the listener.
		if(isStop){
			currentStep = 0;
			currentItemStep = 0;
			isStop = false;
			if(sPcControl != null) {
				sPcControl.onDestroy();
				if(!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
			return;
		}

		if(currentItemStep < itemArr.size()){
			Logger.d(TAG , ">> Next Item << ");
			item = itemArr.get(currentItemStep);
			// With all-connect each item owns its socket; otherwise one socket is kept on
			// DataManager for every item.
			if(dManager.isAllConnect()){
				if(item.getsPcControl() != null){
					sPcControl = item.getsPcControl();
					sPcControl.callbackDelay = delayTime;

					getGainCodeByte();
				}else {
					Logger.d(TAG , ">> item.getsPcControl() NULL Re Connect!!!!!<< ");

					if (sPcControl != null) {
						// The previous item keeps its own socket: it is let go, not closed.
						sPcControl = null;
					}
					// The reads do not start here: handleMessage begins them once a successful
					// Handler_Connect_Result arrives.
					sPcControl = new SoketControlPCLess(this);
					sPcControl.callbackDelay = delayTime;
					// The PIN connect is used only for a secure item with a non-empty PIN; an
					// empty PIN falls back to the plain connect.
					if(item.isSecureItem() && !item.getPinNumber().equals("")){
						sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort , item.getPinNumber());
					}else {
						sPcControl.socketConnect(item.getConnectIP(), connectPort);
					}
					item.setsPcControl(sPcControl);
				}
			}else{
				if(dManager.sPcControl != null){
					sPcControl = dManager.sPcControl;
					sPcControl.callbackDelay = delayTime;
					getGainCodeByte();
				}else {
					Logger.d(TAG , ">> item.getsPcControl() NULL Re Connect!!!!!<< ");

					// Unlike the all-connect branch, the old shared socket is closed before it is
					// replaced.
					if (sPcControl != null) {
						sPcControl.onDestroy();
						sPcControl = null;
					}
					sPcControl = new SoketControlPCLess(this);
					sPcControl.callbackDelay = delayTime;
					if(item.isSecureItem() && !item.getPinNumber().equals("")){
						sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort , item.getPinNumber());
					}else {
						sPcControl.socketConnect(item.getConnectIP(), connectPort);
					}
					dManager.sPcControl = sPcControl;
				}
			}
		}else{
			Logger.d(TAG , ">> Finish Item << ");
			// Counters are reset so that a later start begins again from the first item.
			currentItemStep = 0;
			currentStep = 0;
			if(saveFlag == 0){
				dManager.setItemArr(dManager.cloneArray(itemArr));
			}else if(saveFlag == 1){
				// The first pass copies the whole list; later passes only add clones of items
				// whose id is absent. For example, stored ids 0 and 1 with this pass holding 1 and
				// 2 add a clone of item 2 only.
				if(dManager.itemFirstArr == null){
					dManager.itemFirstArr = dManager.cloneArray(itemArr);
				}else{
					Item firstItem;
					ArrayList<Item> firstArr = dManager.itemFirstArr;
					try {
						for(int i = 0 ; i < itemArr.size(); i++){
							Item item = itemArr.get(i);
							firstItem = dManager.getItemCheckID(firstArr , item.getItemId());
							Logger.d(TAG , "firstItem" + " " + firstItem );
							if(firstItem == null){
								firstArr.add(item.clone());
							}
						}
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
			if(listener != null){
				Message msg = new Message();
				msg.what = Constants.Handler_PCLess_Read_Complet;
				msg.obj = Constants.Handler_Connect_SUCCESS;
				// handleMessage is called directly, so the listener runs on this thread rather
				// than through its queue.
				listener.handleMessage(msg);
			}
		}
	}

	SoketControlPCLess.SocketPCLReceiveData readRecever = new SoketControlPCLess.SocketPCLReceiveData(){
		@Override
		public void onReceiveData(byte[] data) {
			// Disarms the timeout set in sendReadGainInfo before the reply is handled.
			sPcControl.cancelTimeout();
			// A null or rejected reply reports failure with an "error" bundle and ends the chain;
			// the step counters keep their values.
			if(data != null && setCallbackData(data)){
				nextSendCmd();
			}else{
				Logger.d(TAG , "Nak");
				if(listener != null){
					Message msg = new Message();
					msg.what = Constants.Handler_PCLess_Read_Complet;
					msg.obj = Constants.Handler_Connect_FAIL;
					Bundle bundle = new Bundle();
					bundle.putString("error", "erro MDC Nak");
					msg.setData(bundle);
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
	 * Only replies whose first byte is 65 are accepted. A gain reply needs at least 5 bytes: bytes
	 * 3 and 4 form a big-endian value divided by 128, so 0x40, 0x00 gives 16384 / 128 = 128, while
	 * 0xFFFF maps to 512. A backlight reply uses byte 2 as it is.
	 */
	private boolean setCallbackData(byte[] data){
		int result = 0;
		if(data[0] == 65){
			if(currentStep != 3){
				if(data.length < 5)
					return false;
				result |= ((data[3] & 0xFF) << 8);
				result |= (data[4] & 0xFF);
				Logger.d(TAG , "::::::::::::: "+result);
				if(result == 0xFFFF){
					result = 512;
				}else{
					result = result / 128;
					Logger.d(TAG , "::::::::::::: >> " + result);
				}
			}else{
				if(data.length < 3)
					return false;
				result |= (data[2] & 0xFF);
				Logger.d(TAG , "::::::::::::: "+result);
			}

			if(currentStep == 0){
				item.setRGain(result);
			}else if(currentStep == 1){
				item.setGGain(result);
			}else if(currentStep == 2){
				item.setBGain(result);
			}else if(currentStep == 3){
				item.setBackLight(result);
			}
			return true;
		}else{
			return false;
		}
	}

	public void getGainCodeByte(){
		// Only the low 8 bits of id go into byte 2, so item id 255 gives 256, which is sent as
		// 0x00.
		int id = item.getItemId() + 1;
		Logger.d(TAG , ">> getDeviceInfo "+id+" << ");
		Logger.d(TAG , ">> getDeviceInfo "+item.getConnectIP()+" << ");
		// The receiver is registered before anything is sent, so the first reply reaches
		// readRecever.
		sPcControl.setReceiveCallback(readRecever);
		gainCodeByteArr = new ArrayList<byte[]>();

		byte[] redGainArr = READ_GAIN_CODE_RED;
		redGainArr[2] = (byte) (id & 0xFF);
		// The checksum is computed over the array with the previous checksum cleared to zero.
		redGainArr[redGainArr.length - 1] = 0x00;
		redGainArr[redGainArr.length - 1] = dManager.getChecksum(redGainArr);
		gainCodeByteArr.add(redGainArr);

		byte[] greenGainArr = READ_GAIN_CODE_GREEN;
		greenGainArr[2] = (byte) (id & 0xFF);
		greenGainArr[greenGainArr.length - 1] = 0x00;
		greenGainArr[greenGainArr.length - 1] = dManager.getChecksum(greenGainArr);
		gainCodeByteArr.add(greenGainArr);

		byte[] blueGainArr = READ_GAIN_CODE_BLUE;
		blueGainArr[2] = (byte) (id & 0xFF);
		blueGainArr[blueGainArr.length - 1] = 0x00;
		blueGainArr[blueGainArr.length - 1] = dManager.getChecksum(blueGainArr);
		gainCodeByteArr.add(blueGainArr);

		byte[] blGainArr = READ_GAIN_CODE_BACKLIGHT;
		blGainArr[2] = (byte) (id & 0xFF);
		blGainArr[blGainArr.length - 1] = 0x00;
		blGainArr[blGainArr.length - 1] = dManager.getChecksum(blGainArr);
		gainCodeByteArr.add(blGainArr);

		sendReadGainInfo();
	}

	private void nextSendCmd(){
		if(isStop){
			currentStep = 0;
			currentItemStep = 0;
			isStop = false;
			if(sPcControl != null) {
				sPcControl.onDestroy();
				if(!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
			return;
		}

		// The step is raised before the check, so after the backlight reply it becomes 4, which is
		// not below the size of 4, and the walk moves to the next item.
		currentStep++;
		Logger.d(TAG , "nextSendCmd  "+currentStep);
		if(gainCodeByteArr.size() > currentStep){
			sendReadGainInfo();
		}else{
			currentStep = 0;
			currentItemStep++;
			start();
		}
	}

	private void onDestroy(){

	}

	/**
	 * Bound to the main looper; a timeout reports failure to the listener without resetting the
	 * counters.
	 */
	private Handler timeout_CallbackHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case Constants.Handler_PCLess_TimeOut:
					if(listener != null){
						Message message = new Message();
						message.what = Constants.Handler_PCLess_Read_Complet;
						message.obj = Constants.Handler_Connect_FAIL;
						listener.handleMessage(message);
						onDestroy();
					}
					break;

				default:
					break;
			}
		};
	};

	private void sendReadGainInfo(){
		if(sPcControl != null){
			sPcControl.setTimeOut(timeout_CallbackHandler);
			// Android forbids network I/O on the main thread, so the send runs on its own thread;
			// currentStep is read when that thread runs.
			new Thread() {
				public void run() {
					sPcControl.sendMDC(gainCodeByteArr.get(currentStep));
				}
			}.start();
		}else{
			Logger.d(TAG , "sPcControl null");
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		if(message.what == Constants.Handler_Connect_Result){
			// The cast unboxes obj as an Integer, so any other object type there throws.
			if((int)message.obj == Constants.Handler_Connect_SUCCESS){
				getGainCodeByte();
			}else
				Logger.d(TAG , "Connect Fail");
		}

		// Returning false leaves the message marked as not handled.
		return false;
	}
}
