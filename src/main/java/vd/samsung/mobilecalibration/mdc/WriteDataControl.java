/*
 * Writes red, green and blue gain values to a list of devices over socket connections, one device
 * after another and one command frame at a time. start() picks the item at currentItemStep and
 * reuses or opens a socket for it. Once connected, getGainCodeByte() builds that item's frames
 * into gainCodeByteArr and sends the first. Each reply reaches writeRecever: an acknowledgement
 * advances currentStep through nextSendCmd(), which moves to the next item when the frames run
 * out, while a refusal or a timeout ends the run with a failure message to the listener. setInit
 * must be called before start() to supply the listener and items and to reset the counters.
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

/**
 * Passes itself to every socket it creates, and handleMessage() reacts to the connection results
 * it receives.
 */
public class WriteDataControl implements Handler.Callback {
	private Item item;
	public SoketControlPCLess sPcControl;
	private String TAG = "WriteDataControl";
	private Handler listener;
	/**
	 * currentStep indexes the frame being sent in gainCodeByteArr, and currentItemStep indexes the
	 * device being written in itemArr.
	 */
	private int currentStep = 0;
	private int currentItemStep = 0;
	/**
	 * When true, each item gets eight frames (three FPGA writes wrapped by EEPROM frames) instead
	 * of three.
	 */
	private boolean isSaved = false;
	/**
	 * When false, start() skips the item whose id matches the DataManager default id while
	 * calibration mode is on.
	 */
	private boolean isManual = false;
	private ArrayList<Item> itemArr;
	private String connectIP;
	/**
	 * Rebuilt for each item, and read by index from the sending thread.
	 */
	private ArrayList<byte[]> gainCodeByteArr = new ArrayList<byte[]>();

	/**
	 * Frame templates are changed in place by getGainCodeByte(). Byte 2 and the last byte are
	 * rewritten on every use, gain bytes go to 7 and 8 here and to 9 and 10 in the EEPROM colour
	 * frames, so no earlier value survives a rebuild.
	 */
	private final byte[] CODE_WRITE_FPGA_RED = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x05, (byte) 0x90, (byte) 0x00, (byte) 0x40,
			(byte) 0x00, (byte) 0x00, (byte) 0x00 };

	private final byte[] CODE_WRITE_FPGA_GREEN = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x05, (byte) 0x90, (byte) 0x00, (byte) 0x44,
			(byte) 0x00, (byte) 0x00, (byte) 0x00 };
	private final byte[] CODE_WRITE_FPGA_BLUE = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x05, (byte) 0x90, (byte) 0x00, (byte) 0x48,
			(byte) 0x00, (byte) 0x00, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_SET = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x04, (byte) 0x80, (byte) 0x00, (byte) 0x81,
			(byte) 0x00, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_SET_1 = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x04, (byte) 0x80, (byte) 0xC9, (byte) 0x00,
			(byte) 0x22, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_SET_2 = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x04, (byte) 0x80, (byte) 0xC9, (byte) 0x01,
			(byte) 0x22, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_SET_3 = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x04, (byte) 0x80, (byte) 0xC9, (byte) 0x02,
			(byte) 0x22, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_SET_4 = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x04, (byte) 0x80, (byte) 0xC9, (byte) 0x03,
			(byte) 0x22, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_RED = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x07, (byte) 0x81, (byte) 0xC9, (byte) 0x2C,
			(byte) 0x00, (byte) 0x40, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_GREEN = { (byte) 0xAA,
			(byte) 0xE1, (byte) 0x00, (byte) 0x07, (byte) 0x81, (byte) 0xC9,
			(byte) 0x3C, (byte) 0x00, (byte) 0x44, (byte) 0x00, (byte) 0x00,
			(byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_BLUE = { (byte) 0xAA, (byte) 0xE1,
			(byte) 0x00, (byte) 0x07, (byte) 0x81, (byte) 0xC9, (byte) 0x4C,
			(byte) 0x00, (byte) 0x48, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	private final byte[] CODE_WRITE_EEPROM_CHANGE = { (byte) 0xAA,
			(byte) 0xE1, (byte) 0x00, (byte) 0x04, (byte) 0x80, (byte) 0x00,
			(byte) 0x81, (byte) 0x01, (byte) 0x00 };

	private int connectPort = 1515;

	/**
	 * When true, every colour is written as 65535 and the item's own gains are ignored.
	 */
	private boolean isDefault = false;
	/**
	 * Set by stop() and cleared again once start() or nextSendCmd() acts on it.
	 */
	private boolean isStop = false;
	/**
	 * Copied to each socket's callbackDelay. Only the longer setInit overloads change it from 300.
	 */
	private int delayTime = 300;
	private DataManager dManager;

	public WriteDataControl() {
		super();
		dManager = DataManager.getInstance();
	}

	/**
	 * Builds four items, each with a single value set. start() uses these only when no list was
	 * supplied.
	 */
	private void testSetItemArr() {
		itemArr = new ArrayList<Item>();
		Item it = new Item(0);
		it.setRGain(512);
		it.setConnectIP("192.168.0.12");
		itemArr.add(it);

		Item it1 = new Item(1);
		it1.setGGain(512);
		it1.setConnectIP("192.168.0.11");
		itemArr.add(it1);

		Item it2 = new Item(2);
		it2.setBGain(512);
		it2.setConnectIP("192.168.0.9");
		itemArr.add(it2);

		Item it3 = new Item(3);
		it3.setBackLight(100);
		it3.setConnectIP("192.168.0.8");
		itemArr.add(it3);
	}

	/**
	 * All three overloads reset both counters and the stop flag, so a following start() begins
	 * again at the first frame of the first item.
	 */
	public void setInit(Handler _listener, ArrayList<Item> _itemArr,
			boolean _isDefault, boolean _isSaved) {
		listener = _listener;
		itemArr = _itemArr;
		connectIP = null;
		currentItemStep = 0;
		currentStep = 0;
		isDefault = _isDefault;
		isStop = false;
		delayTime = 300;
		isSaved = _isSaved;
		isManual = false;
	}

	public void setInit(Handler _listener, ArrayList<Item> _itemArr,
			boolean _isDefault, int _delayTime, boolean _isSaved) {
		listener = _listener;
		itemArr = _itemArr;
		connectIP = null;
		currentItemStep = 0;
		currentStep = 0;
		isDefault = _isDefault;
		isStop = false;
		delayTime = _delayTime;
		isSaved = _isSaved;
		isManual = false;
	}

	public void setInit(Handler _listener, ArrayList<Item> _itemArr,
			boolean _isDefault, int _delayTime, boolean _isSaved,
			boolean _isManual) {
		listener = _listener;
		itemArr = _itemArr;
		connectIP = null;
		currentItemStep = 0;
		currentStep = 0;
		isDefault = _isDefault;
		isStop = false;
		delayTime = _delayTime;
		isSaved = _isSaved;
		isManual = _isManual;
	}

	/**
	 * Only raises a flag, so a frame already sent is not cancelled and its reply is still handled.
	 */
	public void stop() {
		isStop = true;
	}

	public void start() {
		Logger.d(TAG, ">> start<< ");
		if (itemArr == null) {
			Logger.d(TAG, ">> itemArr NULL   !!!!!!!!! << ");
			testSetItemArr();
		}
		if (isStop) {
			
			currentStep = 0;
			currentItemStep = 0;
			isStop = false;
			if (sPcControl != null) {
				sPcControl.onDestroy();
				if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
		} else {
			if (currentItemStep < itemArr.size()) {
				Logger.d(TAG, ">> Next Item << ");
				item = itemArr.get(currentItemStep);
				Logger.d(TAG,">> dManager.isCalMode() << " + dManager.isCalMode());
				Logger.d(TAG,">> dManager.getDefaultId() << " + dManager.getDefaultId());
				Logger.d(TAG,">> item.getItemId() << " + item.getItemId());
				// The skipped item adds no frames. The recursive call moves straight on, and once
				// it passes the last item it reports completion.
				if (dManager.isCalMode()
						&& dManager.getDefaultId() == item.getItemId()&&!isManual) {
					currentItemStep += 1;
					start();
				} else {
					// In all-connect mode each item keeps its own socket; otherwise one socket
					// held by DataManager is shared by every item.
					if (dManager.isAllConnect()) {
						// An open socket is reused, and frames are built at once without waiting
						// for a connection result.
						if (item.getsPcControl() != null) {
							sPcControl = item.getsPcControl();
							getGainCodeByte();
						} else {
							Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
							if (sPcControl != null) {
								// The previous item keeps its own socket: it is let go, not closed.
								sPcControl = null;
							}
							// Frames for this item are built later, when handleMessage() receives
							// a successful Connect_Result.
							sPcControl = new SoketControlPCLess(this);
							sPcControl.callbackDelay = delayTime;
							// The PIN-based connect is used only for secure items whose PIN is not
							// empty.
							if (item.isSecureItem()
									&& !item.getPinNumber().equals("")) {
								sPcControl.socketConnectSecurePin(
										item.getConnectIP(), connectPort, item.getPinNumber());
							} else {
								sPcControl.socketConnect(
										item.getConnectIP(), connectPort);
							}
							item.setsPcControl(sPcControl);
						}

					} else {
						// Unlike the branch above, an older socket of this class is closed before
						// a new shared one replaces it.
						if (dManager.sPcControl != null) {
							sPcControl = dManager.sPcControl;
							sPcControl.callbackDelay = delayTime;
							getGainCodeByte();
						} else {
							Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
							if (sPcControl != null) {
								sPcControl.onDestroy();
								sPcControl = null;
							}
							sPcControl = new SoketControlPCLess(this);
							sPcControl.callbackDelay = delayTime;
							if (item.isSecureItem()
									&& !item.getPinNumber().equals("")) {
								sPcControl.socketConnectSecurePin(
										item.getConnectIP(), connectPort, item.getPinNumber());
							} else {
								sPcControl.socketConnect(
										item.getConnectIP(), connectPort);
							}
							dManager.sPcControl = sPcControl;
						}
					}
			}
		} else {
			// Counters are reset so the same item list can be written again by calling start().
			Logger.d(TAG, ">> Finish Item << ");
			currentItemStep = 0;
			currentStep = 0;
			if (listener != null) {
				// The listener is called directly rather than sent the message, so it runs on the
				// calling thread.
				Message msg = new Message();
				msg.what = Constants.Handler_PCLess_Write_Complet;
				msg.obj = Constants.Handler_Connect_SUCCESS;
				listener.handleMessage(msg);
			}
		}
		}
	}

	/**
	 * Only the first byte is checked, and an empty array would throw.
	 */
	private boolean checkACK(byte[] data) {
		if (data[0] == 'A') {
			return true;
		}
		return false;
	}

	SoketControlPCLess.SocketPCLReceiveData writeRecever = new SoketControlPCLess.SocketPCLReceiveData() {

		@Override
		public void onReceiveData(byte[] _data) {
			// The timeout is cancelled first so a late timer cannot report failure after the reply
			// has been handled.
			sPcControl.cancelTimeout();
			if (checkACK(_data)) {
				nextSendCmd();
			} else {
				Logger.d(TAG, "Nak");
				if (listener != null) {
					Message msg = new Message();
					msg.what = Constants.Handler_PCLess_Write_Complet;
					msg.obj = Constants.Handler_Connect_FAIL;
					Bundle b = new Bundle();
					b.putString("error", "erro MDC Nak");
					msg.setData(b);
					listener.handleMessage(msg);
					onDestroy();
				}
			}
		}

		@Override
		public void onReceiveTLSData(String _parser) {
		}

		@Override
		public void onReceiveDataException(IOException _e) {
		}
	};
	/**
	 * Bound to the main looper, so a timeout failure reaches the listener on the main thread
	 * whatever thread armed it.
	 */
	private Handler timeout_CallbackHandler = new Handler(
			Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == Constants.Handler_PCLess_TimeOut) {
				if (listener != null) {
					Message m = new Message();
					m.what = Constants.Handler_PCLess_Write_Complet;
					m.obj = Constants.Handler_Connect_FAIL;
					listener.handleMessage(m);
					onDestroy();
				}
			}
		};
	};

	/**
	 * The device id is one more than the item id, e.g. item 0 is written as id 1, and only its low
	 * eight bits go into byte 2.
	 */
	private void getGainCodeByte() {
		int id;
		id = item.getItemId() + 1;

		Logger.d(TAG, ">> getDeviceInfo " + id + " << ");
		Logger.d(TAG, ">> isDefault " + isDefault + " << ");
		Logger.d(TAG, ">> item.getRGain() " + item.getRGain() + " << ");
		Logger.d(TAG, ">> item.getGGain() " + item.getGGain() + " << ");
		Logger.d(TAG, ">> item.getBGain() " + item.getBGain() + " << ");

		// Gains are scaled by 128, with 512 mapped to one less so it fits in 16 bits. For example
		// 512 gives 65535, and 256 gives 32768.
		int redGain = (isDefault) ? 65535 : (item.getRGain() == 512) ? (item
				.getRGain() * 128) - 1 : (item.getRGain() * 128);
		Logger.d(TAG, ">> redGain " + redGain + " << ");
		int greenGain = (isDefault) ? 65535 : (item.getGGain() == 512) ? (item
				.getGGain() * 128) - 1 : (item.getGGain() * 128);
		Logger.d(TAG, ">> greenGain " + greenGain + " << ");
		int blueGain = (isDefault) ? 65535 : (item.getBGain() == 512) ? (item
				.getBGain() * 128) - 1 : (item.getBGain() * 128);
		Logger.d(TAG, ">> blueGain " + blueGain + " << ");
		// Big-endian split, e.g. 32768 becomes 0x80 then 0x00, and 65535 becomes 0xFF then 0xFF.
		byte[] redByteArr = { (byte) ((redGain & 0xFF00) >> 8),
				(byte) (redGain & 0xFF) };
		byte[] greenByteArr = { (byte) ((greenGain & 0xFF00) >> 8),
				(byte) (greenGain & 0xFF) };
		byte[] blueByteArr = { (byte) ((blueGain & 0xFF00) >> 8),
				(byte) (blueGain & 0xFF) };

		// The receive callback must be set before the first frame is sent, or the reply would not
		// drive nextSendCmd().
		sPcControl.setReceiveCallback(writeRecever);
		gainCodeByteArr = new ArrayList<byte[]>();

		if (isSaved == true) {
			// tempArr is the template field itself, not a copy, so the list holds the same arrays
			// that the next item will overwrite.
			byte[] tempArr = CODE_WRITE_EEPROM_SET;
			tempArr[2] = (byte) (id & 0xFF);
			// The last byte is cleared so getChecksum is never given a checksum left over from an
			// earlier build.
			tempArr[tempArr.length - 1] = (byte) 0;
			tempArr[tempArr.length - 1] = dManager.getChecksum(tempArr);
			gainCodeByteArr.add(tempArr);
		}

		byte[] tempArr1 = CODE_WRITE_FPGA_RED;
		tempArr1[2] = (byte) (id & 0xFF);
		tempArr1[7] = redByteArr[0];
		tempArr1[8] = redByteArr[1];
		tempArr1[tempArr1.length - 1] = 0;
		tempArr1[tempArr1.length - 1] = dManager.getChecksum(tempArr1);
		gainCodeByteArr.add(tempArr1);

		byte[] tempArr2 = CODE_WRITE_FPGA_GREEN;
		tempArr2[2] = (byte) (id & 0xFF);
		tempArr2[7] = greenByteArr[0];
		tempArr2[8] = greenByteArr[1];
		tempArr2[tempArr2.length - 1] = 0;
		tempArr2[tempArr2.length - 1] = dManager.getChecksum(tempArr2);
		gainCodeByteArr.add(tempArr2);

		byte[] tempArr3 = CODE_WRITE_FPGA_BLUE;
		tempArr3[2] = (byte) (id & 0xFF);
		tempArr3[7] = blueByteArr[0];
		tempArr3[8] = blueByteArr[1];
		tempArr3[tempArr3.length - 1] = 0;
		tempArr3[tempArr3.length - 1] = dManager.getChecksum(tempArr3);
		gainCodeByteArr.add(tempArr3);

		// Sent after the FPGA writes, with EEPROM_CHANGE as the final frame of the item.
		if (isSaved == true) {

			byte[] tempArr4 = CODE_WRITE_EEPROM_RED;
			tempArr4[2] = (byte) (id & 0xFF);
			tempArr4[9] = redByteArr[0];
			tempArr4[10] = redByteArr[1];
			tempArr4[tempArr4.length - 1] = 0;
			tempArr4[tempArr4.length - 1] = dManager.getChecksum(tempArr4);
			gainCodeByteArr.add(tempArr4);

			byte[] tempArr5 = CODE_WRITE_EEPROM_GREEN;
			tempArr5[2] = (byte) (id & 0xFF);
			tempArr5[9] = greenByteArr[0];
			tempArr5[10] = greenByteArr[1];
			tempArr5[tempArr5.length - 1] = 0;
			tempArr5[tempArr5.length - 1] = dManager.getChecksum(tempArr5);
			gainCodeByteArr.add(tempArr5);

			byte[] tempArr6 = CODE_WRITE_EEPROM_BLUE;
			tempArr6[2] = (byte) (id & 0xFF);
			tempArr6[9] = blueByteArr[0];
			tempArr6[10] = blueByteArr[1];
			tempArr6[tempArr6.length - 1] = 0;
			tempArr6[tempArr6.length - 1] = dManager.getChecksum(tempArr6);
			gainCodeByteArr.add(tempArr6);

			byte[] tempArr7 = CODE_WRITE_EEPROM_CHANGE;
			tempArr7[2] = (byte) (id & 0xFF);
			tempArr7[tempArr7.length - 1] = 0;
			tempArr7[tempArr7.length - 1] = dManager.getChecksum(tempArr7);
			gainCodeByteArr.add(tempArr7);
		}

		// Sends frame 0; every later frame is sent only after the previous one is acknowledged.
		sendWriteGainInfo();
	};

	private void nextSendCmd() {
		// A stop request takes effect only here or in start(). Counters are reset and the socket
		// is closed and dropped from where it was kept, but the listener gets no message.
		if (isStop) {
			currentStep = 0;
			currentItemStep = 0;
			isStop = false;
			if (sPcControl != null) {
				sPcControl.onDestroy();
				if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
		} else {
			// For example, with three frames the third acknowledgement raises currentStep to 3,
			// which is not below the list size, so the item is finished.
			currentStep += 1;
			Logger.d(TAG, "nextSendCmd  " + currentStep);
			if (gainCodeByteArr.size() > currentStep)
				sendWriteGainInfo();
			else {
				onDestroy();
				currentStep = 0;
				// Moving to the next item is done by calling start() again, which decides between
				// the next device and completion.
				currentItemStep += 1;
				start();
			}
		}
	};

	private void onDestroy() {
	}

	private void sendWriteGainInfo() {
		// setTimeOut is called before each send, so every frame gets its own timeout window.
		if (sPcControl != null) {
			sPcControl.setTimeOut(timeout_CallbackHandler);
			// The send runs off the caller's thread. The thread reads currentStep only when it
			// runs, not when it is created.
			Thread thread = new Thread() {
				public void run() {
					sPcControl.sendMDC(gainCodeByteArr.get(currentStep));
				};
			};
			thread.start();
		} else {
			Logger.d(TAG, "sPcControl null");
		}
	}

	@Override
	public boolean handleMessage(Message m) {
		// Only Connect_Result is handled. On failure the same message is passed on to the listener
		// unchanged, and no further item is tried.
		if (m.what == Constants.Handler_Connect_Result) {
			if ((int) m.obj == Constants.Handler_Connect_SUCCESS) {
				getGainCodeByte();
			} else {
				Logger.d(TAG, "Connect Fail");
				if (listener != null) {
					listener.handleMessage(m);
				}
			}
		}
		// Returning false tells a Handler that uses this callback to run its own handleMessage as
		// well.
		return false;
	}
}
