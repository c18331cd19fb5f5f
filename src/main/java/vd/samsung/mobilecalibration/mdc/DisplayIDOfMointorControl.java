package vd.samsung.mobilecalibration.mdc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.mobilecalibration.Constants;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.SoketControlPCLess;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * Cycles through itemArr and sends an MDC 0xB9 command to each display. DisplayIDArr index 0 is
 * the on command, used while showing, and index 1 is the off command, used after end(). Each reply
 * drives the next send, so the loop advances one item per acknowledged frame.
 */
public class DisplayIDOfMointorControl implements Handler.Callback {
	private String TAG = "DisplayIDOfMointorControl";

	private ArrayList<Item> itemArr;
	private int currentItemStep = 0;
	private Item item;
	private String connectIP;
	private int connectPort;

	private SoketControlPCLess sPcControl;
	private ArrayList<byte[]> DisplayIDArr = new ArrayList<byte[]>();

	private final byte DISPLAYING_ID_OF_MONITOR = (byte) 0xB9;
	private Timer mTimer;
	public boolean isShowIDStop = false;
	private int currentONOFFIdx = 0;

	private Handler listener;
	private DataManager dManager;
	private boolean isStop = false;

	public DisplayIDOfMointorControl() {
		connectPort = 1515;
		dManager = DataManager.getInstance();
	}

	private boolean isShowing = false;

	/**
	 * Switches back to the on command, clears any pending end() and starts again from the first
	 * item. The list is kept by reference, not copied.
	 */
	public void setConnectItems(ArrayList<Item> _itemArr) {
		itemArr = _itemArr;
		currentONOFFIdx = 0;
		currentItemStep = 0;
		isShowIDStop = false;
		connectIP = null;
	}

	public void setListener(Handler _listener) {
		listener = _listener;
	}

	public void start() {
		Logger.d(TAG, ">> start<< ");

		if (itemArr == null) {
			testSetItemArr();
		}

		// stop() only takes effect here or at the next reply. The step is reset, the connection is
		// destroyed and dropped from where it was kept, isStop is cleared, and the listener gets no
		// message.
		if (isStop) {
			currentItemStep = 0;
			isStop = false;
			if (sPcControl != null) {
				sPcControl.onDestroy();
				// nextSendCmd has already moved item on, so the item that kept it is looked up.
				if (!dManager.isAllConnect()) dManager.sPcControl = null;
				else for (Item it : itemArr) if (it.getsPcControl() == sPcControl) it.setsPcControl(null);
			}
			return;
		}

		isShowing = true;
		item = itemArr.get(currentItemStep);

		// When all displays are connected, each item keeps its own connection. Otherwise every
		// item shares dManager.sPcControl.
		if (dManager.isAllConnect()) {
			if (item.getsPcControl() != null) {
				sPcControl = item.getsPcControl();
				getDisplayByteCode();
			} else {
				Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
				socketResetConnect();
				item.setsPcControl(sPcControl);
			}
		} else {
			if (dManager.sPcControl != null) {
				sPcControl = dManager.sPcControl;
				sPcControl.callbackDelay = 0;
				getDisplayByteCode();
			} else {
				Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
				socketResetConnect();
				dManager.sPcControl = sPcControl;
			}
		}
	}

	/**
	 * The new connection reports back through handleMessage, where what 0 with obj 1 builds and
	 * sends the commands. A secure item needs a non-null PIN, and an empty PIN falls back to a
	 * plain connect.
	 */
	private void socketResetConnect() {
		if (sPcControl != null) {
			// In all-connect mode it is the previous item's own connection, which that item keeps.
			if (!dManager.isAllConnect()) sPcControl.onDestroy();
			sPcControl = null;
		}
		sPcControl = new SoketControlPCLess(this);
		if (item.isSecureItem() && !item.getPinNumber().equals("")) {
			sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort,
					item.getPinNumber());
		} else {
			sPcControl.socketConnect(item.getConnectIP(), connectPort);
		}

	}

	public void stop() {
		isStop = true;
	}

	/**
	 * From here on each item is sent the off command, from item 0. The listener gets what 0x10 with
	 * obj 1 once the step wraps back to item 0, or with obj 0 when a display does not answer.
	 */
	public void end() {
		Logger.d(TAG, ">> end<< ");
		isShowIDStop = true;
		currentONOFFIdx = 1;
		currentItemStep = 0;
		// A loop halted by a refusal or a missing reply waits for nothing, so the off round starts here.
		if (!isShowing) {
			start();
		}
	}

	SoketControlPCLess.SocketPCLReceiveData stopRecever = new SoketControlPCLess.SocketPCLReceiveData() {

		@Override
		public void onReceiveData(byte[] data) {
			sPcControl.cancelTimeout();
			if (checkSuccess(data)) {
				nextSendCmd();
			} else {
				Logger.d(TAG, "Nak");
				nextSendCmd();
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
	 * data must hold at least three bytes. Only a first byte of 0x41 counts as success, and after
	 * end() a reply whose third byte is 1 also counts as failure.
	 */
	private boolean checkSuccess(byte[] data) {
		if (data[0] == 0x41) {
			if (data[2] == 1) {
				if (isShowIDStop) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public void getDisplayByteCode() {
		// The display ID is the item id plus one, so item 0 is sent as ID 1. Only the low byte
		// goes out, so an id of 256 would be sent as 0.
		int id = item.getItemId() + 1;
		Logger.d(TAG, ">> getDeviceInfo " + id + " << ");
		Logger.d(TAG, ">> getDeviceInfo " + item.getConnectIP() + " << ");
		sPcControl.setReceiveCallback(displayIDRecever);
		DisplayIDArr = new ArrayList<byte[]>();

		byte[] onArr = { (byte) 0xAA, DISPLAYING_ID_OF_MONITOR,
				(byte) (id & 0xff), (byte) 0x01, (byte) 0x01, (byte) 0x00 };
		// The checksum byte is still 0x00 when getChecksum reads the array.
		onArr[onArr.length - 1] = dManager.getChecksum(onArr);
		DisplayIDArr.add(onArr);

		byte[] offArr = { (byte) 0xAA, DISPLAYING_ID_OF_MONITOR,
				(byte) (id & 0xff), (byte) 0x01, (byte) 0x00, (byte) 0x00 };
		offArr[offArr.length - 1] = dManager.getChecksum(offArr);
		DisplayIDArr.add(offArr);

		sendDisplayON();
	}

	SoketControlPCLess.SocketPCLReceiveData displayIDRecever = new SoketControlPCLess.SocketPCLReceiveData() {

		@Override
		public void onReceiveData(byte[] data) {

			sPcControl.cancelTimeout();
			Logger.d(TAG, "diplayCallback checkSuccess");
			if (checkSuccess(data)) {
				nextSendCmd();
			} else {
				Logger.d(TAG, "Nak");
				// A failed reply sends nothing further, so the loop halts there until end() or a new
				// start. After end(), an ACK still showing the ID answers an on command sent before
				// it, so the off round starts at item 0.
				isShowing = false;
				if (isShowIDStop && data[0] == 0x41) {
					start();
				} else if (isShowIDStop) {
					if (listener != null) {
						Message msg = new Message();
						msg.what = Constants.Handler_PCLess_ShowStop_Complet;
						msg.obj = Constants.Handler_Connect_SUCCESS;
						// handleMessage is called directly, not posted, so it runs on whatever
						// thread delivered the reply.
						listener.handleMessage(msg);
					}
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

	private void nextSendCmd() {
		Logger.d(TAG, "nextSendCmd");
		if (isStop) {
			currentItemStep = 0;
			isStop = false;
			if (sPcControl != null) {
				sPcControl.onDestroy();
				if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
			return;
		}
		Logger.d(TAG, "nextSendCmd isShowIDStop " + isShowIDStop);
		// End phase: each remaining item is sent the off command once, and wrapping to item 0
		// reports completion.
		if (isShowIDStop) {
			currentItemStep++;
			if (currentItemStep >= itemArr.size()) {
				currentItemStep = 0;
			}
			item = itemArr.get(currentItemStep);

			if (currentItemStep != 0) {
				start();
			} else {
				isShowing = false;
				if (listener != null) {
					Message msg = new Message();
					msg.what = Constants.Handler_PCLess_ShowStop_Complet;
					msg.obj = Constants.Handler_Connect_SUCCESS;
					listener.handleMessage(msg);
				}
			}

		} else {
			
			currentItemStep++;
			isShowing = true;
			if (currentItemStep >= itemArr.size()) {
				currentItemStep = 0;
			}
			item = itemArr.get(currentItemStep);

			if(currentItemStep == 0){
				// all items done: wait a second before the next round
				mTimer = new Timer();
				TimerTask myTask = new TimerTask() {
					public void run() {
						Logger.d(TAG, "nextSendCmd mTimer " + isShowIDStop);
						// This is a one-shot timer, so cancelling it inside run ends its thread
						// after this task. start() runs on that timer thread, and after an end()
						// during the pause it sends the off round from item 0.
						mTimer.cancel();
						start();
					}
				};
				mTimer.schedule(myTask, 1000);
				
				
			}else{
				
				start();
				
			}
			
		}
	}

	private void sendDisplayON() {
		if (sPcControl != null) {
			sPcControl.setTimeOut(timeout_CallbackHandler);
			// The frame is chosen here, so a send begun before end() stays on and its reply
			// restarts the off round from item 0.
			final byte[] frame = DisplayIDArr.get(currentONOFFIdx);
			new Thread() {
				public void run() {
					sPcControl.sendMDC(frame);
				}
			}.start();
		} else {
			Logger.d(TAG, "sPcControl null");
		}
	}

	private Handler timeout_CallbackHandler = new Handler(
			Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.Handler_PCLess_TimeOut:
				// No reply came (a lost link or a silent display): the loop halts there, as on a
				// refusal, and after end() the listener is told the shutdown failed.
				isShowing = false;
				if (isShowIDStop && listener != null) {
					Message m = new Message();
					m.what = Constants.Handler_PCLess_ShowStop_Complet;
					m.obj = Constants.Handler_Connect_FAIL;
					listener.handleMessage(m);
				}
				break;
			}
		}
	};

	@Override
	public boolean handleMessage(Message message) {

		if (message.what == Constants.Handler_Connect_Result) {
			// obj must be a non-null Integer, because unboxing null throws.
			if ((Integer) message.obj == Constants.Handler_Connect_SUCCESS) {
				getDisplayByteCode();
			}
		}
		return false;
	}

	public boolean isShowing() {
		return isShowing;
	}

	private void testSetItemArr() {
		itemArr = new ArrayList<Item>();

		Item it = new Item(0);
		String ip = "192.168.0.12";
		it.setConnectIP(ip);
		itemArr.add(it);

		it = new Item(1);
		ip = "192.168.0.11";
		it.setConnectIP(ip);
		itemArr.add(it);

		it = new Item(2);
		ip = "192.168.0.9";
		it.setConnectIP(ip);
		itemArr.add(it);

		it = new Item(3);
		ip = "192.168.0.8";
		it.setConnectIP(ip);
		itemArr.add(it);

	}

}
