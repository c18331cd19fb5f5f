/*
 * Reads identification data from one or more displays over a socket and reports to a UI handler
 * when every item is done or when one fails. start() walks the item list by currentItemStep and
 * opens or reuses a socket; the socket reports its connection result back through handleMessage().
 * On success, getDeviceInfo() queues the query commands. sendDeviceInfo() sends the command at
 * currentStep and arms a timeout. Each reply goes through deviceInfoRecever to nextSendCmd(),
 * which advances the step and, after the last command, moves on to the next item by calling
 * start() again. When isAllConnect() is true, each item keeps its own socket; otherwise all items
 * share the single socket held in DataManager.
 */
package vd.samsung.mobilecalibration.mdc;

import android.os.Bundle;
import android.os.Handler;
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

public class DeviceInfoControl
    implements Handler.Callback {
    private String TAG = "DeviceInfoControl";

    /**
     * Items to query, in order; currentItemStep indexes this list.
     */
    private ArrayList<Item> itemArr; // 받아온값..

    /**
     * Index into deviceInfoArr of the command now awaiting a reply; 0 at the start of each item.
     */
    private int currentStep = 0;
    private int currentItemStep = 0;
    /**
     * Commands queued by getDeviceInfo() for the current item, sent one at a time in list order.
     */
    private ArrayList<byte[]> deviceInfoArr = new ArrayList();
    public SoketControlPCLess sPcControl;

    private DataManager dManager;
    private Handler listener;

    private String connectIP;
    private Item item;

    private final byte DEVICE_INFO_CODE_STATUS = 0;
    private final byte DEVICE_INFO_CODE_MODEL_NUMBER = 16;
    private final byte DEVICE_INFO_CODE_MODEL_NAME = -118;
    private final byte DEVICE_INFO_CODE_SERIAL_NUMBER = 11;
    private final byte DEVICE_INFO_CODE_SW_VERSION = 14;
    private final byte DEVICE_INFO_CODE_MDC_TYPE = 29;
    private final byte DEVICE_INFO_CODE_PLATFORM = -60;
    private final byte DEVICE_INFO_CODE_INPUTSOURCE = 20;
    private final byte DEVICE_INFO_CODE_LOOPOUT = -3;
    private final byte DEVICE_INFO_CODE_SOURCE = -61;

    private final byte[] CODE_PICTURE_MODE = new byte[] { -86, 113, 0, 1, 22, 0 };
    private final byte[] CODE_RESET_CONTROL = new byte[] { -86, -97, 0, 1, 0, 0 };
    private final byte[] CODE_ACM_INIT = new byte[] { -86, -29, 0, 2, 2, 0, 0 };
    private final byte[] PATTERN_DISPLAY_CODE_OFF = new byte[] { -86, -31, 0, 33, -112, 0, -27, 0, 0, 0, -26, 3, -64, 0, -25, 0, 0, 0, -24, 4, 56, 0, 81, 0, 0, 0, 94, 0, 0, 0, 95, 0, 0, 0, 80, 0, 0, 0 };

    /**
     * The listener may be null, and every report to it is guarded; replies are delivered by
     * calling its handleMessage() directly, so they run on whatever thread triggered them.
     */
    public DeviceInfoControl(Handler _listener) {
        this.dManager = DataManager.getInstance();
        this.listener = _listener;
    }

    /**
     * Fallback list used by start() when no items were set: four items with ids 0 to 3 and fixed
     * connect addresses.
     */
    private void testSetItemArr() {
        this.itemArr = new ArrayList();
        Item it = new Item(0);
        it.setConnectIP("192.168.0.12");
        this.itemArr.add(it);
        it = new Item(1);
        it.setConnectIP("192.168.0.11");
        this.itemArr.add(it);
        it = new Item(2);
        it.setConnectIP("192.168.0.9");
        this.itemArr.add(it);
        it = new Item(3);
        it.setConnectIP("192.168.0.8");
        this.itemArr.add(it);
    }

    /**
     * Call before start() for a new run: progress restarts at the first item and any pending stop
     * is cleared.
     */
    public void setConnectItems(ArrayList<Item> _itemArr) {
        this.itemArr = _itemArr;

        this.connectIP = null;
        this.isStop = false;
        this.currentItemStep = 0;
        this.currentStep = 0;
    }

    private boolean isStop = false;

    /**
     * Only sets a flag; start() and nextSendCmd() check it, so a command already sent still waits
     * for its reply or timeout first.
     */
    public void stop() {
        this.isStop = true;
    }

    public void start() {
        Logger.d(this.TAG, ">> start<< ");
        if (this.itemArr == null) {
            testSetItemArr();
        }
        // A pending stop ends the run here instead of moving on. The state is reset so a later
        // start() begins from the first item, and the destroyed socket is dropped from where it
        // was kept.
        if (this.isStop) {
            this.currentStep = 0;
            this.isStop = false;
            this.currentItemStep = 0;
            if (this.sPcControl != null) {
                this.sPcControl.onDestroy();
                if (!this.dManager.isAllConnect()) this.dManager.sPcControl = null; else this.item.setsPcControl(null);
            }
            return;
        }
        if (this.currentItemStep < this.itemArr.size()) {
            Logger.d(this.TAG, ">> Next Item << ");
            this.item = this.itemArr.get(this.currentItemStep);
            // Each item owns its socket here; items already marked connected are skipped by
            // recursing with the next index, so a rerun queries only the items still missing.
            if (this.dManager.isAllConnect()) {
                if (this.item.isConnected()) {
                    this.currentStep = 0;
                    this.currentItemStep += 1;
                    start();
                    return;
                }
                this.sPcControl = this.item.getsPcControl();
                if (this.sPcControl == null) {
                    this.sPcControl = new SoketControlPCLess(this);
                    // A PIN connect is used only when the item is secure and its PIN is non-empty.
                    // The timeout is armed first, so a PIN connect that never answers still ends
                    // in the retry or fail path of callbackTimeout().
                    if ((this.item.isSecureItem()) && (!this.item.getPinNumber().equals(""))) {
                        callbackTimeout();
                        this.sPcControl.socketConnectSecurePin(this.item.getConnectIP(), this.connectPort, this.item.getPinNumber());
                    } else {
                        this.sPcControl.socketConnect(this.item.getConnectIP(), this.connectPort);
                    }
                    this.item.setsPcControl(this.sPcControl);
                } else {
                    // A socket left from an earlier run is destroyed and replaced, so every item
                    // reconnects and its result comes back through handleMessage().
                    this.sPcControl.onDestroy();
                    this.sPcControl = null;
                    this.sPcControl = new SoketControlPCLess(this);
                    if ((this.item.isSecureItem()) && (!this.item.getPinNumber().equals(""))) {
                        callbackTimeout();
                        this.sPcControl.socketConnectSecurePin(this.item.getConnectIP(), this.connectPort, this.item.getPinNumber());
                    } else {
                        this.sPcControl.socketConnect(this.item.getConnectIP(), this.connectPort);
                    }
                    this.item.setsPcControl(this.sPcControl);
                }
            } else {
                // Shared mode: all items go through DataManager's single socket, created on first
                // use and stored back there.
                this.sPcControl = this.dManager.sPcControl;
                this.connectIP = this.item.getConnectIP();
                if (this.sPcControl == null) {
                    this.sPcControl = new SoketControlPCLess(this);
                    if ((this.item.isSecureItem()) && (!this.item.getPinNumber().equals(""))) {
                        this.sPcControl.socketConnectSecurePin(this.connectIP, this.connectPort, this.item.getPinNumber());
                    } else {
                        this.sPcControl.socketConnect(this.connectIP, this.connectPort);
                    }
                    this.dManager.sPcControl = this.sPcControl;
                } else {
                    // The shared socket is already open, so no connect result will arrive; the
                    // queries start right away.
                    this.sPcControl.callbackDelay = 0;
                    getDeviceInfo();
                }
            }
        } else {
            // Past the last item: counters are reset for the next run and success is reported.
            // Failures are reported elsewhere and end the run there.
            Logger.d(this.TAG, ">> Finish Item << ");
            this.currentItemStep = 0;
            this.currentStep = 0;
            if (this.listener != null) {
                Message msg = new Message();
                msg.what = Constants.Handler_PCLess_DeviceInfo_Complet;

                msg.obj = Constants.Handler_Connect_SUCCESS;
                this.listener.handleMessage(msg);
            }
        }
    }

    /**
     * Returns false when the first byte is not 65; the caller treats that as a NAK. Otherwise the
     * code byte data[1] picks the Item field, and the payload drops the first two bytes and the
     * last one. For example, a 10-byte reply stores data[2..8], which is 7 bytes. An unknown code
     * byte still returns true, so the queue moves on without storing anything.
     */
    private boolean setDeviceInfo(byte[] data) {
        if (data[0] == 65) {
            byte[] dataByte = new byte[data.length - 3];
            System.arraycopy(data, 2, dataByte, 0, dataByte.length);
            if (data[1] == DEVICE_INFO_CODE_STATUS) {
                this.item.setDevcieStatus(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_MODEL_NUMBER) {
                this.item.setDevcieModelNumber(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_MODEL_NAME) {
                this.item.setDevcieModelName(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_SERIAL_NUMBER) {
                this.item.setDevcieSerialNumber(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_SW_VERSION) {
                this.item.setDevcieSWVersion(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_MDC_TYPE) {
                this.item.setDevcieMDCConnectType(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_PLATFORM) {
                this.item.setDevciePlatForm(dataByte);
            } else if (data[1] == DEVICE_INFO_CODE_INPUTSOURCE) {
                this.item.setDevcieInputSource(dataByte);
            }
            return true;
        }
        return false;
    }

    /**
     * Milliseconds to wait for a reply before callbackTimeout() retries or gives up.
     */
    private int callbackTimeoutDelay = 3000;
    private Timer callbackCheckTimer = new Timer();
    private int connectPort = 1515;
    /**
     * 0 before the first timeout of a command and 1 after it. nextSendCmd() resets it, so each
     * command gets exactly one resend.
     */
    private int retryCnt = 0;

    /**
     * Installed on the socket by getDeviceInfo(); every reply first cancels the pending timeout,
     * then either advances the queue or stops the run with a failure report.
     */
    SoketControlPCLess.SocketPCLReceiveData deviceInfoRecever = new SoketControlPCLess.SocketPCLReceiveData()
    {
        public void onReceiveData(byte[] data)
        {
            callbackCheckTimer.cancel();
            if (setDeviceInfo(data)) {
                nextSendCmd();
            } else {
                // After a NAK the step is not advanced and no further command is sent, so the run
                // for all items ends here.
                Logger.d(TAG, "Nak");

                if (listener != null) {
                    Message msg = new Message();
                    msg.what = Constants.Handler_PCLess_DeviceInfo_Complet;
                    msg.obj = Constants.Handler_Connect_FAIL;
                    Bundle bundle = new Bundle();
                    bundle.putString("error", "erro MDC Nak");
                    msg.setData(bundle);
                    listener.handleMessage(msg);
                }
            }
        }

        public void onReceiveDataException(IOException e) {}

        public void onReceiveTLSData(String parser) {}
    };

    /**
     * The display id on the wire is the item id plus one, written into byte 2 of every command;
     * item 0 is sent as id 1. Each command's last byte holds the checksum from DataManager. The
     * queue is rebuilt on each call, with ten commands in a fixed order, and sending starts at the
     * current step.
     */
    public void getDeviceInfo() {
        int id = this.item.getItemId() + 1;
        Logger.d(this.TAG, ">> getDeviceInfo " + id + " << ");
        Logger.d(this.TAG, ">> getDeviceInfo IP " + this.item.getConnectIP() + " << ");

        this.sPcControl.setReceiveCallback(this.deviceInfoRecever);
        this.deviceInfoArr = new ArrayList();
        byte[] statusArr = new byte[] { -86, DEVICE_INFO_CODE_STATUS, (byte)(id & 0xFF), 0, 0 };
        statusArr[(statusArr.length - 1)] = this.dManager.getChecksum(statusArr);
        this.deviceInfoArr.add(statusArr);

        byte[] modelArr = new byte[] { -86, DEVICE_INFO_CODE_MODEL_NUMBER, (byte)(id & 0xFF), 0, 0 };
        modelArr[(modelArr.length - 1)] = this.dManager.getChecksum(modelArr);
        this.deviceInfoArr.add(modelArr);

        byte[] modelNameArr = new byte[] { -86, DEVICE_INFO_CODE_MODEL_NAME, (byte)(id & 0xFF), 0, 0 };
        modelNameArr[(modelNameArr.length - 1)] = this.dManager.getChecksum(modelNameArr);
        this.deviceInfoArr.add(modelNameArr);

        byte[] serialArr = new byte[] { -86, DEVICE_INFO_CODE_SERIAL_NUMBER, (byte)(id & 0xFF), 0, 0 };
        serialArr[(serialArr.length - 1)] = this.dManager.getChecksum(serialArr);
        this.deviceInfoArr.add(serialArr);

        byte[] swVerArr = new byte[] { -86, DEVICE_INFO_CODE_SW_VERSION, (byte)(id & 0xFF), 0, 0 };
        swVerArr[(swVerArr.length - 1)] = this.dManager.getChecksum(swVerArr);
        this.deviceInfoArr.add(swVerArr);

        byte[] MDCTypeArr = new byte[] { -86, DEVICE_INFO_CODE_MDC_TYPE, (byte)(id & 0xFF), 0, 0 };
        MDCTypeArr[(MDCTypeArr.length - 1)] = this.dManager.getChecksum(MDCTypeArr);
        this.deviceInfoArr.add(MDCTypeArr);

        byte[] platformArr = new byte[] { -86, DEVICE_INFO_CODE_PLATFORM, (byte)(id & 0xFF), 0, 0 };
        platformArr[(platformArr.length - 1)] = this.dManager.getChecksum(platformArr);
        this.deviceInfoArr.add(platformArr);

        byte[] inputSourceArr = new byte[] { -86, DEVICE_INFO_CODE_INPUTSOURCE, (byte)(id & 0xFF), 1, 37, 0 };
        inputSourceArr[(inputSourceArr.length - 1)] = this.dManager.getChecksum(inputSourceArr);
        this.deviceInfoArr.add(inputSourceArr);

        // These two commands are patched in place in the constant arrays rather than copied, so
        // each call rewrites the id and checksum in the same arrays.
        byte[] acmInitArr = this.CODE_ACM_INIT;
        acmInitArr[2] = ((byte)(id & 0xFF));
        // The last byte is cleared before the checksum is taken, so the sum is computed with the
        // same trailing 0 the freshly built arrays have, not with whatever an earlier call left
        // there.
        acmInitArr[(acmInitArr.length - 1)] = 0;
        acmInitArr[(acmInitArr.length - 1)] = this.dManager.getChecksum(acmInitArr);

        this.deviceInfoArr.add(acmInitArr);

        byte[] offArr = this.PATTERN_DISPLAY_CODE_OFF;
        offArr[2] = ((byte)(id & 0xFF));
        offArr[(offArr.length - 1)] = 0;
        offArr[(offArr.length - 1)] = this.dManager.getChecksum(offArr);
        this.deviceInfoArr.add(offArr);

        Logger.d(this.TAG, ">> deviceInfoArr.size " + this.deviceInfoArr.size() + " << ");

        sendDeviceInfo();
    }

    /**
     * Called only after a valid reply. A pending stop is handled here the same way as in start(),
     * so the run ends between commands.
     */
    private void nextSendCmd()
    {
        if (this.isStop) {
            this.currentStep = 0;
            this.isStop = false;
            this.currentItemStep = 0;
            if (this.sPcControl != null) {
                this.sPcControl.onDestroy();
                if (!this.dManager.isAllConnect()) this.dManager.sPcControl = null; else this.item.setsPcControl(null);
            }
            return;
        }
        this.currentStep += 1;
        this.retryCnt = 0;
        Logger.d(this.TAG, "nextSendCmd  " + this.currentStep);

        // With ten queued commands, steps 1 to 9 send the next one; reaching step 10 finishes the
        // item.
        if (this.deviceInfoArr.size() > this.currentStep) {
            sendDeviceInfo();
        } else {
            this.item.setConnected(true);
            // The finished item is written back into DataManager's list at the slot with the same
            // item id, so other users of that list see its connected state.
            ArrayList<Item> arr = this.dManager.getItemTotalArr();
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    Item it = arr.get(i);
                    Logger.d(this.TAG, "it >>>>>>>   " + it.isConnected());

                    if (it.getItemId() == this.item.getItemId()) {
                        arr.set(i, this.item);
                        break;
                    }
                }
            } else {
                Logger.d(this.TAG, "ItemTotalArr  NULL ");
            }

            this.currentStep = 0;
            this.currentItemStep += 1;
            start();
        }
    }

    /**
     * Each call replaces the timer, and the task cancels it when it fires. The first expiry
     * resends the current command; the second tears down the item's socket, marks the item
     * disconnected, writes it back into DataManager's list and reports failure.
     */
    private void callbackTimeout() {
        this.callbackCheckTimer = new Timer();
        TimerTask myTask = new TimerTask()
        {
            public void run() {
                callbackCheckTimer.cancel();
                if (retryCnt == 0) {
                    sendDeviceInfo();
                    retryCnt += 1;
                } else {
                    retryCnt = 0;
                    if (listener != null) {
                        sPcControl.onDestroy();
                        sPcControl = null;


                        if (!dManager.isAllConnect())
                            dManager.sPcControl = null;
                        else {
                            item.setsPcControl(null);
                        }
                        item.setConnected(false);
                        ArrayList<Item> arr = dManager.getItemTotalArr();
                        if (arr != null)
                            for (int i = 0; i < arr.size(); i++) {
                                Item it = arr.get(i);
                                if (it.getItemId() == item.getItemId()) {
                                    arr.set(i, item);
                                    break;
                                }


                            }
                        else {
                            Logger.d(TAG, "ItemTotalArr  NULL ");
                        }
                        Message msg = new Message();
                        msg.what = Constants.Handler_PCLess_DeviceInfo_Complet;
                        msg.obj = Constants.Handler_Connect_FAIL;
                        listener.handleMessage(msg);
                    }
                }
            }
        };
        this.callbackCheckTimer.schedule(myTask, this.callbackTimeoutDelay);
    }

    /**
     * The send runs on a new thread, and currentStep is read when that thread runs, not when it is
     * created. The bounds check means a step past the queue sends nothing but still leaves the
     * timeout armed.
     */
    private void sendDeviceInfo() {
        if (this.sPcControl != null) {
            callbackTimeout();
            new Thread() {
                public void run() {
                    if ((deviceInfoArr != null) && (deviceInfoArr.size() > 0) && (deviceInfoArr.size() > currentStep)) {
                        sPcControl.sendMDC(deviceInfoArr.get(currentStep));
                    }
                }
            }.start();
        } else {
            Logger.d(this.TAG, "sPcControl null");
        }
    }

    /**
     * Receives the socket's connection result, since the socket is created with this class as its
     * callback. Success stores the server id and starts the queries. A PIN request tears down the
     * socket and passes the item id to the listener. Any other result resets progress, clears the
     * item's PIN and secure flag, drops its socket, writes it back into DataManager's list and
     * reports failure. Always returns false.
     */
    public boolean handleMessage(Message message)
    {
        if (message.what == Constants.Handler_Connect_Result) {
            if ((Integer) message.obj == Constants.Handler_Connect_SUCCESS) {
                if (this.callbackCheckTimer != null) {
                    this.callbackCheckTimer.cancel();
                }
                // If the bundle holds no such key, Bundle.getInt() returns 0.
                int serverId = message.getData().getInt("serverId");
                this.item.setSecureServerID(serverId);

                getDeviceInfo();
            } else if ((Integer) message.obj == Constants.Handler_Connect_SECUREMODE_PIN) {
                if (this.callbackCheckTimer != null) {
                    this.callbackCheckTimer.cancel();
                }
                if (this.dManager.isAllConnect()) {
                    this.sPcControl.onDestroy();
                    this.item.setsPcControl(null);
                } else {
                    this.sPcControl = null;
                    this.dManager.sPcControl.onDestroy();
                    this.dManager.sPcControl = null;
                }
                if (this.listener != null) {
                    Message msg = new Message();
                    msg.what = Constants.Handler_Connect_Result;
                    msg.obj = Constants.Handler_Connect_SECUREMODE_PIN;
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", this.item.getItemId());
                    msg.setData(bundle);
                    this.listener.handleMessage(msg);
                }
            } else {
                Logger.d(this.TAG, "Connect Fail");

                if (this.callbackCheckTimer != null) {
                    this.callbackCheckTimer.cancel();
                }

                this.currentStep = 0;
                this.isStop = false;
                this.currentItemStep = 0;
                // Clearing the PIN and secure flag means the next start() for this item takes the
                // plain socketConnect() path.
                this.item.setPinNumber("");
                this.item.setSecureItem(false);
                this.item.setConnected(false);
                if (this.sPcControl != null) {
                    this.sPcControl.onDestroy();
                }
                if (this.dManager.isAllConnect()) {
                    this.item.setsPcControl(null);
                } else {
                    this.sPcControl = null;
                    this.dManager.sPcControl.onDestroy();
                    this.dManager.sPcControl = null;
                }

                ArrayList<Item> arr = this.dManager.getItemTotalArr();
                if (arr != null) {
                    for (int i = 0; i < arr.size(); i++) {
                        Item it = arr.get(i);
                        if (it.getItemId() == this.item.getItemId()) {
                            arr.set(i, this.item);
                            break;
                        }
                    }
                } else {
                    Logger.d(this.TAG, "ItemTotalArr  NULL ");
                }

                if (this.listener != null) {
                    Message msg = new Message();
                    msg.what = Constants.Handler_PCLess_DeviceInfo_Complet;
                    msg.obj = Constants.Handler_Connect_FAIL;
                    this.listener.handleMessage(msg);
                }
            }
        }
        return false;
    }
}
