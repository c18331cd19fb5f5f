/*
 * Sends a sequence of MDC command frames over one shared socket connection kept in DataManager,
 * walking through a list of items. The phase is held in idxReset. Phase 0 sends start, reset and
 * disable frames; phase 1 sends each item two frames carrying itemId + 1; phase 2 sends one end
 * frame. sendInfo sends the frame at currentStep and arms a timeout. The reply callback or the
 * timeout then calls nextSendCmd, which moves through byteArr, on to the next item via start(),
 * then to the next phase. Connect results arrive through handleMessage, and outcomes go to the
 * listener Handler.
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

public class AutoSetIDControl implements Handler.Callback {
    /**
     * After the last item this still points at that item, whose id the end frame logs.
     */
    private Item item;
    private String TAG = "AutoSetIDControl";
    private ArrayList<Item> itemArr;
    private int currentStep = 0;
    private int currentItemStep = 0;
    /**
     * Frames of the current phase; sendInfo always sends the one at currentStep.
     */
    private ArrayList<byte[]> byteArr = new ArrayList<>();

    /**
     * These arrays are rewritten in place: the builders below patch bytes and the final checksum
     * byte on every use. byteArr holds references to these same arrays, not copies.
     */
    private final byte[] CODE_AUTO_SET_START                =   {(byte) 0xAA, (byte) 0xB8, (byte) 0xFE, (byte) 0x01, (byte) 0x00 ,					(byte)0x00};
    private final byte[] CODE_AUTO_SET_ALLRESET             =   {(byte) 0xAA, (byte) 0xFD, (byte) 0xFE, (byte) 0x02, (byte) 0x10 ,	(byte)0x00 ,(byte)0x00};
    private final byte[] CODE_AUTO_SET_ALLDISABLE           =   {(byte) 0xAA, (byte) 0xFD, (byte) 0xFE, (byte) 0x02, (byte) 0x01 ,	(byte)0x00 ,(byte)0x00};
    private final byte[] CODE_AUTO_SET_CHANGE_ID            =   {(byte) 0xAA, (byte) 0xFD, (byte) 0x00, (byte) 0x02, (byte) 0x01 ,	(byte)0x00 ,(byte)0x00};
    private final byte[] CODE_AUTO_SET_CHANGE_ID_ENABLE     =   {(byte) 0xAA, (byte) 0xFD, (byte) 0x00, (byte) 0x02, (byte) 0x00 ,	(byte)0x00 ,(byte)0x00};
    private final byte[] CODE_AUTO_SET_END                  =   {(byte) 0xAA, (byte) 0xB8, (byte) 0xFE, (byte) 0x01, (byte) 0x01 ,					(byte)0x00};

    private Timer callbackCheckTimer = new Timer();
    /**
     * Milliseconds before a sent frame counts as unanswered: 3000 in phases 0 and 2, scaled by
     * item count in phase 1.
     */
    private int callbackTimeoutDelay = 3000; // 기본
    private int connectPort = 1515;
    /**
     * Phase: 0 reset frames, 1 per-item frames, 2 end frame.
     */
    private int idxReset = 0;
    /**
     * Becomes 1 after the first timeout of a phase-1 frame; a second timeout for the same frame
     * ends the run as failed.
     */
    private int retryCnt = 0;
    private boolean isStop = false;

    /**
     * handleMessage forwards a connect failure only while this is false; start() clears it
     * whenever it opens a new connection.
     */
    private boolean isBroken = false;
    public SoketControlPCLess sPcControl;
    private DataManager dManager;
    private String connectIP ;
    /**
     * Messages are delivered by calling handleMessage directly, so they run on the thread that
     * raised them (timer, socket or sender thread), not on the Handler's looper.
     */
    private Handler listener ;

    /**
     * Fallback used by start() when no list was set: four items, ids 0 to 3, each with a fixed
     * connect address.
     */
    private void testSetItemArr(){
        itemArr = new ArrayList<>();
        Item it1 = new Item(0);
        it1.setConnectIP("192.168.0.12");
        itemArr.add(it1);

        Item it2 = new Item(1);
        it2.setConnectIP("192.168.0.11");
        itemArr.add(it2);

        Item it3 = new Item(2);
        it3.setConnectIP("192.168.0.9");
        itemArr.add(it3);

        Item it4 = new Item(3);
        it4.setConnectIP("192.168.0.8");
        itemArr.add(it4);
    }

    public AutoSetIDControl() {
        dManager = DataManager.getInstance();
    }

    /**
     * Rewinds the item, frame and phase counters so the next start() begins a fresh run; retryCnt
     * and isBroken are left as they are.
     */
    public void setConnectItems(ArrayList<Item> _itemArr, Handler _listener){
        this.itemArr = _itemArr;
        this.connectIP = null;
        this.currentItemStep = 0;
        this.currentStep = 0;
        this.listener = _listener;
        idxReset = 0;
    }
    public void stop(){
        isStop = false;
    }

    /**
     * Also serves as the step to the next item. An open connection in DataManager is reused for
     * every item. Only when none is held does it connect to this item's address, and handleMessage
     * resumes the current phase once the result arrives.
     */
    public void start(){
        Logger.d(TAG, ">> start<< ");

        if(itemArr == null)
            testSetItemArr();

        if(currentItemStep < itemArr.size()){
            Logger.d(TAG, ">> Next Item << ");

            item = itemArr.get(currentItemStep);
            sPcControl = dManager.sPcControl;
            connectIP = item.getConnectIP();
            Logger.d(TAG, ">> item id << "+item.getItemId());

            if(sPcControl == null){
                isBroken = false;
                sPcControl = new SoketControlPCLess(this);
                // A secure item connects with its PIN only when that PIN is non-empty; otherwise
                // the plain connect is used.
                if (item.isSecureItem() && !item.getPinNumber().equals("")) {
                    sPcControl.socketConnectSecurePin(connectIP, connectPort, item.getPinNumber());
                }else {
                    sPcControl.socketConnect(connectIP, connectPort);
                }
                // Stored at once so later items reuse this connection instead of connecting to
                // their own addresses.
                dManager.sPcControl = sPcControl;
            }else {
                sPcControl.callbackDelay = 0;
                if(idxReset == 0){
                    getResetCodeInfo();
                }else if(idxReset == 1){
                    getChangeCodeInfo();
                }else if(idxReset == 2){
                    getAutoSetEndCodeInfo();
                }
            }
        }else{
            // Reached after the last item's frames; the end frame goes out over the still-open
            // connection.
            idxReset = 2;
            getAutoSetEndCodeInfo();
        }
    }

    /**
     * A reply counts as acknowledged when its first byte is the character 'A'. The caller must
     * rule out null first.
     */
    private boolean checkACK(byte[] data) {
        return (data[0] == 'A');
    }


    /**
     * Phase 0: builds the three frames with fresh checksums and sends the first;
     * autoSetResetRecever then steps through the rest.
     */
    private void getResetCodeInfo() {
        sPcControl.setReceiveCallback(autoSetResetRecever);

        byteArr = new ArrayList<>();
        Logger.d(TAG, "getResetCodeInfo  ");

        callbackTimeoutDelay = 3000;

        byte[] tmparry = CODE_AUTO_SET_START;
        // Zeroed before computing, so a checksum left in the shared array by an earlier run never
        // feeds into the new one.
        tmparry[tmparry.length - 1] = (byte) 0x00;
        tmparry[tmparry.length - 1] = dManager.getChecksum(tmparry);
        byteArr.add(tmparry);

        tmparry = CODE_AUTO_SET_ALLRESET;
        tmparry[tmparry.length - 1] = (byte) 0x00;
        tmparry[tmparry.length - 1] = dManager.getChecksum(tmparry);
        byteArr.add(tmparry);

        tmparry = CODE_AUTO_SET_ALLDISABLE;
        tmparry[tmparry.length - 1] = (byte) 0x00;
        tmparry[tmparry.length - 1] = dManager.getChecksum(tmparry);
        byteArr.add(tmparry);
        sendInfo(byteArr);
    }

    private void getChangeCodeInfo() {
        // Item 0 is sent as 1. The & 0xFF keeps only the low byte, so an id of 256 would go out as
        // 0.
        int id = item.getItemId() + 1;

        Logger.d(TAG, "getChangeCodeInfo getItemId  " + id);
        // One second per item with a 3000 ms floor: 2 items give 3000 ms, 5 items give 5000 ms.
        callbackTimeoutDelay = itemArr.size()*1000 >= 3000 ? itemArr.size()*1000 : 3000;

        sPcControl.setReceiveCallback(autoSetRecever);

        byteArr = new ArrayList<>();

        byte[] tmparry1 = CODE_AUTO_SET_CHANGE_ID;

        // The first frame has 0 at index 2 and the new number at index 5. The second frame puts
        // the number at both index 2 and index 5.
        tmparry1[2] = (byte) 0x00;
        tmparry1[5] = (byte) (id & 0xFF);
        tmparry1[tmparry1.length - 1] = (byte) 0x00;
        tmparry1[tmparry1.length - 1] = dManager.getChecksum(tmparry1);
        byteArr.add(tmparry1);

        byte[] tmparry2 = CODE_AUTO_SET_CHANGE_ID_ENABLE;
        tmparry2[2] = (byte) (id & 0xFF);
        tmparry2[5] = (byte) (id & 0xFF);
        tmparry2[tmparry2.length - 1] = (byte) 0x00;
        tmparry2[tmparry2.length - 1] = dManager.getChecksum(tmparry2);
        byteArr.add(tmparry2);

        sendInfo(byteArr);
    }

    /**
     * Phase 2: sends the single end frame; either its reply or its timeout reports success.
     */
    private void getAutoSetEndCodeInfo() {
        int id = item.getItemId() + 1;
        Logger.d(TAG, "getAutoSetEndCodeInfo getItemId  " + id);

        callbackTimeoutDelay = 3000;

        sPcControl.setReceiveCallback(autoSetRecever);

        byteArr = new ArrayList<>();

        byte[] tmparry = CODE_AUTO_SET_END;
        tmparry[tmparry.length - 1] = (byte) 0x00;
        tmparry[tmparry.length - 1] = dManager.getChecksum(tmparry);
        byteArr.add(tmparry);

        sendInfo(byteArr);
    }

    SoketControlPCLess.SocketPCLReceiveData autoSetResetRecever = new SoketControlPCLess.SocketPCLReceiveData() {
        @Override
        public void onReceiveData(byte[] data) {
            // Stops the pending timeout so it cannot fire for a frame that has already been
            // answered.
            callbackCheckTimer.cancel();
            // Reset commands are not ACK-checked; just continue with the next one
            nextSendCmd();
        }

        @Override
        public void onReceiveTLSData(String parser) {
        }

        @Override
        public void onReceiveDataException(IOException e) {
        }
    };

    SoketControlPCLess.SocketPCLReceiveData autoSetRecever = new SoketControlPCLess.SocketPCLReceiveData() {
        @Override
        public void onReceiveData(byte[] data) {
            callbackCheckTimer.cancel();
            if(data != null && checkACK(data)) {
                nextSendCmd();
            }else{
                Logger.d(TAG, "Nak");
                if(listener != null){
                    Message msg = new Message();
                    msg.what = Constants.Handler_PCLess_AutoReset_Complet;
                    msg.obj = Constants.Handler_Connect_FAIL;

                    Bundle bundle = new Bundle();
                    bundle.putString("error", "erro MDC Nak");
                    msg.setData(bundle);
                    listener.handleMessage(msg);

                }
            }
        }

        @Override
        public void onReceiveTLSData(String parser) {
        }

        // On a socket I/O error the whole run restarts from the first item in phase 0. start()
        // opens the new connection while holding the lock of the old connection's mAsync.
        @Override
        public void onReceiveDataException(IOException e) {
            callbackCheckTimer.cancel();
            isBroken = true;
            sPcControl.onDestroy();

            connectIP = null;
            currentItemStep = 0;
            currentStep = 0;
            idxReset = 0;

            synchronized (sPcControl.mAsync){
                dManager.sPcControl = null;
                sPcControl = null;
                start();
            }
        }
    };

    /**
     * With 2 items in phase 1, the sends run item 0 step 0, step 1, then item 1 step 0, step 1.
     * After that, start() finds no item left and switches to phase 2.
     */
    private void nextSendCmd() {
        currentStep++;
        retryCnt = 0;
        Logger.d(TAG, "nextSendCmd  " + currentStep);
        if(idxReset == 0){
            if (byteArr.size() > currentStep) {
                sendInfo(byteArr);
            }else{
                currentStep = 0;
                idxReset = 1;
                getChangeCodeInfo();
            }
            return;
        }else if(idxReset == 2){
            // An answered end command finishes the run, as its timeout does.
            if(listener != null){
                Message msg = new Message();
                msg.what = Constants.Handler_PCLess_AutoReset_Complet;
                msg.obj = Constants.Handler_Connect_SUCCESS;
                listener.handleMessage(msg);
            }
            return;
        }else{
            if (byteArr.size() > currentStep) {
                sendInfo(byteArr);
            }else{
                currentStep = 0;
                currentItemStep++;
                start();
            }
        }
    }

    /**
     * Arms a one-shot timer for the frame just sent. A new Timer is needed each time because a
     * cancelled Timer cannot schedule again. Phase 0 treats the timeout as a reply, phase 2 as
     * success, and phase 1 resends once, then fails.
     */
    private void callbackTimeout(){
        callbackCheckTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                callbackCheckTimer.cancel();
                Logger.d(TAG, "callbackTimeout  "+idxReset);
                if(idxReset == 0){
                    autoSetResetRecever.onReceiveData(null);
                    return;
                }else if(idxReset == 2){
                    Logger.d(TAG, ">> Finish Item << ");
                    currentItemStep = 0;
                    currentStep = 0;
                    if(listener != null){
                        Message msg = new Message();
                        msg.what = Constants.Handler_PCLess_AutoReset_Complet;
                        msg.obj = Constants.Handler_Connect_SUCCESS;
                        listener.handleMessage(msg);
                    }
                    return;
                }
                if(retryCnt == 0){
                    sendInfo(byteArr);
                    retryCnt++;
                }else{
                    retryCnt = 0;
                    if(listener != null){
                        // Drops the connection so a later start() opens a fresh one.
                        sPcControl.onDestroy();
                        sPcControl = null;
                        // The connection is always the one held by DataManager, as start() keeps it.
                        dManager.sPcControl = null;
                        Message msg = new Message();
                        msg.what = Constants.Handler_PCLess_AutoReset_Complet;
                        msg.obj = Constants.Handler_Connect_FAIL;
                        listener.handleMessage(msg);
                    }
                }
            }
        };
        callbackCheckTimer.schedule(myTask, callbackTimeoutDelay);
    }


    /**
     * Arms the timeout before sending, and sends from a new thread so the caller never waits on
     * the socket. Secure items use sendMDCNoReturn except in phase 1. In phases 0 and 2 their
     * progress then comes from the timeout unless a reply arrives.
     */
    private void sendInfo(final ArrayList<byte[]> arry) {
        if (sPcControl != null) {
            callbackTimeout();
            Thread t = new Thread(){
                @Override
                public void run() {
                    if (item.isSecureItem() && idxReset != 1)
                        sPcControl.sendMDCNoReturn(arry.get(currentStep));
                    else
                        sPcControl.sendMDC(arry.get(currentStep));
                }
            };
            t.start();
        }
        else {
            // Nothing is sent and no timeout is armed, so the sequence halts until start() is
            // called again.
            Logger.d(TAG, "sPcControl null");
        }
    }

    /**
     * Receives connect results from the SoketControlPCLess that start() created with this object
     * as its callback. Always returns false.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.Handler_Connect_Result:
                // On success the run resumes at idxReset; any value other than 0 or 2 resumes
                // phase 1.
                if ((int)message.obj == Constants.Handler_Connect_SUCCESS) {
                    if(idxReset == 0){
                        getResetCodeInfo();
                    }else if(idxReset == 2){
                        getAutoSetEndCodeInfo();
                    }else{
                        getChangeCodeInfo();
                    }
                }else if ((int)message.obj == Constants.Handler_Connect_SECUREMODE_PIN){
                    sPcControl = null;

                    dManager.sPcControl.onDestroy();
                    dManager.sPcControl = null;

                    if(listener != null){
                        Message msg = new Message();
                        msg.what = Constants.Handler_Connect_Result;
                        msg.obj = Constants.Handler_Connect_SECUREMODE_PIN;

                        Bundle bundle = new Bundle();
                        bundle.putInt("id", item.getItemId());
                        msg.setData(bundle);
                        listener.handleMessage(msg);
                    }
                }else {
                    // Any other result resets the item and frame counters and drops the
                    // connection. idxReset is kept, so a later start() resumes the same phase.
                    Logger.d(TAG, "Connect Fail");
                    currentStep = 0;
                    isStop = false;
                    currentItemStep = 0;
                    if(sPcControl != null)
                        sPcControl.onDestroy();
                    sPcControl = null;
                    dManager.sPcControl.onDestroy();
                    dManager.sPcControl = null;
                    Logger.d(TAG, "Connect Fail");
                    if(listener != null){
                        if(!isBroken) {
                            Message msg = new Message();
                            msg.what = Constants.Handler_PCLess_AutoReset_Complet;
                            msg.obj = Constants.Handler_Connect_FAIL;
                            listener.handleMessage(msg);
                        }
                    }
                }
                break;
        }
        return false;
    }
}
