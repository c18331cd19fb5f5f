/*
 * Works through a list of display items one at a time over a socket on port 1515, sending each a
 * short series of checksummed MDC frames and waiting for each reply before sending the next.
 * start() picks the item and reuses or opens a connection: one per item when DataManager reports
 * all connected, otherwise a single one held by DataManager. Either path reaches getCodeByte,
 * which builds the frame list, and sendInfo, which sends the frame at currentStep. Each reply
 * passes through setCallbackData and nextSendCmd, which send the next frame or move to the next
 * item and call start() again. Phase 0 sends four query frames and stores reply values in the
 * item, phase 1 sends set frames with value 0x00 plus two more frames, and phase 2 sends set
 * frames with 0x01; a run begun in phase 0 goes on into phase 1, and the listener gets a
 * Handler_PCLess_VMRNUCheck_Complet message at the end.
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
 * Implements Handler.Callback because each new SoketControlPCLess is built with this object, and
 * its connect result comes back through handleMessage.
 */
public class VMRNUDataControl implements Handler.Callback {
    private String TAG = "VMRNUDataControl";

    /**
     * Connection for the current item, taken from the item, from DataManager, or newly opened in
     * start().
     */
    public SoketControlPCLess sPcControl;
    private ArrayList<Item> itemArr;
    /**
     * Current item: setCallbackData stores reply values in it, and nextSendCmd writes it back into
     * DataManager's item list.
     */
    private Item item;
    private String connectIP;
    private Handler listener;

    /**
     * Index in codeByteArr of the frame awaiting a reply; currentItemStep is the index into
     * itemArr.
     */
    private int currentStep = 0;
    private int currentItemStep = 0;


    /**
     * Rebuilt for every item; an empty list makes nextSendCmd move straight to the next item.
     */
    private ArrayList<byte[]> codeByteArr = new ArrayList<byte[]>();

    /**
     * Templates that getCodeByte changes in place at index 2 and in the last byte, and for set
     * frames in the second-last byte. codeByteArr holds these same arrays, so each one carries the
     * values of the item it was last built for.
     */
    private final byte[] DEVICE_INFO_CODE_PICTURE_ENHANCEMENT 		= new byte[]{(byte)0xAA, (byte)0x21, (byte)0x00, (byte)0x01, (byte)0x50, (byte)0x00};
    private final byte[] DEVICE_INFO_CODE_DIYNAMIC_BACKLIGHT 		= new byte[]{(byte)0xAA, (byte)0x21, (byte)0x00, (byte)0x01, (byte)0x51, (byte)0x00};
    private final byte[] DEVICE_INFO_CODE_ECO_SENSOR 				= new byte[]{(byte)0xAA, (byte)0x86, (byte)0x00, (byte)0x00, (byte)0x00};
    private final byte[] DEVICE_INFO_CODE_COLOR_EXPERT_MODE 		= new byte[]{(byte)0xAA, (byte)0xFE, (byte)0x00, (byte)0x01, (byte)0x62, (byte)0x00};

    private final byte[] DEVICE_INFO_CODE_SET_PICTURE_ENHANCEMENT 	= new byte[]{(byte)0xAA, (byte)0x21, (byte)0x00, (byte)0x02, (byte)0x50, (byte)0x00, (byte)0x00};
    private final byte[] DEVICE_INFO_CODE_SET_DIYNAMIC_BACKLIGHT 	= new byte[]{(byte)0xAA, (byte)0x21, (byte)0x00, (byte)0x02, (byte)0x51, (byte)0x00, (byte)0x00};
    private final byte[] DEVICE_INFO_CODE_SET_ECO_SENSOR 			= new byte[]{(byte)0xAA, (byte)0x86, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x01};
    private final byte[] DEVICE_INFO_CODE_SET_COLOR_EXPERT_MODE 	= new byte[]{(byte)0xAA, (byte)0xFE, (byte)0x00, (byte)0x02, (byte)0x62, (byte)0x01, (byte)0x00};
    private final byte[] DEVICE_INFO_CODE_SET_OSD_DISPLAY_OFF       = new byte[]{(byte)0xAA, (byte)0xA3, (byte)0x00, (byte)0x02, (byte)0x01, (byte)0x00, (byte)0x00};


    private int connectPort = 1515;
    private boolean isStop = false;
    /**
     * Copied into each connection's callbackDelay; nothing in this class changes it from 0.
     */
    private int delayTime = 0;
    /**
     * Phase: 0 queries, 1 and 2 send set frames; start() moves 0 on to 1 by itself.
     */
    private int stepIdx = 0;

    private DataManager dManager;

    SoketControlPCLess.SocketPCLReceiveData vmrnuRecever = new SoketControlPCLess.SocketPCLReceiveData() {

        @Override
        public void onReceiveData(byte[] data) {
            // The timeout is cancelled first so that timeout_CallbackHandler does not also report
            // a failure for a frame that got an answer.
            sPcControl.cancelTimeout();
            if (setCallbackData(data))
                nextSendCmd();
            else {
                Logger.d(TAG, "Nak");
                // On a reply whose first byte is not 0x41, nextSendCmd is not called, so no
                // further frame goes out until start() runs again. The listener's handleMessage is
                // called directly, not posted.
                if (listener != null) {
                    Message msg = new  Message();
                    msg.what = Constants.Handler_PCLess_VMRNUCheck_Complet;
                    msg.obj = Constants.Handler_Connect_FAIL;

                    Bundle bundle = new Bundle();
                    bundle.putString("error", "erro MDC Nak");

                    msg.setData(bundle);
                    listener.handleMessage(msg);
                }
            }
        }

        @Override
        public void onReceiveDataException(IOException e) {

        }

        @Override
        public void onReceiveTLSData(String parser) {

        }
    };

    /**
     * Runs on the main looper and is handed to the connection in sendInfo. It reports failure
     * only, leaving currentStep, currentItemStep and the connection as they are.
     */
    private Handler timeout_CallbackHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == Constants.Handler_PCLess_TimeOut) {
                if (listener != null) {
                    Message m = new  Message();
                    m.what = Constants.Handler_PCLess_VMRNUCheck_Complet;
                    m.obj = Constants.Handler_Connect_FAIL;
                    listener.handleMessage(m);
                }
            }
        };
    };

    public VMRNUDataControl() {
        dManager = DataManager.getInstance();
    }

    private void testSetItemArr(){
        itemArr = new ArrayList<>();

        Item it = new Item(0);
        it.setRGain(512);
        it.setConnectIP("192.168.0.12");
        itemArr.add(it);

        it = new Item(1);
        it.setGGain(512);
        it.setConnectIP("192.168.0.11");
        itemArr.add(it);

        it = new Item(2);
        it.setBGain(512);
        it.setConnectIP("192.168.0.9");
        itemArr.add(it);

        it = new Item(3);
        it.setBackLight(100);
        it.setConnectIP("192.168.0.8");
        itemArr.add(it);
    }

    /**
     * Must come before start(), which returns at once while itemArr is null. _stepIdx picks the
     * starting phase, and the counters and stop flag are reset.
     */
    public void setInit(Handler _listener, ArrayList<Item> _itemArr, int _stepIdx) {
        this.listener = _listener;
        this.itemArr = _itemArr;
        this.connectIP = null;
        this.currentStep = 0;
        this.currentItemStep = 0;
        this.isStop = false;

        stepIdx = _stepIdx;

    }

    /**
     * Only sets a flag. It takes effect at the next start() or the next reply, which then resets
     * the counters and closes the connection, dropping it from where it was kept, without notifying
     * the listener.
     */
    public void stop() {
        this.isStop = true;
    }

    public void start() {
        Logger.d(TAG, ">> start<< ");
        if (itemArr == null) {
            Logger.d(TAG, ">> itemArr NULL   !!!!!!!!! << ");
            return;
        }

        // Here item is still the previous item, so in all-connect mode it is that item's stored
        // connection that is cleared.
        if (isStop) {
            isStop = false;
            currentStep = 0;
            currentItemStep = 0;

            if (sPcControl != null) {
                sPcControl.onDestroy();
                if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
            }
            return;
        }

        // Each call handles the item at currentItemStep; when nextSendCmd finishes an item, it
        // advances the index and calls back here.
        if (currentItemStep < itemArr.size()) {
            Logger.d(TAG, ">> Next Item << ");
            item = itemArr.get(currentItemStep);

            // Items with no model number, or whose second model byte is neither 0x6B nor 0x6E, get
            // no connection and no commands, and are passed over through nextSendCmd.
            if (item.getDevcieModelNumber() == null || (item.getDevcieModelNumber()[1] != 0x6B && item.getDevcieModelNumber()[1] != 0x6E)) {
                codeByteArr = new ArrayList<byte[]>();
                nextSendCmd();
                return;
            }

            // All-connect mode keeps one connection per item, so an item connected earlier (for
            // example in phase 0) is reused in phase 1 without reconnecting.
            if (dManager.isAllConnect()) {
                if (item.getsPcControl() != null) {
                    sPcControl = item.getsPcControl();
                    getCodeByte();
	        	} else {
	        		Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
		            if (sPcControl != null) {
		                // The previous item keeps its own connection: it is let go, not destroyed.
		                sPcControl = null;
		            }

		            // A new connection answers through handleMessage, so getCodeByte runs only
		            // after the connect result arrives.
		            sPcControl = new SoketControlPCLess(this);
		            sPcControl.callbackDelay = delayTime;
		            // A secure item with a non-empty PIN connects with that PIN; every other item
		            // uses a plain connect.
		            if (item.isSecureItem()&& !item.getPinNumber().equals("")) {
		                sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort, item.getPinNumber());
		            } else
		            sPcControl.socketConnect(item.getConnectIP(), connectPort);
		            item.setsPcControl(sPcControl);

	        	}
            } else {
                // The one shared connection, opened to the first handled item's IP, is reused for
                // every later item; their frames differ only in the id byte at index 2.
                if (dManager.sPcControl != null) {
                    sPcControl = dManager.sPcControl;
                    sPcControl.callbackDelay = delayTime;
                    getCodeByte();
                } else {
                    Logger.d(TAG, ">> item.getsPcControl() NULL Re Connect!!!!!<< ");
                    if (sPcControl != null) {
                        sPcControl.onDestroy();
                        sPcControl = null;
                    }

                    sPcControl = new SoketControlPCLess(this);
		            sPcControl.callbackDelay = delayTime;
		            if (item.isSecureItem()&& !item.getPinNumber().equals("")) {
		                sPcControl.socketConnectSecurePin(item.getConnectIP(), connectPort, item.getPinNumber());
		            } else
	                sPcControl.socketConnect(item.getConnectIP(), connectPort);
                    dManager.sPcControl = sPcControl;
                }
            }
        } else {
            // After the last item, phase 0 restarts the list in phase 1. Any other phase ends the
            // run and reports success.
            if (stepIdx == 0) {
                currentItemStep = 0;
                currentStep = 0;

                stepIdx = 1;

                start();
            } else {
                Logger.d(TAG, ">> Finish Item << ");
                currentItemStep = 0;
                currentStep = 0;

                if (listener != null) {
                    Message msg = new  Message();
                    msg.what = Constants.Handler_PCLess_VMRNUCheck_Complet;
                    msg.obj = Constants.Handler_Connect_SUCCESS;
                    listener.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Returns true for any reply that starts with 0x41; only phase 0 stores values. Example: reply
     * {0x41, 0x21, 0x50, 0x01, …} sets picture enhancement true, and any nonzero value counts as
     * true.
     */
    private boolean setCallbackData(byte[] data) {
     	if (data[0] == (byte)0x41) {
     		if (stepIdx == 0) {
    	        byte[] dataByte = new byte[data.length - 3];
    	        System.arraycopy(data, 2, dataByte, 0, dataByte.length);

    	        if (data[1] == (byte)0x21 && data[2] == (byte)0x50) {
    	        	if (data[3] == (byte)0x00) {
    	        		item.setPictureEnhancement(false);
    	        	} else {
    	        		item.setPictureEnhancement(true);
    	        	}
    	        } else if (data[1] == (byte)0x21 && data[2] == (byte)0x51) {
    	        	if (data[3] == (byte)0x00) {
    	        		item.setDynamicBacklight(false);
    	        	} else {
    	        		item.setDynamicBacklight(true);
    	        	}
    	        } else if (data[1] == (byte)0x86) {
    	        	if (data[2] == (byte)0x00) {
    	        		item.setEcoSensor(false);
    	        	} else {
    	        		item.setEcoSensor(true);
    	        	}
    	        } else if (data[1] == (byte)0xFE) {
    	        	if (data[2] == (byte)0x00) {
    	        		item.setColoeExport(false);
    	        	} else {
    	        		item.setColoeExport(true);
    	        	}
    	        }
     		}
            return true;
        }

        return false;
    }

    public void getCodeByte() {
    	// The id written into index 2 is the item id plus one and is masked to one byte. Item id 0
    	// gives 0x01; item id 255 gives 256, which becomes 0x00.
    	int id = item.getItemId()+1;
        Logger.d(TAG, ">> getDeviceInfo " +  id + " << ");

        // Set again for every item because the connection may be new, stored on the item or
        // shared.
        sPcControl.setReceiveCallback(vmrnuRecever);
        codeByteArr = new ArrayList<byte[]>();

        if (stepIdx == 0) {
        	byte[] peArr = DEVICE_INFO_CODE_PICTURE_ENHANCEMENT;
			peArr[2] = (byte)(id&0xFF);
			// The last byte is zeroed before getChecksum, so the checksum left from the previous
			// item is not part of its input.
			peArr[peArr.length-1] = (byte) 0x00;
			peArr[peArr.length-1] = dManager.getChecksum(peArr);
			codeByteArr.add(peArr);

			byte[] dbArr = DEVICE_INFO_CODE_DIYNAMIC_BACKLIGHT;
			dbArr[2] = (byte)(id&0xFF);
			dbArr[dbArr.length-1] = (byte) 0x00;
			dbArr[dbArr.length-1] = dManager.getChecksum(dbArr);
			codeByteArr.add(dbArr);

			byte[] ceArr = DEVICE_INFO_CODE_COLOR_EXPERT_MODE;
			ceArr[2] = (byte)(id&0xFF);
			ceArr[ceArr.length-1] = (byte) 0x00;
			ceArr[ceArr.length-1] = dManager.getChecksum(ceArr);
			codeByteArr.add(ceArr);

			// This query frame is five bytes long, so its last byte is index 4.
			byte[] esArr = DEVICE_INFO_CODE_ECO_SENSOR;
			esArr[2] =(byte) (id&0xFF);
			esArr[esArr.length-1] = (byte) 0x00;
			esArr[esArr.length-1] = dManager.getChecksum(esArr);
			codeByteArr.add(esArr);
        } else {
				Logger.d(TAG, ">> stepIdx "  +  stepIdx + " << ");
				Logger.d(TAG, ">> item.isPictureEnhancement() "  +  item.isPictureEnhancement() + " << ");
	        	if (item.isPictureEnhancement()) {
	        		byte[] peArr = DEVICE_INFO_CODE_SET_PICTURE_ENHANCEMENT;
	        		peArr[2] = (byte)(id&0xFF);
	        		// The set value is 0x00 in phase 1 and 0x01 in phase 2; only settings stored
	        		// as enabled during phase 0 get a frame.
	        		peArr[peArr.length-2] = (stepIdx == 1) ? (byte)0x00 : (byte)0x01;
	        		peArr[peArr.length-1] = (byte) 0x00;
	        		peArr[peArr.length-1] = dManager.getChecksum(peArr);
	        		codeByteArr.add(peArr);
	        	}
	        	// Phase 1 always adds these two frames, so its list is never empty. Example: with
	        	// picture enhancement and dynamic backlight enabled, the list is set PE, color
	        	// expert, OSD off, set DB, which takes four replies.
	        	if (stepIdx == 1) {
        			byte[] ceArr = DEVICE_INFO_CODE_SET_COLOR_EXPERT_MODE;
        			ceArr[2] = (byte)(id&0xFF);
        			ceArr[ceArr.length-1] = (byte) 0x00;
        			ceArr[ceArr.length-1] = dManager.getChecksum(ceArr);
        			codeByteArr.add(ceArr);

			        byte[] osdArr = DEVICE_INFO_CODE_SET_OSD_DISPLAY_OFF;
			        osdArr[2] = (byte)(id&0xFF);
			        osdArr[osdArr.length-1] = (byte) 0x00;
			        osdArr[osdArr.length-1] = dManager.getChecksum(osdArr);
			        codeByteArr.add(osdArr);
        		}

				Logger.d(TAG, ">> item.isDynamicBacklight() "  +  item.isDynamicBacklight() + " << ");
	        	if (item.isDynamicBacklight()) {
	        		byte[] dbArr = DEVICE_INFO_CODE_SET_DIYNAMIC_BACKLIGHT;
	        		dbArr[2] = (byte)(id&0xFF);
	        		dbArr[dbArr.length-2] = (stepIdx == 1) ? (byte)0x00 : (byte)0x01;
	        		dbArr[dbArr.length-1] = (byte) 0x00;
	        		dbArr[dbArr.length-1] = dManager.getChecksum(dbArr);
	        		codeByteArr.add(dbArr);
	        	}

				Logger.d(TAG, ">> item.isEcoSensor() "  +  item.isEcoSensor() + " << ");
	        	if (item.isEcoSensor()) {
	        		byte[] esArr = DEVICE_INFO_CODE_SET_ECO_SENSOR;
	        		esArr[2] = (byte)(id&0xFF);
	        		esArr[esArr.length-2] = (stepIdx == 1) ? (byte)0x00 : (byte)0x01;
	        		esArr[esArr.length-1] = (byte) 0x00;
	        		esArr[esArr.length-1] = dManager.getChecksum(esArr);
	        		codeByteArr.add(esArr);
	        	}
        }

        // In phase 2 an item with no enabled setting has nothing to send, so the run moves on to
        // the next item.
        if (stepIdx == 2 && codeByteArr.size() == 0) {
            nextSendCmd();
            return;
        }

        sendInfo();
    }


    /**
     * Called after each accepted reply and for skipped items, and the only place, besides start(),
     * where a pending stop takes effect.
     */
    private void nextSendCmd() {
        if (isStop) {
            isStop = false;
            currentStep = 0;
            currentItemStep = 0;
            if (sPcControl != null) {
                sPcControl.onDestroy();
                if (!dManager.isAllConnect()) dManager.sPcControl = null; else item.setsPcControl(null);
            }
            return;
        }
        currentStep++;
        Logger.d(TAG, "nextSendCmd  " +  currentStep);
        // Example: with four frames, replies 1 to 3 send frames 1 to 3, and the fourth reply makes
        // currentStep 4, which is not below the list size of 4, so the item is finished.
        if (codeByteArr.size() > currentStep) {
            sendInfo();
        } else {
            currentStep = 0;
            currentItemStep++;

 	        // Replaces the entry in DataManager's list that has the same item id, so values read
 	        // in phase 0 are kept there.
 	        ArrayList<Item> arr = dManager.getItemArr();
	        if (arr != null) {
		        for (int i = 0; i < arr.size(); i++) {
		        	Item it = arr.get(i);
		        	Logger.d(TAG, "it >>>>>>>   " +  it.isConnected());
		        	if (it.getItemId() == item.getItemId()) {
		        		arr.set(i, item);
		        		break;
		        	}
		        }
	        } else {
	        	Logger.d(TAG, "getItemArr  NULL ");
	        }
            start();
        }
    }

    /**
     * Arms the timeout, then sends on a new thread, which reads currentStep only when it runs.
     */
    private void sendInfo() {
        if (sPcControl != null) {
            sPcControl.setTimeOut(timeout_CallbackHandler);

            new Thread() {
                @Override
                public void run() {
                    // An empty list reports success to the listener instead of sending anything.
                    if (codeByteArr.size() > 0)
                        sPcControl.sendMDC(codeByteArr.get(currentStep));
                    else {
                        if(listener != null) {
                            Message msg = new  Message();
                            msg.what = Constants.Handler_PCLess_VMRNUCheck_Complet;
                            msg.obj = Constants.Handler_Connect_SUCCESS;
                            listener.handleMessage(msg);
                        }
                    }
                }
            }.start();
        } else {
            Logger.d(TAG, "sPcControl null");
        }
    }

    @Override
    public boolean handleMessage(Message message) {
         // Only connect results are handled here; a success builds and sends this item's frames.
         if (message.what == Constants.Handler_Connect_Result) {                 // connect
             if ((int)message.obj == Constants.Handler_Connect_SUCCESS) {
                 getCodeByte();
            } else {
                Logger.d(TAG, "Connect Fail");
                if (listener != null)
                    listener.handleMessage(message);
            }
        }
        return false;
    }
}
