/*
 * Opens a plain TCP connection on a background thread, writes outgoing strings or byte arrays to
 * it, and reads incoming bytes on a ReceiveThread that rebuilds framed messages and hands their
 * UTF-8 text to a SocketReceiveData callback. A shared instance comes from getInstance. Connect
 * results and a lost-connection notice go to the Handler.Callback given at construction. Its
 * handleMessage is called directly on the worker threads rather than through a Looper, so listener
 * code runs off the main thread. setReceiveCallback works before or after connecting, because each
 * new ReceiveThread also receives the stored callback. onDestroy stops the reader, quits the
 * handler thread and closes the output stream.
 */
package vd.samsung.mobilecalibration.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import vd.samsung.mobilecalibration.util.Logger;

import static vd.samsung.mobilecalibration.Constants.Handler_Connect_FAIL;
import static vd.samsung.mobilecalibration.Constants.Handler_Connect_Result;
import static vd.samsung.mobilecalibration.Constants.Handler_Connect_SUCCESS;

public class SoketControl {
    private String ClassName = "SoketControl";

    /**
     * Shared instance, set by the first getInstance call and cleared by onDestroy.
     */
    private static SoketControl instance = null;

    /**
     * Started in the constructor and quit in onDestroy.
     */
    private HandlerThread	mHandlerThread = null;
    private Socket mSocket;
    /**
     * Set only after a successful connect, and nulled in onDestroy once closed; send returns false
     * while it is null.
     */
    private DataOutputStream mOutputStream;
    private ReceiveThread mReceiveThread;
    /**
     * Kept here so that a ReceiveThread created by a later connect also gets it.
     */
    private SocketReceiveData mCallbackReceiveData;
    /**
     * Lock that serialises socketConnect with the shutdown work in onDestroy; ReceiveThread has
     * its own, separate lock of the same name.
     */
    private Object              mAsync = new Object();
    /**
     * Receives Handler_Connect_Result messages with Handler_Connect_SUCCESS or
     * Handler_Connect_FAIL in obj, and what 6 when the reader loses the connection.
     */
    private Handler.Callback listener;

    public SoketControl(Handler.Callback listener) {
        this.listener = listener;
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
    }

    /**
     * Returns the existing instance if there is one, so the listener passed on later calls is
     * ignored until onDestroy clears the instance.
     */
    public static SoketControl getInstance(Handler.Callback listener) {
        if ( instance== null)
            instance= new SoketControl(listener);

        return instance;
    }


    /**
     * Returns at once: the connect runs on its own thread, and the outcome reaches listener later
     * as a Handler_Connect_Result message. The lock covers only starting that thread, not the
     * connect itself.
     */
    public void socketConnect(String ip, int port){
        synchronized (mAsync) {
            try {
                this.setSocketConnecting(ip, port);
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.d(ClassName, ":::::::: Connect Fail  ::::: ");
                Message msg = new Message();
                msg.what = Handler_Connect_Result;
                msg.obj = Handler_Connect_FAIL;
                listener.handleMessage(msg);
            }
        }
    }


    /** SSL socket */
    public void SSLsocketConnect( String ip, int port){
        setSSLSocketConnecting(ip, port);
    }

    /** SSL socket */
    private void setSSLSocketConnecting(String ip, int port) {
        Thread SSLsocketConnectThread = new Thread(){
            public void run(){
                super.run();
            }
        };
        SSLsocketConnectThread.start();
    }

    private void printSocketInfo(SSLSocket socket) {
        Logger.d(ClassName, "Socket class: "+socket.getClass());
        Logger.d(ClassName, "   Remote address = "+ socket.getInetAddress().toString());
        Logger.d(ClassName, "   Remote port = "+socket.getPort());
        Logger.d(ClassName, "   Local socket address = "+socket.getLocalSocketAddress().toString());
        Logger.d(ClassName, "   Local address = "+socket.getLocalAddress().toString());
        Logger.d(ClassName, "   Local port = "+socket.getLocalPort());
        Logger.d(ClassName, "   Need client authentication = "+socket.getNeedClientAuth());
        if (socket.getNeedClientAuth()) {
            SSLSession ss = socket.getSession();
            Logger.d(ClassName, "   Cipher suite = "+ss.getCipherSuite());
            Logger.d(ClassName, "   Protocol = "+ss.getProtocol());
        }
    }

    private void setSocketConnecting(String ip, int port) throws IOException {

        Thread socketConnectThread = new Thread(){
            public void run(){
                try {
                    // Each call makes a new Socket and overwrites mSocket, mOutputStream and
                    // mReceiveThread; a ReceiveThread from an earlier call keeps running on its
                    // own socket.
                    mSocket = new Socket();
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, port);
                    // Blocks for up to 5000 ms. A timeout or refusal throws an IOException, which
                    // lands in the catch below and is reported as Handler_Connect_FAIL.
                    mSocket.connect(inetSocketAddress, 5000);

                    mOutputStream = new DataOutputStream(mSocket.getOutputStream());
                    // The reader is started before success is reported, so frames the peer sends
                    // right after accepting are not missed; a stored callback is attached before
                    // start for the same reason.
                    mReceiveThread = new ReceiveThread(mSocket);
                    if (mCallbackReceiveData != null)
                        mReceiveThread.setReceiveCallback(mCallbackReceiveData);
                    mReceiveThread.start();
                    boolean isConnted = mSocket.isConnected();
                    Logger.d(ClassName, "isConnected  ::::: "+isConnted);

                    setSSLSocketConnecting(ip, port);

                    Message msg = new Message();
                    msg.what = Handler_Connect_Result;
                    if (isConnted) {
                        msg.obj = Handler_Connect_SUCCESS;
                    }
                    else {
                        msg.obj = Handler_Connect_FAIL;
                    }
                    listener.handleMessage(msg);

                } catch (IOException e) {
                    System.out.print(e);
                    e.printStackTrace();
                    Logger.d(ClassName, ":::::::: socketConnectThread error ::::: ");
                    Message msg = new Message();
                    msg.what = Handler_Connect_Result;
                    msg.obj = Handler_Connect_FAIL;
                    listener.handleMessage(msg);
                }
            }
        };
        socketConnectThread.start();
    }


    /**
     * writeUTF sends a two-byte length followed by modified UTF-8 bytes, so text over 65535
     * encoded bytes throws UTFDataFormatException, an IOException, and the method returns false.
     * It also returns false while the output stream does not exist yet.
     */
    public boolean send(String text) {
        Logger.d(ClassName, "send String::::::::::::");
        if( !mSocket.isConnected() || mOutputStream == null || text == null) {
            return false;
        }

        try {
            mOutputStream.writeUTF(text);
            return true;
        }
        catch (IOException e) {
            Logger.d(ClassName, "send, Exception: "+ e.getMessage());
            return false;
        }
    }

    /**
     * Writes the bytes exactly as given, with no length prefix or framing.
     */
    public boolean send(byte[] data) {
        Logger.d(ClassName, "send Byte::::::::::::");
        if( !mSocket.isConnected() || mOutputStream == null || data == null) {
            return false;
        }

        try {
            mOutputStream.write(data, 0, data.length);
            return true;
        }
        catch (IOException e) {
            Logger.d(ClassName, "send, Exception: "+ e.getMessage());
            return false;
        }
    }


    /**
     * Stores the callback for future connects and, if a reader is already running, hands it over
     * under the reader's lock.
     */
    public void setReceiveCallback(SocketReceiveData socketReceiver) {
        mCallbackReceiveData = socketReceiver;
        if (mReceiveThread != null)
            mReceiveThread.setReceiveCallback(socketReceiver);
    }


    /**
     * The work runs on a separate thread, so the two joins (up to 5 s each) never block the
     * caller. It holds mAsync so it cannot overlap the start of a connect. The instance is
     * cleared at once, so getInstance creates a fresh object while this one shuts down.
     */
    public void onDestroy(){
        Logger.d(ClassName, ":::::::onDestroy::::::::::::");
        instance = null;

        new Thread(){
            public void run() {
                super.run();

                synchronized (mAsync)
                {

                    if( mReceiveThread != null) {
                        Logger.d(ClassName, ":::::::mReceiveThread stop::::::::::::");
                        // stopThread closes the socket this class connected, which also breaks the
                        // reader's pending read so its loop can end before the join.
                        mReceiveThread.stopThread();

                        try {
                            mReceiveThread.join(5000);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        if (mHandlerThread != null){
                            mHandlerThread.quitSafely();
                            mHandlerThread.join(5000);
                        }
                    }
                    catch (InterruptedException e) {
                        Logger.d("MainProcess", "Stop(), Thread stop timeout, " + e.getMessage());
                        e.printStackTrace();
                    }


                    // The stream is nulled only after a successful close, and from then on send
                    // returns false.
                    if( mOutputStream != null) {
                        try {
                            mOutputStream.close();
                            mOutputStream = null;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    public interface SocketReceiveData {
        void onReceiveData(String data);
    }

    /**
     * Reads the socket one byte at a time and assembles frames: a 0xAA start byte, a control byte,
     * a four-byte size sent low byte first, then that many payload bytes. Each complete payload is
     * decoded as UTF-8 and passed to the callback on this thread.
     */
    class ReceiveThread extends Thread {
        private final String TAG = "ReceiveThread";
        /**
         * Separate from the outer class's mAsync; it guards only the callback field.
         */
        private Object mAsync = new Object();
        private boolean          mThreadFlag;
        private DataInputStream  mInput;
        private SocketReceiveData mCallbackReceiveData = null;


        private Parser mParser = new Parser();
        private Socket mSocket = null;


        /**
         * If the input stream cannot be obtained, mInput stays null and run exits at once without
         * reporting anything.
         */
        public ReceiveThread(Socket socket) {
            mSocket = socket;
            Logger.d(ClassName, ":::::::: ReceiveThread  ::::: ");

            try {
                mInput = new DataInputStream(mSocket.getInputStream());
            }
            catch (IOException e) {
                mSocket = null;
            }
        }

        public void run() {
            int inputData;

            mThreadFlag = true;

            while(true) {
                // A flag cleared by stopThread ends the loop before the next read.
                if((mInput == null) || (!mThreadFlag)) {
                    break;
                }
                
                try {
                	
                    // Blocks until a byte arrives; read returns 0 to 255, or -1 at end of stream.
                    inputData = mInput.read();
                    // The PC program closed the connection: report it as lost below.
                    if(inputData < 0) throw new EOFException();
                    Logger.d(ClassName, ":::::::: inputData  ::::: "+inputData);
                    // start byte of a new frame; inside a frame's size and payload 0xAA is data
                    if(inputData == 170 && (mParser.step < 2 || (mParser.step > 5 && mParser.msgSize <= 0))) {
                        // A second 0xAA right after the start byte (step 1) restarts the frame
                        // instead of becoming the control byte.
                        mParser.step = 1;
                        mParser.msgSize = 0;
                        mParser.buffer = null;
                        mParser.currentMsgIndex = 0;
                        mParser.control = 0;
                        continue;
                    }

                    // At step 0, a byte other than 0xAA matches none of the branches below and is
                    // dropped, so bytes between frames are skipped.
                    if(mParser.step == 1) {
                        mParser.step = 2;
                        mParser.control = inputData;
                        continue;
                    }

                    if((mParser.step >= 2) && (mParser.step <= 5)) {
                        // The shift plus mask moves earlier bytes down and puts each new byte in
                        // the top 8 bits, so the first byte received ends up lowest. For example,
                        // bytes 05 00 00 00 give 0x05000000, 0x00050000, 0x00000500, then 5.
                        mParser.msgSize = (mParser.msgSize >> 8) & 0xFFFFFF;
                        mParser.msgSize = mParser.msgSize | (inputData << 24 );

                        if(mParser.step == 5)
                            mParser.buffer = new byte[Math.max(0, Math.min(mParser.msgSize, 4096))];

                        mParser.step++;
                        continue;
                    }

                    if(mParser.step > 5) {
                        // For control 3, a first payload byte of 1 or 0 ends the frame at once: 1
                        // delivers the string "1" and 0 delivers nothing. Any other value is
                        // handled as ordinary payload.
                        if((mParser.control == 3) && (mParser.step == 6)) {
                            if(( inputData == 1) || ( inputData == 0)) {
                                synchronized (mAsync)
                                {
                                    mParser.step = 0;
                                    if( inputData == 1){
                                        if( mCallbackReceiveData != null)
                                            mCallbackReceiveData.onReceiveData("1");
                                    }else if( inputData ==2){
                                        if( mCallbackReceiveData != null)
                                            mCallbackReceiveData.onReceiveData("2");
                                    }
                                    continue;
                                }
                            }
                        }

                        // A frame whose size is zero or negative has no payload: the byte here is
                        // consumed and the parser goes back to idle.
                        if(mParser.msgSize <= 0 || mParser.buffer == null) {
                            mParser.step = 0;
                            continue;
                        }

                        int index = mParser.currentMsgIndex++;
                        if(index >= mParser.buffer.length) {
                            // Doubles the buffer but never past msgSize. For msgSize 10000, it
                            // grows from 4096 to 8192 at index 4096, then to 10000 at index 8192.
                            int newLength = Math.min(mParser.msgSize, Math.max(mParser.buffer.length * 2, index + 1));
                            mParser.buffer = Arrays.copyOf(mParser.buffer, newLength);
                        }
                        mParser.buffer[index] = (byte)inputData;

                        if(mParser.msgSize == mParser.currentMsgIndex) {
                            mParser.step = 0;

                            // Decodes the whole buffer; its length equals msgSize here, because it
                            // was either allocated at that size or grown up to it.
                            String resultString = new String(mParser.buffer, StandardCharsets.UTF_8);
                            Logger.d(ClassName, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>resultString > "+resultString);

                            // The callback runs on this reader thread while holding the reader's
                            // lock, so a concurrent setReceiveCallback waits until it returns.
                            synchronized (mAsync)
                            {
                                if( mCallbackReceiveData != null)
                                    mCallbackReceiveData.onReceiveData(resultString);
                            }
                        }
                    }
                } catch (SocketException e) {
                    // Both catch branches end the thread and send what 6 to listener. A stop ends
                    // here too, because closing the socket makes the pending read throw.
                    mSocket = null;
                    mThreadFlag = false;

                    // report the lost connection to the listener
                    Message msg = new Message();
                    msg.what = 6;
                    listener.handleMessage(msg);

                    return;
                }catch (IOException e) {
                    e.printStackTrace();
                    mSocket = null;
                    mThreadFlag = false;

                    // report the lost connection to the listener
                    Message msg = new Message();
                    msg.what = 6;
                    listener.handleMessage(msg);

                    return;
                }
            }
        }

        public void setReceiveCallback(SocketReceiveData socketReceive) {
            synchronized (mAsync)
            {
                mCallbackReceiveData = socketReceive;
            }
        }

        /**
         * Clears the loop flag, then closes the input stream and the socket, either of which
         * breaks a blocked read; each reference is nulled only when its close succeeds.
         */
        public void stopThread() {
            Logger.d(ClassName, ":::::::stopThread::::::::::::");
            mThreadFlag = false;

            if( mInput != null) {
                try {
                    mInput.close();
                    mInput = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if( mSocket != null){
                try {
                    mSocket.close();
                    mSocket = null;
                }
                catch (SocketException se){
                    se.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Frame state: step 0 is idle, 1 follows the start byte, 2 to 5 take the size bytes, and 6
         * onward the payload; currentMsgIndex counts the payload bytes stored in buffer.
         */
        class Parser {
            public int      control = 0;
            public int      step = 0;
            public int      msgSize = 0;
            public int      currentMsgIndex = 0;
            public byte[]   buffer = null;
        }
    }

    public interface OnChangeSocketConnectStatusListener{
        public void OnChanged(int SocketConnectStatus);
    }
}
