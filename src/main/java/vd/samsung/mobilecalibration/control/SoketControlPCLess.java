/*
 * Connects to a display over TCP to exchange MDC byte frames, using either a plain socket or a
 * secure session run by native code. socketConnect first opens a probe socket. Its receive thread
 * reads an ASCII reply that ends at the second '>'. MDCTLS_CallbackHandler then either asks the
 * listener for a PIN or reconnects in plain binary mode. socketConnectSecurePin passes the PIN to
 * the native connect, and isSecureMDCMode then decides whether sendMDC writes to the socket or
 * calls the native send. Results reach the Handler.Callback by direct handleMessage calls from
 * worker and timer threads, not through a Looper.
 */
package vd.samsung.mobilecalibration.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import vd.samsung.mobilecalibration.util.Logger;

import static vd.samsung.mobilecalibration.Constants.Handler_Connect_FAIL;
import static vd.samsung.mobilecalibration.Constants.Handler_Connect_Result;
import static vd.samsung.mobilecalibration.Constants.Handler_Connect_SECUREMODE_PIN;
import static vd.samsung.mobilecalibration.Constants.Handler_Connect_SUCCESS;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_TimeOut;

public class SoketControlPCLess {
	/**
	 * connectSecureMDC returns an id that the two send calls take as serverID; a negative result
	 * is treated as a failed connect.
	 */
	native private int connectSecureMDC(String ip, int port, String SSLPassword);
	native private byte[] sendSecureMDC(byte[] data, int sendDataSize, int serverID);
	native private byte[] sendSecureMDCNoReturn(byte[] data, int sendDataSize, int serverID);
	native private int closeSecureMDC();
	static {
		// Loaded once when the class loads, crypto and ssl ahead of native-lib, which supplies the
		// native methods declared above.
		System.loadLibrary("crypto");
		System.loadLibrary("ssl");
		System.loadLibrary("native-lib");
	}
	
	
    private String ClassName = "SoketControlPCLess";
    /**
     * IP and PORT are written by the connect methods and read later by the worker threads and the
     * send logs.
     */
    private String IP;
    private int PORT;
    /**
     * Holds the PIN already wrapped in the MDCAUTH<<...>> form that the native connect receives.
     */
    private String PIN;
    /**
     * Socket of the current plain phase; it is set to null once the probe socket is closed after
     * its reply, and the 2 s probe task checks this before it fires.
     */
    private Socket mSocket;
    private SSLSocket mSSLSocket;
    private DataOutputStream mOutputStream;
    private DataOutputStream mSSLOutputStream;
    /**
     * Receive thread of the current socket; each connect replaces it, and onDestroy stops it.
     */
    private ReceivePCLessThread mReceiveThread;
    /**
     * Started in the constructor and quit in onDestroy.
     */
    private HandlerThread mHandlerThread = null;
    /**
     * Held by the connect methods, by secure-mode reply scheduling and by onDestroy; the receive
     * thread has its own separate lock with the same name.
     */
    public  Object mAsync = new Object();
    /**
     * Two-second probe timer; it is cleared either by its own task or by the probe reply handler,
     * whichever runs first.
     */
    private Timer mTimer; 
    private Timer mTimer2; 
    private boolean isAllConnectMode = false;

	
	

    /**
     * Armed by setTimeOut to report Handler_PCLess_TimeOut after callbackTimeoutDelay ms (3000)
     * unless cancelTimeout runs first.
     */
    private Timer callbackCheckTimer = new Timer();
    private int callbackTimeoutDelay = 3000; 
    /**
     * Milliseconds each received frame waits on its own Timer before the callback runs; 0 delivers
     * as soon as that timer thread runs.
     */
    public int callbackDelay = 0;

    private Handler.Callback listener;
	/**
	 * onReceiveTLSData gets the whole ASCII reply up to its second '>', onReceiveData gets one
	 * frame's payload, and onReceiveDataException is raised by send on a broken pipe.
	 */
	public interface SocketPCLReceiveData{
		abstract void onReceiveTLSData(String result);
		abstract void onReceiveData(byte[] mByteData);
		abstract void onReceiveDataException(IOException e);
	}
	private SocketPCLReceiveData mCallbackReceiveData;

	public interface OnChangeSocketConnectStatusListener {
		void OnChanged(int status);
	}
	

	//for SecureMDC
	private int serverID = 0;
	/**
	 * Set together with serverID from connectSecureMDC's result; it is true only for a result of
	 * zero or more, and it routes sendMDC and makes onDestroy call closeSecureMDC.
	 */
	public boolean isSecureMDCMode = false;
	private int SSLPassword = 0;
	private String SSLPublickKey = 
			"-----BEGIN CERTIFICATE-----\n" + 
			"MIIDgDCCAmigAwIBAgIJAMWXdlsEdoGaMA0GCSqGSIb3DQEBCwUAMFQxCzAJBgNV\n" + 
			"BAYTAklOMQ4wDAYDVQQIDAVOb2lkYTENMAsGA1UEBwwEU1JJRDEMMAoGA1UECgwD\n" + 
			"QjJCMQswCQYDVQQLDAJWRDELMAkGA1UEAwwCVkQwIBcNMTgwMTEyMDUzMjEzWhgP\n" + 
			"MjA5ODEyMjMwNTMyMTNaMFQxCzAJBgNVBAYTAklOMQ4wDAYDVQQIDAVOb2lkYTEN\n" + 
			"MAsGA1UEBwwEU1JJRDEMMAoGA1UECgwDQjJCMQswCQYDVQQLDAJWRDELMAkGA1UE\n" + 
			"AwwCVkQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDRv9QR0bujT4i/\n" + 
			"pqn49kcV1T7V4Rqc7vNVQ3QPXH8UdEDheETRf9S5PI6KUceaq5f/+zpKEWCKFPBJ\n" + 
			"+r+ZBxTCjrxhZUBh8b4G9qQ9Vmy01FhOVYFoMBny4xv48GzogHw3Z5crOJlYYJmR\n" + 
			"NNrwLTvmsAYL0+KAszHzJtZsTnY3wlYB5p583aXIw2f/VD/7bWQlNchox5UkED+3\n" + 
			"77avgIbJ1im8znAzUs/Ih8/I7NW6NqJUXvdy7kzLcw1kx1g0cO05vY8LmLis+axs\n" + 
			"jgEG39ezt6SzlGao5h66SmUmLhWLXH3lvrlx5y7+3GuaaTirfy6wY/bgoKq5wY58\n" + 
			"jpbHRRiDAgMBAAGjUzBRMB0GA1UdDgQWBBRU1Vt9iE/F150/a23NJaAH5Hv90TAf\n" + 
			"BgNVHSMEGDAWgBRU1Vt9iE/F150/a23NJaAH5Hv90TAPBgNVHRMBAf8EBTADAQH/\n" + 
			"MA0GCSqGSIb3DQEBCwUAA4IBAQBN2EqLXRzsbbXkKsyQIdgywVJ0EQaVq/sXuxrf\n" + 
			"M+1vhaXKOkUQFyjDz+0HzCO04kdo1cV/s0WVY1lwHjSMnSAWmUogSpgoAhrHS1XS\n" + 
			"PStduVhbBpfjiqZLBTs3PxVelfu7DkHRpbo8AR7YpsQLoRcj3aLmwd0ZlMNwRJgc\n" + 
			"waI6zZnOorSC2S5kEyvuoXrQoxztvRKhvmuyIC5CTcky+UFvI5XWOIFCKkSgssT2\n" + 
			"3m5US+lfHXjRyOv204bFmAoY/pN7YBYtQk06Mcz2cTXBtnJLIL8unT91REWdQpWY\n" + 
			"SrhPeG9ECb29UBAWbUxG1PmEKFRMAEtjgVO3ANL/DVXz77Ln\n" + 
			"-----END CERTIFICATE-----\n";

	/**
	 * Only logs the completed handshake event.
	 */
	HandshakeCompletedListener handShakeCompletedListener = new HandshakeCompletedListener() {
		@Override
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			Logger.d(ClassName, "handshakeCompleted  ::::: " + event);
		}
	};
	
    /**
     * The listener receives every connect result and the connection-lost message (what 6), called
     * directly on background threads.
     */
    public SoketControlPCLess(Handler.Callback listener) {
    	this.listener = listener;
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
    }
	
    /**
     * Stores the target and the wrapped PIN under mAsync, then returns at once; the outcome
     * arrives later as Handler_Connect_Result. For PIN 1234 the native side gets
     * "MDCAUTH<<1234>>".
     */
    public void socketConnectSecurePin(String IP, int PORT,String PIN)
    {
		synchronized (mAsync) {
        	this.IP = IP;
        	this.PORT = PORT;
        	this.PIN = "MDCAUTH<<"+PIN+">>";
              
    		// setTLSSocketConnecting only starts a thread, so connect failures are reported from
    		// that thread; this catch covers only the declared exception.
    		try {
    			setTLSSocketConnecting();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    			Logger.d(ClassName, ":::::::: Connect Fail  ::::: ");
				Message msg = new Message();
				msg.what = Handler_Connect_Result;
				msg.obj = Handler_Connect_FAIL;// Fail
				listener.handleMessage(msg);
    		}
		}
    }
    
    /**
     * First step of connecting. The listener later gets Handler_Connect_SECUREMODE_PIN when the
     * display replies TLS, or the plain connect result after the fallback reconnect.
     */
    public void socketConnect(String IP, int PORT) {
		synchronized (mAsync) {
			this.IP = IP;
			this.PORT = PORT;
			this.isSecureMDCMode = false;

			try {
				setSocketSSLConnecting();
			} catch (IOException e1) {
				e1.printStackTrace();
				Logger.d(ClassName, ":::::::: Connect Fail  ::::: ");
				Message msg = new Message();
				msg.what = Handler_Connect_Result;
				msg.obj = Handler_Connect_FAIL;// Fail
				listener.handleMessage(msg);
			}
		}
    }
   
  /**
   * Runs the blocking native connect off the caller's thread; the caller's lock on mAsync is
   * released once the thread starts, not when the connect ends.
   */
  private void setTLSSocketConnecting() throws IOException {
	   Logger.d(ClassName, "setTLSSocketConnecting>>>");
		Thread SSLsocketConnectThread = new Thread() {
			public void run() {
				super.run();
				
				Logger.d(ClassName, "sslConnectStart IP:" + IP + " PORT : " + PORT);
				int result = connectSecureMDC(IP, PORT, PIN);
				Logger.d(ClassName, "sslConnectStart result::::::::::::" + result);
				
				// A result of 0 or more is kept as the session id; a result of -1 leaves secure
				// mode off and reports Handler_Connect_FAIL.
				serverID = result;
				if (serverID >= 0) {
					isSecureMDCMode = true;
				} else {
					isSecureMDCMode = false;
				}
				Message msg = new Message();
				msg.what = Handler_Connect_Result;
				msg.obj = isSecureMDCMode ? Handler_Connect_SUCCESS : Handler_Connect_FAIL;// 1: success, 0: fail
				listener.handleMessage(msg);
			}
		};
		
		SSLsocketConnectThread.start();
    }

    /**
     * Opens a plain TCP socket with a 5 s connect timeout and reads the display's first reply as
     * ASCII. Nothing is sent to the listener on success; MDCTLS_CallbackHandler decides what
     * follows.
     */
    private void setSocketSSLConnecting() throws IOException {
		Thread socketConnectThread = new Thread() {
			public void run() {
				try {
					mSocket = new Socket();
					
					InetSocketAddress inetSocketAddress = new InetSocketAddress(IP, PORT);
					mSocket.connect(inetSocketAddress, 5000);
					mOutputStream = new DataOutputStream(mSocket.getOutputStream());
					mReceiveThread = new ReceivePCLessThread(mSocket);
					mReceiveThread.setTLSMode(true);
					// The probe reply must reach MDCTLS_CallbackHandler; calling
					// setReceiveCallback while this thread runs would replace it, because that
					// method forwards to mReceiveThread.
					if (MDCTLS_CallbackHandler != null) {
						mReceiveThread.setReceiveCallback(MDCTLS_CallbackHandler);
					}

					boolean isConnted = mSocket.isConnected();
					Logger.d(ClassName, "ssl isConnected  ::::: " + isConnted);

					// If no reply containing two '>' arrives within 2000 ms, the task feeds the
					// handler a NORMAL reply, which closes this socket and reconnects in binary
					// mode.
					mTimer = new Timer();
					TimerTask myTask = new TimerTask() {

						@Override
						public void run() {
							mTimer.cancel();
							mTimer = null;
							Logger.d(ClassName, "mTimer  ::::: ");
							
							if (mSocket != null) {
								// time out
								MDCTLS_CallbackHandler.onReceiveTLSData("MDCSTART<<NORMAL>>");
							}
						}
					};
					if (mTimer != null) {
						mTimer.schedule(myTask, 2000);
					}
					// Started after mTimer is assigned, so even a fast reply finds the timer set
					// and cancels it.
					mReceiveThread.start();
					
				} catch (IOException e) {
					System.out.print(e);
					e.printStackTrace();
					Logger.d(ClassName, ":::::::: socketConnectThread error ::::: ");
					Message msg = new Message();
					msg.what = Handler_Connect_Result;
					msg.obj = Handler_Connect_FAIL;// Fail
					listener.handleMessage(msg);
				}
			}
		};
		socketConnectThread.start();
    }
    
    /**
     * Fallback connection after a non-TLS reply: a fresh socket whose frames go to the app's
     * callback, reported as success or fail from isConnected.
     */
    private void setSocketConnecting() throws IOException {
    	Thread socketConnectThread = new Thread() {
			public void run() {
				try {
					mSocket = new Socket();
					InetSocketAddress inetSocketAddress = new InetSocketAddress(IP, PORT);
					mSocket.connect(inetSocketAddress, 5000);
					mOutputStream = new DataOutputStream(mSocket.getOutputStream());
					mReceiveThread = new ReceivePCLessThread(mSocket);
					mReceiveThread.setTLSMode(false);
					// If no callback is set yet, setReceiveCallback forwards one to this thread
					// later.
					if (mCallbackReceiveData != null) {
						mReceiveThread.setReceiveCallback(mCallbackReceiveData);
					}
					mReceiveThread.start();
					
					boolean isConnted = mSocket.isConnected();
					Logger.d(ClassName, "isConnected  ::::: " + isConnted);
					
					Message msg = new Message();
					msg.what = Handler_Connect_Result;
					msg.obj = isConnted?Handler_Connect_SUCCESS:Handler_Connect_FAIL;// 1: success, 0: fail
					listener.handleMessage(msg);
					
				} catch (IOException e) {
					System.out.print(e);
					e.printStackTrace();
					Logger.d(ClassName, ":::::::: socketConnectThread error ::::: ");
					Message msg = new Message();
					msg.what = Handler_Connect_Result;
					msg.obj = Handler_Connect_FAIL;// Fail
					listener.handleMessage(msg);
				}
			}
		};
		socketConnectThread.start();
    }

 
    /**
     * Acts only in secure mode: it logs the frame as hex and sends it through the native call
     * without reading a reply; the return value is false in every case.
     */
    public boolean sendMDCNoReturn(final byte[] data) {
    	boolean isOk = false;
		if (isSecureMDCMode) {

			String hex = "";
			String message = "";
			for (byte b : data) {
				hex = Integer.toHexString(b & 0xFF);
				message = message + " " + hex;
			}
			Logger.mdcLog(ClassName, "OUT " + message);
			
			Logger.d(ClassName, "sendMDC IP:" + IP + " PORT : " + PORT + " serverID :" + serverID);
			sendSecureMDCNoReturn(data, data.length, serverID);
		}
		
    	return isOk;
    }

	
	
    /**
     * Returns true only after a successful plain-mode write; in secure mode it returns false even
     * when a reply is delivered. Secure replies reach mCallbackReceiveData in the same way as
     * frames from the receive thread.
     */
    public boolean sendMDC(final byte[] data) {
    	boolean isOk = false;
    	Logger.d(ClassName, "::::::::sendMDC Byte::::::::::::");
		if (isSecureMDCMode == false) {
			// In plain mode, a missing socket, stream or data returns false without writing.
			if (mSocket == null || mSocket.isConnected() == false || mOutputStream == null
					|| data == null) {
				return false;
			} else {
				try {
					String hex = "";
					String databuffer = "";
					for (byte b : data) {
						hex = Integer.toHexString(b & 0xFF);
						databuffer = databuffer + " " + hex;
					}
					Logger.mdcLog(ClassName, "OUT " + databuffer);

					mOutputStream.write(data, 0, data.length);
					Logger.mdcLog(ClassName, "sendMDC Complet");

					isOk = true;
				} catch (IOException e) {
					Logger.d(ClassName, "send, Exception: " + e.getMessage());
				}
			}
		} else {

			String hex = "";
			String message = "";
			for (byte b : data) {
				hex = Integer.toHexString(b & 0xFF);
				message = message + " " + hex;
			}
			Logger.mdcLog(ClassName, "OUT " + message);
			Logger.d(ClassName, "sendMDC IP:" + IP + " PORT : " + PORT + " serverID :" + serverID);
			// The calling thread waits here until the native call returns its reply.
			byte[] resultData = sendSecureMDC(data, data.length, serverID);

			if (resultData != null) {
				hex = "";
				message = "";
				for (byte b : resultData) {
					hex = Integer.toHexString(b & 0xFF);
					message = message + " " + hex;
				}
				Logger.mdcLog(ClassName, "IN " + message);
				// Drops the first four bytes of the native reply; a 10-byte reply, for example,
				// yields a 6-byte payload.
				final byte[] dataByte = new byte[resultData.length - 4];
				System.arraycopy(resultData, 4, dataByte, 0, dataByte.length);

				// Delivery happens on a new Timer thread after callbackDelay ms, as for plain-mode
				// frames; each timer cancels itself after its one run.
				synchronized (mAsync) {
					final Timer timer = new Timer();
					TimerTask myTask = new TimerTask() {
						@Override
						public void run() {
							timer.cancel();

							if (mCallbackReceiveData != null) {

								Logger.d(ClassName, "Secure MDC callback");
								mCallbackReceiveData.onReceiveData(dataByte);
							}
						}
					};
					timer.schedule(myTask, callbackDelay);
				}
			}
		}
    	return isOk;
    }

    /**
     * Raw write on the plain socket, without the hex log or the secure branch of sendMDC.
     */
    public boolean send(final byte[] data) {
    	Logger.d(ClassName, "send ++ mSocket.isConnected()" +mSocket.isConnected());
    	boolean isOk = false;
        if (mSocket.isConnected() == false || mOutputStream == null || data == null) {
        	return false;
        }
        try {
        	Logger.d(ClassName, "send ++ write");
            mOutputStream.write(data, 0, data.length);
            isOk = true;
        } catch (IOException e) {
        	Logger.d(ClassName, "send, Exception: "+e.getMessage());
        	// Only an IOException whose message is exactly "Broken pipe" reaches the app callback;
        	// other failures just return false.
        	if(e.getMessage().equals("Broken pipe")){
        		mCallbackReceiveData.onReceiveDataException(e);
        	}
        }
        
        return isOk;
    }
    

    
    //for callback
    public void setReceiveCallback(SocketPCLReceiveData callbackData) {
    	// Kept for later connects and also forwarded to a running receive thread, so it can be set
    	// before or after connecting.
    	mCallbackReceiveData = callbackData;
    	Logger.d(ClassName, "setReceiveCallback mReceiveThread  " + mReceiveThread);
    	if (mReceiveThread != null) {
        	mReceiveThread.setReceiveCallback(callbackData);
    	}
    }
    
    /**
     * Handles the probe reply. MDCSTART<<TLS>> closes the socket and asks the listener for a PIN;
     * any other text, including the timer's NORMAL, closes it and reconnects plainly. Its data and
     * exception callbacks ignore their input.
     */
    SocketPCLReceiveData MDCTLS_CallbackHandler = new SocketPCLReceiveData() {
		@Override
		public void onReceiveTLSData(String result) {
			
			// Cancelling first keeps the 2 s task from injecting a NORMAL reply after a real one
			// has arrived.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			Logger.d(ClassName, ":::result:::" + result);
			if (result.equals("MDCSTART<<TLS>>")) {
				// secure mdc
				// close socket
				try {
					mSocket.close();
					mSocket = null;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					Message msg = new Message();
					msg.what = Handler_Connect_Result;
					msg.obj = Handler_Connect_SECUREMODE_PIN; // ok
					listener.handleMessage(msg);
				}
			} else {
				isSecureMDCMode = false;
				
				try {
					mSocket.close();
					mSocket = null;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						setSocketConnecting();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onReceiveData(byte[] mByteData) {
			
		}

		@Override
		public void onReceiveDataException(IOException e) {
			
		}
    };
    
    
    /**
     * Stops only the timer now held in callbackCheckTimer; a cancelled Timer cannot be scheduled
     * again, so setTimeOut creates a new one.
     */
    public void cancelTimeout() {
    	if (callbackCheckTimer != null) {
        	callbackCheckTimer.cancel();
    	}
	}
    
    /**
     * Each call replaces callbackCheckTimer, so after two calls cancelTimeout stops only the
     * second; the timeout message is handled on the timer's thread.
     */
    public void setTimeOut( final Handler failHandler) {
    	callbackCheckTimer = new Timer();
		TimerTask myTask = new TimerTask() {
			@Override
			public void run() {
				callbackCheckTimer.cancel();
				
				Message msg = new Message();
				msg.what = Handler_PCLess_TimeOut;

				failHandler.handleMessage(msg);
			}
		};
		callbackCheckTimer.schedule(myTask, callbackTimeoutDelay);
	}
    
    /**
     * Runs on a new thread under mAsync, so it waits for a connect method still inside its lock.
     * It closes the native session first, then the stream, the receive thread and the
     * HandlerThread.
     */
    public void onDestroy() {
    	Logger.d(ClassName, ":::::::onDestroy::::::::::::");
		new Thread() {
			@Override
			public void run() {
				super.run();
				synchronized (mAsync) {
					if (isSecureMDCMode) {
						closeSecureMDC();
					}
					if (mOutputStream != null) {
						try {
							mOutputStream.flush();
							mOutputStream.close();
							mOutputStream = null;
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// The receive thread is stopped only when an output stream exists,
							// which is set only after a socket has connected.
							if (mReceiveThread != null) {
								Logger.d(ClassName, ":::::::mReceiveThread stop::::::::::::");
								mReceiveThread.stopThread();
								try {
									// Waits up to 5 s for the thread to leave its read loop; on
									// interrupt the field keeps its value.
									mReceiveThread.join(5000);
									mReceiveThread = null;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}

					try {
						if (mHandlerThread != null) {
							mHandlerThread.quitSafely();
							mHandlerThread.join(5000);
							mHandlerThread = null;
						}
					} catch (InterruptedException e) {
						Logger.d("MainProcess", "Stop(), Thread stop timeout, " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
    
    // /////////////////////////////////////////////////////////////////////
	// ///////////// Parsing //////////////////////
	// /////////////////////////////////////////////////////////////////////
	class Parser {
		/**
		 * Holds the payload of the frame being read. step is the state: 0 waits for 0xAA, 1
		 * expects 0xFF, 2 reads the id, 3 reads the size, and 4 collects the payload.
		 */
		public byte[] buffer = null;
		public int type = 0;
		public byte id = 0;
		public int control = 0;
		public int currentMsgIndex = 0;
		public int msgSize = 0;
		public int step = 0;
	}
	
	/**
	 * Accumulates the ASCII reply one char per byte until it is handed over.
	 */
	class TLSParser {
		public String buffer = "";
		public int step = 0;
	}

	/**
	 * Reads one byte per loop pass and parses it either as the ASCII probe reply or as binary
	 * frames, passing results to its own callback. On any read error it sends what 6 to the outer
	 * listener and ends.
	 */
	class ReceivePCLessThread extends Thread {
		private final String TAG = "ReceiveThread";
		/**
		 * Separate from the outer mAsync; it guards callback changes and frame scheduling.
		 */
		private Object mAsync = new Object();
		private DataInputStream mInput;
		private SocketPCLReceiveData mCallbackReceiveData= null;
		private boolean mThreadFlag;
		private Parser mParser = new Parser();
		private TLSParser mTLSParser = new TLSParser();
		private Socket mSocket = null;
		private boolean isTLSMode = false;
		private int isEndCnt = 0;

		/**
		 * If the input stream cannot be opened, mInput stays null and run exits at once.
		 */
		public ReceivePCLessThread(Socket socket) {
			this.mSocket = socket;
			Logger.d(ClassName, ":::::::: ReceiveThread  ::::: ");
			try {
				mInput = new DataInputStream(mSocket.getInputStream());
			} catch (IOException e) {
				mSocket = null;
			}
		}
		
		public void setSocket(SSLSocket socket) {
			this.mSocket = socket;
			try {
				mInput = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				mSocket = null;
			}
		}

		public void setTLSMode(boolean isTLSMode) {
			this.isTLSMode = isTLSMode;
		}
		
		@Override
		public void run() {
			// The parser methods overwrite these arguments with each read, so their initial values
			// have no effect.
			int nextCh = 0x00;
			int nextCmd = 0x00;
			mThreadFlag = true;
			// The loop ends when stopThread clears the flag or the input, or when a read error
			// clears the flag.
			while (mInput != null && mThreadFlag) {
				if (isTLSMode == true) {
					parserTLSMDCProtocol(nextCmd);
				} else {
					parserNormalMDCProtocol(nextCh);
				}
			}
		}
		
		private void parserTLSMDCProtocol(int cmd) {
			try {
				cmd = mInput.read();
				// The display closed the connection: report it as lost below.
				if (cmd < 0) throw new EOFException();
				mTLSParser.buffer += Character.toString((char) cmd);
				
				// '>' closes a tag; two of them end the message
				if (cmd == 0x3E) {
					isEndCnt++;
				}
				
				// The buffer and count reset only after delivery to a non-null callback;
				// "MDCSTART<<TLS>>" reaches its second '>' on its last char and is delivered
				// whole.
				if (isEndCnt == 2) {
					Logger.d(ClassName, ":::::::: Finish this.mTLSParser.buffer  ::::: " + mTLSParser.buffer );
					if (mCallbackReceiveData != null) {
						Logger.mdcLog(ClassName, "MDCTLS_CallbackHandler send1 ");
						mCallbackReceiveData.onReceiveTLSData(mTLSParser.buffer);
						mTLSParser.buffer = "";
						isEndCnt = 0;
					}
				}
				
				return;
			} catch (SocketException e) {
				mSocket = null;
				mThreadFlag = false;

				Message msg = new Message();
				msg.what = 6;
				listener.handleMessage(msg);

				return;
			} catch (IOException e) {
				e.printStackTrace();
				mSocket = null;
				mThreadFlag = false;

				Message msg = new Message();
				msg.what = 6;
				listener.handleMessage(msg);

				return;
			}
		}
		
		/**
		 * Frames arrive as AA FF id size followed by size+1 bytes; only those size+1 bytes reach
		 * the callback.
		 */
		private void parserNormalMDCProtocol(int ch) {
			int index = 0;

			try {
				ch = mInput.read();
				// The display closed the connection: report it as lost below.
				if (ch < 0) throw new EOFException();

				// start - 0xaa
				if (mParser.step == 0 && ch == 0xaa) {
					// A start byte resets all parser state; an 0xAA seen while collecting a
					// payload is stored as data, because step is not 0 then.
					mParser.step = 1;
					mParser.msgSize = 0;
					mParser.buffer = null;
					mParser.currentMsgIndex = 0;
					mParser.control = 0;
					return;
				}
				if (mParser.step < 1) {
					return;
				}
				// control - 0xff
				if (mParser.step == 1 && ch == 0xff) { // Control type
					mParser.type = 1;
					mParser.step = 2;
					mParser.control = ch;
					return;
				}
				// any other byte after the start: no frame, wait for the next start
				if (mParser.step == 1) {
					mParser.step = 0;
					return;
				}
				// ID
				if (mParser.step == 2) {
					mParser.step = 3;
					mParser.id = (byte) ch;
					return;
				}
				// size
				if (mParser.step == 3) {
					mParser.step = 4;
					// A size byte of 0x03 gives msgSize 4, so the next four bytes fill buffer and
					// the frame completes on the fourth.
					mParser.msgSize = ch + 1;
					mParser.buffer = new byte[mParser.msgSize];
					return;
				}

				index = mParser.currentMsgIndex++;
				mParser.buffer[index] = (byte) (ch & 0xff);

				if (mParser.msgSize != mParser.currentMsgIndex) {
					return;
				}

				// read last index of buffer
				mParser.step = 0;

				// Rebuilds the header for the IN log from the saved fields, showing msgSize - 1,
				// the size byte as received.
				String hex = "";
				String message = "";
				hex = Integer.toHexString(0xaa);
				message = message + " " + hex;

				hex = Integer.toHexString(mParser.control & 0xFF);
				message = message + " " + hex;

				hex = Integer.toHexString(mParser.id & 0xFF);
				message = message + " " + hex;

				hex = Integer.toHexString((mParser.msgSize - 1) & 0xFF);
				message = message + " " + hex;
				for (byte b : mParser.buffer) {
					hex = Integer.toHexString(b & 0xFF);
					message = message + " " + hex;
				}

				Logger.mdcLog(ClassName, "IN " + message);

				// call back, with this message's buffer: the next message replaces mParser.buffer
				final byte[] data = mParser.buffer;
				synchronized (mAsync) {
					final Timer timer = new Timer();
					TimerTask myTask = new TimerTask() {
						@Override
						public void run() {
							timer.cancel();

							if (mCallbackReceiveData != null) {
								Logger.mdcLog(ClassName, "MDCTLS_CallbackHandler send1 ");
								mCallbackReceiveData.onReceiveData(data);
							}
						}
					};
					// Each frame gets its own Timer thread, so frames reach the callback on
					// separate threads.
					timer.schedule(myTask, callbackDelay);
				}

			} catch (SocketException e) {
				mSocket = null;
				mThreadFlag = false;

				Message msg = new Message();
				msg.what = 6;
				listener.handleMessage(msg);

				return;
			} catch (IOException e) {
				e.printStackTrace();
				mSocket = null;
				mThreadFlag = false;

				Message msg = new Message();
				msg.what = 6;
				listener.handleMessage(msg);

				return;
			}
		}
		
		/**
		 * Guarded by this thread's own mAsync, the same lock held while a frame's timer is
		 * scheduled.
		 */
		public void setReceiveCallback(SocketPCLReceiveData callbackData) {
			synchronized (mAsync) {
				mCallbackReceiveData = callbackData;
			}
		}

		 /**
		  * Closes the input without clearing mThreadFlag; the loop ends once mInput is null or a
		  * read fails.
		  */
		 public void stopInput() {
		 	 try {
			     mInput.close();
				 mInput = null;
			 } catch (IOException e) {
			     e.printStackTrace();
			 }
		 }

		/**
		 * Clears the flag first, then closes the input and the socket so that a read blocked on
		 * the socket ends with an exception. The socket is closed only when mInput was still open.
		 */
		public void stopThread() {
			Logger.d(ClassName, ":::::::stopThread::::::::::::");
			mThreadFlag = false;

			if (mInput != null) {
				try {
					mInput.close();
					mInput = null;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (mSocket != null) {
						try {
							mSocket.close();
							mSocket = null;
						} catch (SocketException e) {
							e.printStackTrace();
							Logger.d(ClassName, ":::::::SeverSocket is closed!::::::::::::::");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
    
  
	
}
