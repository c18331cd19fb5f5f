/*
 * Runs a test pattern across a list of displays, one display at a time, by sending MDC frames over
 * a socket connection, then tells a Handler listener that the round has finished. setInit sets the
 * items and a status. start then picks the current item and either reuses a connection, kept per
 * item or shared through DataManager, or opens a new one whose result comes back through
 * handleMessage. getPatternDisplayByte builds the item's frames, and sendPatternDisplay sends one
 * of them on a new thread. An ACK reply leads to nextSendCmd, which either sends the next frame or
 * moves on to the next item by calling start again. A refusal, a timeout or a failed connection
 * ends the round with a failure message instead.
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

public class PatternDisplayControl implements Handler.Callback {
	private String TAG = "PatternDisplayControl";

	private ArrayList<Item> itemArr;
	private int currentItemStep = 0;
	private Item item;
	private String connectIP;
	/**
	 * Selects the frame in patternByteArr: 0 sends the off frame and then the white or gray frame
	 * to each item, and 1 sends only the off frame.
	 */
	private int patturnStatus = 0;
	/**
	 * Used only with status 0: it is 0 before the off frame goes out, 1 once the off frame has
	 * been sent, and 2 after the white or gray frame has been sent for the current item.
	 */
	private int offAndWhiteCnt = 0;
	private int connectPort;

	public SoketControlPCLess sPcControl;
	/**
	 * Rebuilt for each item with two entries: index 0 holds the white or gray frame and index 1
	 * holds the off frame.
	 */
	private ArrayList<byte[]> patternByteArr = new ArrayList<byte[]>();
	/**
	 * Byte 2 (the ID) and the last byte (the checksum) are written in by getPatternDisplayByte
	 * before the frame is sent.
	 */
	private final byte[] PATTERN_DISPLAY_CODE_WHITE = {
			(byte) 0xaa,
			(byte) 0xe1,
			0x00,// ID
			0x21,
			(byte) 0x90,
			0x00,
			(byte) 0xe5,
			0x00,
			0x00,
			0x00,
			(byte) 0xe6,
			0x03,
			(byte) 0xc0,
			0x00,
			(byte) 0xe7,
			0x00,
			0x00,
			0x00,
			(byte) 0xe8,
			0x04,
			0x38,
			0x00,
			0x51,
			0x03,
			(byte) 0xfc, // 0x51 0x03fc
			0x00,
			0x5e, // 0x5e 0x03fc
			0x03,
			(byte) 0xfc,
			0x00,
			0x5f, // 0x5f 0x03fc
			0x03,
			(byte) 0xfc,
			0x00,
			0x50,
			0x00,
			0x04, // Gamma
			0x00, // checksum
	};
	private final byte[] PATTERN_DISPLAY_CODE_GRAY = {
			(byte) 0xaa,
			(byte) 0xe1,
			0x00,// ID
			0x21,
			(byte) 0x90,
			0x00,
			(byte) 0xe5,
			0x00,
			0x00,
			0x00,
			(byte) 0xe6,
			0x03,
			(byte) 0xc0,
			0x00,
			(byte) 0xe7,
			0x00,
			0x00,
			0x00,
			(byte) 0xe8,
			0x04,
			0x38,
			0x00,
			0x51,
			0x02,
			(byte) 0xc4, // 0x51 02c4
			0x00,
			0x5e, // 0x5e 02c4
			0x02,
			(byte) 0xc4,
			0x00,
			0x5f, // 0x5f 02c4
			0x02,
			(byte) 0xc4,
			0x00,
			0x50,
			0x00,
			0x0d, // Gamma 13
			0x00, // checksum
	};
	private final byte[] PATTERN_DISPLAY_CODE_OFF = {
			(byte) 0xaa, (byte) 0xe1, 0x00,// ID
			0x21,
			(byte) 0x90,
			0x00,
			(byte) 0xe5,
			0x00,
			0x00,
			0x00,
			(byte) 0xe6,
			0x03,
			(byte) 0xc0,
			0x00,
			(byte) 0xe7,
			0x00,
			0x00,
			0x00,
			(byte) 0xe8,
			0x04,
			0x38,
			0x00,
			0x51,
			0x00,
			0x00, // R Gain 0
			0x00,
			0x5e, // G Gain 0
			0x00,
			0x00,
			0x00,
			0x5f, // B Gain 0
			0x00,
			0x00,
			0x00,
			0x50,
			0x00,
			0x00, // Gamma 0
			0x00, // checksum
	};
	private final byte[] PATTERN_DISPLAY_CODE_VMR = {
			(byte) 0xaa,
			(byte) 0xe1,
			0x00,// ID
			0x21,
			(byte) 0x90,
			0x00,
			(byte) 0xe5,
			0x00,
			0x00,
			0x00,
			(byte) 0xe6,
			0x03,
			(byte) 0xc0,
			0x00,
			(byte) 0xe7,
			0x00,
			0x00,
			0x00,
			(byte) 0xe8,
			0x04,
			0x38,
			0x00,
			0x51,
			0x00,
			0x00, // R Gain 0
			0x00,
			0x5e, // G Gain 0
			0x00,
			0x00,
			0x00,
			0x5f, // B Gain 0
			0x00,
			0x00,
			0x00,
			0x50,
			0x00,
			0x0d, // Gamma 13
			0x00, // checksum
	};

	private final byte[] PATTERN_DISPLAY_CODE_VMR2 = {
			(byte) 0xaa,
			(byte) 0xe1,
			0x00,// ID
			0x21,
			(byte) 0x90,
			0x00,
			(byte) 0xe5,
			0x00,
			0x00,
			0x00,
			(byte) 0xe6,
			0x03,
			(byte) 0xc0,
			0x00,
			(byte) 0xe7,
			0x00,
			0x00,
			0x00,
			(byte) 0xe8,
			0x04,
			0x38,
			0x00,
			0x51,
			0x03,
			(byte) 0xfc, // 0x51 0x03fc
			0x00,
			0x5e, // 0x5e 0x03fc
			0x03,
			(byte) 0xfc,
			0x00,
			0x5f, // 0x5f 0x03fc
			0x03,
			(byte) 0xfc,
			0x00,
			0x50,
			0x00,
			0x0e, // Gamma 14
			0x00, // checksum
	};

	private boolean isStop = false;
	private Handler listener;
	private DataManager dManager;

	public PatternDisplayControl() {
		connectPort = 1515;
		dManager = DataManager.getInstance();
	}

	/**
	 * Must be called before start for each round. offAndWhiteCnt is reset only for status 0,
	 * because status 1 never reads it.
	 */
	public void setInit(Handler _listener, ArrayList<Item> _itemArr, int status) {
		listener = _listener;
		itemArr = _itemArr;
		connectIP = null;
		currentItemStep = 0;
		patturnStatus = status;
		if (patturnStatus == 0) {
			offAndWhiteCnt = 0;
		}
		isStop = false;
	}

	public void stop() {
		isStop = true;
	}

	public void start() {
		Logger.d(TAG, ">> start<< ");
		if (itemArr == null) {
			testSetItemArr();
			Logger.d(TAG, ">> itemArr NULL !!!!!!!!<< ");
		}
		// A pending stop() resets the step and destroys the connection, dropping it from where it
		// was kept, without notifying the listener.
		if (isStop) {
			currentItemStep = 0;
			isStop = false;
			if (sPcControl != null) {
				sPcControl.onDestroy();
				// In all-connect mode, item is the item whose connection is being destroyed, so
				// its reference is cleared and the next start reconnects it.
				if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
			return;
		}
		// When the step has run past the last item, the round is complete and the listener is told
		// which status finished.
		if (currentItemStep < itemArr.size()) {
			Logger.d(TAG, ">> Next Item << ");
			item = itemArr.get(currentItemStep);

			if (dManager.isAllConnect()) {
				if (item.getsPcControl() != null) {
					sPcControl = item.getsPcControl();
					sPcControl.callbackDelay = 0;
					getPatternDisplayByte();
				} else {
					Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
					if (sPcControl != null) {
						// The previous item keeps its own connection: it is let go, not destroyed.
						sPcControl = null;
					}
					sPcControl = new SoketControlPCLess(this);
					if (item.isSecureItem() && !item.getPinNumber().equals("")) {
						sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort,
								item.getPinNumber());
					} else {
						sPcControl.socketConnect(item.getConnectIP(), connectPort);
					}
					// The new connection is stored at once, but frames are built only after
					// handleMessage sees a successful connect result.
					item.setsPcControl(sPcControl);
				}
			} else {
				if (dManager.sPcControl != null) {
					sPcControl = dManager.sPcControl;
					sPcControl.callbackDelay = 0;
					getPatternDisplayByte();
				} else {
					Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
					// In shared mode the one connection is replaced, so the old one is destroyed
					// rather than leaked.
					if (sPcControl != null) {
						sPcControl.onDestroy();
						sPcControl = null;
					}
					sPcControl = new SoketControlPCLess(this);
					if (item.isSecureItem() && !item.getPinNumber().equals("")) {
						sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort,
								item.getPinNumber());
					} else {
						sPcControl.socketConnect(item.getConnectIP(), connectPort);
					}
					dManager.sPcControl = sPcControl;
				}
			}
		} else {

			Logger.d(TAG, ">> Finish Item << ");
			currentItemStep = 0;
			if (listener != null) {
				Message msg = new Message();
				if (patturnStatus == 0) {
					msg.what = Constants.Handler_PCLess_PetternDisplay_Complet;
				} else {
					msg.what = Constants.Handler_PCLess_PetternDisplay_OFF_Complet;
				}
				msg.obj = Constants.Handler_Connect_SUCCESS;
				listener.handleMessage(msg);
			}
		}
	}

	SoketControlPCLess.SocketPCLReceiveData patternRecever = new SoketControlPCLess.SocketPCLReceiveData() {

		@Override
		public void onReceiveData(byte[] data) {

			sPcControl.cancelTimeout();
			// An ACK is any reply whose first byte is 0x41. Anything else stops the round and
			// reports a failure, with an error string in the bundle.
			if (checkACK(data)) {
				nextSendCmd();
			} else {
				Logger.d(TAG, "Nak");
				if (listener != null) {
					Message msg = new Message();
					if (patturnStatus == 0) {
						msg.what = Constants.Handler_PCLess_PetternDisplay_Complet;
					} else {
						msg.what = Constants.Handler_PCLess_PetternDisplay_OFF_Complet;
					}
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

	private boolean checkACK(byte[] data) {
		if (data[0] == 0x41) {
			return true;
		} else {
			return false;
		}
	}

	public void getPatternDisplayByte() {
		// Display IDs are one-based, so item 0 is addressed as ID 1, and only the low byte is
		// placed in the frame.
		int id = item.getItemId() + 1;
		Logger.d(TAG, ">> getDeviceInfo " + id + " << ");

		Logger.d(TAG, ">> getDeviceInfo " + item.getConnectIP() + " << ");
		sPcControl.setReceiveCallback(patternRecever);
		patternByteArr = new ArrayList<byte[]>();
		// Displays whose model number has 0x61 or 0x6E as its second byte get the gray frame. Any
		// other display, or one with no model number, gets the white frame.
		if (item.getDevcieModelNumber() != null
				&& (item.getDevcieModelNumber()[1] == 0x61 || item.getDevcieModelNumber()[1] == 0x6E)) {
			byte[] patterArr = PATTERN_DISPLAY_CODE_GRAY;
			// The constant array itself is patched in place, so each item overwrites the ID and
			// checksum left by the item before it. The last byte is zeroed before getChecksum
			// reads the frame.
			patterArr[2] = (byte) (id & 0xff);
			patterArr[patterArr.length - 1] = (byte) 0x00;
			patterArr[patterArr.length - 1] = dManager.getChecksum(patterArr);
			patternByteArr.add(patterArr);
		} else {
			byte[] patterArr = PATTERN_DISPLAY_CODE_WHITE;
			patterArr[2] = (byte) (id & 0xff);
			patterArr[patterArr.length - 1] = (byte) 0x00;
			patterArr[patterArr.length - 1] = dManager.getChecksum(patterArr);
			patternByteArr.add(patterArr);
		}

		byte[] offArr = PATTERN_DISPLAY_CODE_OFF;
		offArr[2] = (byte) (id & 0xff);
		offArr[offArr.length - 1] = (byte) 0x00;
		offArr[offArr.length - 1] = dManager.getChecksum(offArr);
		patternByteArr.add(offArr);

		sendPatternDisplay();
	}

	/**
	 * Runs on the main looper. If a sent frame gets no reply before the connection's timeout, the
	 * round ends with a failure message for the current status.
	 */
	private Handler timeout_CallbackHandler = new Handler(
			Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.Handler_PCLess_TimeOut:
				if (listener != null) {
					Message message = new Message();
					if (patturnStatus == 0) {
						message.what = Constants.Handler_PCLess_PetternDisplay_Complet;
					} else {
						message.what = Constants.Handler_PCLess_PetternDisplay_OFF_Complet;
					}
					message.obj = Constants.Handler_Connect_FAIL;
					listener.handleMessage(message);
					onDestroy();
				}
				break;
			}
		}
	};

	private void nextSendCmd() {
		if (isStop) {
			currentItemStep = 0;
			isStop = false;
			if (sPcControl != null) {
				sPcControl.onDestroy();
				if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
			}
			return;
		}
		Logger.d(TAG, "nextSendCmd " + patturnStatus + "," + offAndWhiteCnt);

		// status 0: the off pattern was sent first, now send the white/gray pattern
		if (patturnStatus == 0 && offAndWhiteCnt == 1) {
			offAndWhiteCnt = 2;
			sendPatternDisplay();
		} else {
			// For example, with status 0 and two items the frames go out as off and pattern to ID
			// 1, then off and pattern to ID 2, and the third call to start reports completion.
			// With status 1 it is one off frame per item.
			currentItemStep++;
			if (patturnStatus == 0) {
				offAndWhiteCnt = 0;
			}
			onDestroy();
			start();
		}
	}

	private void onDestroy() {

	}

	private void sendPatternDisplay() {
		if (sPcControl != null) {
			sPcControl.setTimeOut(timeout_CallbackHandler);
			new Thread() {
				public void run() {
					// The choice of frame and the move to 1 happen on this thread just before
					// sending, so the reply to the off frame finds the count at 1 and triggers the
					// pattern frame.
					if (patturnStatus == 0
							&& offAndWhiteCnt == 0) {
						Logger.d(TAG, "Off");
						offAndWhiteCnt = 1;
						sPcControl.sendMDC(patternByteArr.get(1));
					} else {
						// With status 0 and the count at 2 this sends index 0, the pattern; with
						// status 1 it sends index 1, the off frame.
						sPcControl.sendMDC(patternByteArr.get(patturnStatus));
					}
				}
			}.start();
		} else {
			Logger.d(TAG, "sPcControl null");
		}
	}

	@Override
	public boolean handleMessage(Message message) {

		// The connect result comes from the SoketControlPCLess created in start with this object
		// as its callback. A success builds and sends the frames, and any other result ends the
		// round as failed.
		if (message.what == Constants.Handler_Connect_Result) {
			if ((Integer) message.obj == Constants.Handler_Connect_SUCCESS) {
				getPatternDisplayByte();
			} else {
				Message msg = new Message();
				if (patturnStatus == 0) {
					msg.what = Constants.Handler_PCLess_PetternDisplay_Complet;
				} else {
					msg.what = Constants.Handler_PCLess_PetternDisplay_OFF_Complet;
				}
				msg.obj = Constants.Handler_Connect_FAIL;
				listener.handleMessage(msg);
				onDestroy();
			}
		}
		return false;
	}

	/**
	 * Fills in four items with fixed addresses and settings when start finds no list set.
	 */
	private void testSetItemArr() {
		itemArr = new ArrayList<Item>();

		Item it = new Item(0);
		int r = 300;
		it.setRGain(r);
		String ip = "192.168.0.12";
		it.setConnectIP(ip);
		itemArr.add(it);

		it = new Item(1);
		r = 300;
		it.setBGain(r);
		ip = "192.168.0.11";
		it.setConnectIP(ip);
		itemArr.add(it);

		it = new Item(2);
		r = 300;
		it.setGGain(r);
		ip = "192.168.0.9";
		it.setConnectIP(ip);
		itemArr.add(it);

		it = new Item(3);
		r = 30;
		it.setBackLight(r);
		ip = "192.168.0.8";
		it.setConnectIP(ip);
		itemArr.add(it);

	}

}
