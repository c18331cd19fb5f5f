/*
 * Builds and sends binary-framed JSON messages over the socket held by the DataManager singleton,
 * and turns the socket's text replies into Handler messages. Each outgoing frame starts with 0xAA
 * and a command byte, leaves bytes 2 to 5 zero, and carries ASCII JSON from offset 6. Save frames
 * are followed by a second send that holds a JPEG. The manual and default flows start with
 * sendManualDataRead and sendDefaultSetRead, which store the result Handler, install the matching
 * receive callback and then send a request. A plain reply makes the callback send the full data,
 * and a later "1" or "2" reply is passed on to the Handler.
 */
package vd.samsung.mobilecalibration.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.util.Logger;

public class SocketDataProcess {
    private String TAG = "SocketProcess";
    /**
     * Receives the all-panel reload result. It is set only by allPanelDataRead and read by
     * allReceiveData, so it is null until that call.
     */
    private Handler  allPanelDataListner;
    /**
     * Mirrors the last value passed to sendShowID. It is set before the frame is sent, so it
     * reflects the request rather than a confirmed change.
     */
    public boolean isShowID = false;
    /**
     * Result Handler shared by the manual and default flows. Whichever of sendManualDataRead or
     * sendDefaultSetRead ran last owns it, and both receive callbacks use it without a null check.
     */
    private Handler completManualDataListner;


    //Manual Mode Listner
    SoketControl.SocketReceiveData sMReceiveData = new SoketControl.SocketReceiveData() {
        // Drives the manual flow. A reply that is neither "1" nor "2" makes setManualReadData
        // return 0 and triggers sendManualData. A "1" posts what 0 (complete) to the stored
        // Handler, and a "2" posts what 1 (fail).
        @Override
        public void onReceiveData(final String data) {
            Logger.d(TAG, "paramString " + data);
            int result = setManualReadData(data);
            if (result == 0) {
                sendManualData();
            } else  if (result == 1) {
                Logger.d(TAG, "Menual complet");
                Message message = completManualDataListner.obtainMessage(0);
                message.what = 0;
                completManualDataListner.sendMessage(message);
            } else {
                Logger.d(TAG, "Menual fail");
                Message message = completManualDataListner.obtainMessage(0);
                message.what = 1;
                completManualDataListner.sendMessage(message);
            }
        }
    };


    // Default Mode Listner
    SoketControl.SocketReceiveData sDefaultReceiveData = new SoketControl.SocketReceiveData() {
        // Handles replies like the manual callback, with two differences. A plain reply is first
        // parsed by setFirstReadData, which also returns 2 on a JSON parse failure and so posts
        // what 1. The answer sent back is sendDefaultData, not the stored values.
        @Override
        public void onReceiveData(final String data) {
            Logger.d(TAG, "paramString " + data);
            int result = setFirstReadData(data);
            if (result == 0) {
                sendDefaultData();
            } else  if (result == 1) {
                Logger.d(TAG, "Menual complet");
                Message message = completManualDataListner.obtainMessage(0);
                message.what = 0;
                completManualDataListner.sendMessage(message);
            } else {
                Logger.d(TAG, "Menual fail");
                Message message = completManualDataListner.obtainMessage(0);
                message.what = 1;
                completManualDataListner.sendMessage(message);
            }
        }
    };


    //All Panel Reload Listner
    SoketControl.SocketReceiveData allReceiveData = new SoketControl.SocketReceiveData() {
        // Lets DataManager parse the reload reply before the Handler is told, so the Handler can
        // read the updated state. The raw string also goes out as message.obj.
        @Override
        public void onReceiveData(final String data) {
            dManager.allPanelReciveDataParcel(data);
            Message message = allPanelDataListner.obtainMessage(0);
            message.what = 0;
            message.obj = data;
            allPanelDataListner.sendMessage(message);

        }
    };

    /**
     * Singleton shared with the rest of the app. The listener fields above read it only when they
     * are invoked, after construction has finished, so declaring it later does not leave them with
     * null.
     */
    private DataManager dManager = DataManager.getInstance();


    public SocketDataProcess() {

    }




    /**
     * Requests data for every item in DataManager's total item list, in list order, as COLUMN, ROW
     * and one-based ID entries under ITEM, sent with command byte 0x01. It is sent by the default
     * flow, whose reply goes to setFirstReadData.
     */
    public void sendAllRequestData() {

        JSONObject sendDataJsonObj = new JSONObject();
        JSONArray itemJsonArr = new JSONArray();
        JSONObject itemJObj;
        int len = dManager.getItemTotalArr().size();

        try {
            for (int i=0;i<len;i++) {
                Item item = dManager.getItemTotalArr().get(i);
                // A null entry ends the scan, so items after it are not requested.
                if (item == null) {
                    break;
                }
                itemJObj = new JSONObject();
                itemJObj.put("COLUMN", item.getColumn());
                itemJObj.put("ROW", item.getRow());
                // IDs go out one-based, so stored id 0 is sent as 1. setFirstReadData subtracts
                // the one again.
                itemJObj.put("ID", item.getItemId()+1);

                itemJsonArr.put(itemJObj);
            }
            sendDataJsonObj.put("ITEM", itemJsonArr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "sendDataJsonObj.toString() "+sendDataJsonObj.toString());
        // US_ASCII gives one byte per character for ASCII text, which is why the frame below can
        // be sized from the string length.
        byte[] sendDataByte = sendDataJsonObj.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] countByte = new byte[]{};
        // The frame is six header bytes plus the payload. For {"ITEM":[]} the 11-character payload
        // gives a 17-byte frame.
        byte[] duplidataByte = new byte[sendDataJsonObj.toString().length() + 6];
        duplidataByte[0] = (byte) 0xAA;
        duplidataByte[1] = 0x01;
        // countByte is empty, so this copies nothing and bytes 2 to 5 keep their default zero.
        System.arraycopy(countByte, 0, duplidataByte, 2 , countByte.length);
        System.arraycopy(sendDataByte, 0, duplidataByte, 6 , sendDataByte.length);

        if (dManager.getSocket() != null) {
            // The send runs on a new thread, so the caller does not wait on socket I/O. The frame
            // array is not changed after this point.
            new Thread() {
                @Override
                public void run() {
                    dManager.getSocket().send(duplidataByte); //sned Data
                }
            }.start(); // thread run
        } else {
            Logger.d(TAG, "socketControl null");

        }

    }


    /**
     * Requests the items of the current grid and sends them as command 0x01. It walks rows, then
     * columns, and maps each cell through getIDToRowColmn and getItemToID. sendManualDataRead
     * calls it after the manual callback is installed.
     */
    public void sendRequestData() {
        int row, column, id;
        Item item;

        JSONObject sendDataJsonObj = new JSONObject();
        JSONArray itemJsonArr = new JSONArray();
        JSONObject itemJObj;
        try {
            row = dManager.getRow();
            column = dManager.getColumn();
            for (int py = 0; py < row; py++) {
                for (int px = 0; px < column; px++) {
                    id = dManager.getIDToRowColmn(py, px);
                    item = dManager.getItemToID(id);
                    // This break leaves only the inner column loop. A missing item skips the rest
                    // of that row, and the scan continues with the next row.
                    if (item == null) {
                        break;
                    }
                    itemJObj = new JSONObject();
                    itemJObj.put("COLUMN", item.getColumn());
                    itemJObj.put("ROW", item.getRow());
                    itemJObj.put("ID", item.getItemId()+1);

                    itemJsonArr.put(itemJObj);
                }
            }
            sendDataJsonObj.put("ITEM", itemJsonArr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "sendDataJsonObj.toString() "+sendDataJsonObj.toString());

        byte[] sendDataByte = sendDataJsonObj.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] countByte = new byte[]{};
        byte[] duplidataByte = new byte[sendDataJsonObj.toString().length() + 6];
        duplidataByte[0] = (byte) 0xAA;
        duplidataByte[1] = 0x01;
        System.arraycopy(countByte, 0, duplidataByte, 2 , countByte.length);
        System.arraycopy(sendDataByte, 0, duplidataByte, 6 , sendDataByte.length);

        if (dManager.getSocket() != null) {
            new Thread() {
                @Override
                public void run() {
                    dManager.getSocket().send(duplidataByte); //sned Data
                }
            }.start(); // thread run
        } else {
            Logger.d(TAG, "socketControl null");

        }

    }
    /**
     * Sends the bare two-byte command 0xAA 0x03 with no payload. The reply goes to whatever
     * receive callback is installed, which is allReceiveData after allPanelDataRead.
     */
    public void sendRequestGetAllPanel() {
        Logger.d(TAG, "sendRequestGetAllPanel");
        byte[] duplidataByte = new byte[2];
        duplidataByte[0] = (byte) 0xAA;
        duplidataByte[1] =  0x3;
        if (dManager.getSocket() != null) {
            new Thread() {
                @Override
                public void run() {
                    dManager.getSocket().send(duplidataByte); //sned Data
                }
            }.start(); // thread run
        } else {
            Logger.d(TAG, "socketControl null");

        }
    }

    /**
     * Sends a command 0x02 frame with the calibration values of each grid item, then the bitmap as
     * JPEG in a second send. Unlike the other senders, it sends on the calling thread.
     */
    public void sendSocketData(Bitmap bmp, ArrayList<float[]> resultArr) {   // send save Data
        int row, column, id;
        Item item;
        ByteArrayOutputStream byteObj = new ByteArrayOutputStream();
        // Uses JPEG quality 50. The compressed size goes into the JSON as Length, so the receiver
        // knows how many image bytes follow the frame.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteObj);
        JSONObject sendDataJsonObj = new JSONObject();
        JSONArray itemJsonArr = new JSONArray();
        JSONObject itemJObj;
        dManager.getItemArr();
        float[] resultColor;
        try {
            row = dManager.getRow();
            column = dManager.getColumn();
            for (int py = 0; py < row; py++) {
                for (int px = 0; px < column; px++) {
                    id = dManager.getIDToRowColmn(py, px);
                    item = dManager.getItemToID(id);
                    if (item == null) {
                        break;
                    }
                    itemJObj = new JSONObject();
                    itemJObj.put("COLUMN", item.getColumn());
                    itemJObj.put("ROW", item.getRow());
                    itemJObj.put("ID", item.getItemId() +1);
                    if (resultArr != null) {
                        // resultArr is row-major over the current grid: with 3 columns, cell py=1,
                        // px=2 reads index 5. Indices 0 to 6 hold red, green, blue, the three
                        // gains and DeltaE. The gains are truncated to int, and all values are
                        // written back onto the Item before it is serialized.
                        resultColor = resultArr.get((column * py)+px);
                        item.setRED(resultColor[0]);
                        item.setGREEN(resultColor[1]);
                        item.setBLUE(resultColor[2]);
                        item.setRGain((int) resultColor[3]);
                        item.setGGain((int) resultColor[4]);
                        item.setBGain((int) resultColor[5]);
                        item.setDeltaE(resultColor[6]);
                    }
                    itemJObj.put("RED", item.getRED());
                    itemJObj.put("GREEN", item.getGREEN());
                    itemJObj.put("BLUE", item.getBLUE());
                    itemJObj.put("RGain", item.getRGain());
                    itemJObj.put("GGain", item.getGGain());
                    itemJObj.put("BGain", item.getBGain());
                    itemJObj.put("BackLight", item.getBackLight());

                    itemJsonArr.put(itemJObj);
                }
            }
            sendDataJsonObj.put("ITEM", itemJsonArr);
            // Top-level COLUMN and ROW give the current grid size, and RefID gives the one-based
            // id of the reference item.
            sendDataJsonObj.put("COLUMN", dManager.getColumn());
            sendDataJsonObj.put("ROW", dManager.getRow());
            sendDataJsonObj.put("RefID", dManager.getDefaultId()+1);
            sendDataJsonObj.put("Length", byteObj.toByteArray().length);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "sendDataJsonObj.toString() "+sendDataJsonObj.toString());
        byte[] sendDataByte = sendDataJsonObj.toString().getBytes(StandardCharsets.US_ASCII);

        byte[] countByte = new byte[]{};
        byte[] duplidataByte = new byte[sendDataJsonObj.toString().length() + 6];
        duplidataByte[0] = (byte) 0xAA;
        duplidataByte[1] = 0x02;
        System.arraycopy(countByte, 0, duplidataByte, 2 , countByte.length);
        System.arraycopy(sendDataByte, 0, duplidataByte, 6 , sendDataByte.length);

        if (dManager.getSocket() != null) {
            dManager.getSocket().send(duplidataByte); //sned Data
            dManager.getSocket().send(byteObj.toByteArray()); //sned Data
        } else {
            Logger.d(TAG, "socketControl null");
        }
    }
    /**
     * Maps a status reply: "1" gives 1 (done) and "2" gives 2 (error). Anything else, including
     * null, gives 0, which the manual callback takes as the go-ahead to send data.
     */
    public int setManualReadData(String data) {
        Logger.d(TAG, "socketReciveDataParcel  ::::::::: + "+data );

        if ("1".equals(data)) {
            Logger.d(TAG, "Update OK");
            return 1;
        } else if ("2".equals(data)) {
            Logger.d(TAG, "Update ERROR");
            return 2;
        }
        return 0;
    }


    /**
     * Handles "1" and "2" like setManualReadData. Any other reply is treated as the device's ITEM
     * JSON and, the first time only, stored as DataManager.itemFirstArr.
     */
    public int setFirstReadData(String data) {
        Logger.d(TAG, "socketReciveDataParcel  ::::::::: + "+data );

        if ("1".equals(data)) {
            Logger.d(TAG, "Update OK");
            return 1;
        } else if ("2".equals(data)) {
            Logger.d(TAG, "Update ERROR");
            return 2;
        }
        // Parsing happens only while itemFirstArr is null. Later plain replies leave the stored
        // list alone and just return 0.
        if (dManager.itemFirstArr== null) {
            try {
                JSONObject jsonObj= new JSONObject(data);
                JSONArray dataArr = new JSONArray(jsonObj.getString("ITEM"));
                Item item;
                // The list is assigned before the loop. A JSONException partway through leaves a
                // non-null list holding the items read so far, and no later reply refills it.
                dManager.itemFirstArr = new ArrayList<>();
                JSONObject resultItem;
                int id;
                Logger.d(TAG, "dataArr  ::::::::: + "+dataArr.length() );
                for (int i = 0; i < dataArr.length(); i++) {
                    resultItem = dataArr.getJSONObject(i);
                    // Values are read as strings and parsed. The one-based ID is turned back into
                    // a zero-based Item id, so ID 1 becomes item 0.
                    id = Integer.parseInt(resultItem.optString("ID"));
                    Logger.d(TAG, "itemFirstArr  ::::::::: + "+id );
                    item = new Item(id-1);
                    item.setColumn(Integer.parseInt(resultItem.optString("COLUMN")));
                    item.setRow(Integer.parseInt(resultItem.optString("ROW")));
                    item.setRGain(Integer.parseInt(resultItem.optString("RGain")));
                    item.setGGain(Integer.parseInt(resultItem.optString("GGain")));
                    item.setBGain(Integer.parseInt(resultItem.optString("BGain")));
                    item.setBackLight(Integer.parseInt(resultItem.optString("BackLight")));
                    dManager.itemFirstArr.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 2;
            }
        }
        return 0;
    }


    /**
     * Stores the Handler and installs allReceiveData. It sends nothing itself, so
     * sendRequestGetAllPanel is what asks for the reload.
     */
    public void allPanelDataRead(Handler allReceiveDataCallback) {
        allPanelDataListner = allReceiveDataCallback;
        dManager.sControl.setReceiveCallback(allReceiveData);
    }

    /**
     * The Handler and callback are set before the request goes out, so the reply finds them in
     * place.
     */
    public void sendManualDataRead(Handler completManualDataCallback) {
        completManualDataListner = completManualDataCallback;
        dManager.sControl.setReceiveCallback(sMReceiveData);
        sendRequestData();
    }
    /**
     * Default-flow counterpart of sendManualDataRead. It sends the full item-list request instead
     * of the grid request.
     */
    public void sendDefaultSetRead(Handler completManualDataCallback) {
        completManualDataListner = completManualDataCallback;
        dManager.sControl.setReceiveCallback(sDefaultReceiveData);
        sendAllRequestData();
    }

    /**
     * Sends the stored calibration values of the current grid as a command 0x02 frame followed by
     * a JPEG. This is the manual flow's answer to a plain reply.
     */
    public void sendManualData() {   // send save Data
        int row, column, id;
        Item item;
        Bitmap bmp ;
        // With no captured image, the app icon is compressed instead, so a frame and image pair
        // still goes out.
        if (dManager.getAfterCapture() == null) {
            bmp = BitmapFactory.decodeResource(dManager.getContext().getResources(), R.drawable.app_icon);
        } else {
            bmp = dManager.getAfterCapture();
        }

        ByteArrayOutputStream byteObj = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteObj);
        JSONObject sendDataJsonObj = new JSONObject();
        JSONArray itemJsonArr = new JSONArray();
        JSONObject itemJObj;
        dManager.getItemArr();
        try {
            row = dManager.getRow();
            column = dManager.getColumn();
            for (int py = 0; py < row; py++) {
                for (int px = 0; px < column; px++) {
                    id = dManager.getIDToRowColmn(py, px);
                    item = dManager.getItemToID(id);
                    if (item == null) {
                        break;
                    }

                    itemJObj = new JSONObject();
                    itemJObj.put("COLUMN", item.getColumn());
                    itemJObj.put("ROW", item.getRow());
                    itemJObj.put("ID", item.getItemId() +1);
                    itemJObj.put("RED", item.getRED());
                    itemJObj.put("GREEN", item.getGREEN());
                    itemJObj.put("BLUE", item.getBLUE());
                    itemJObj.put("RGain", item.getRGain());
                    itemJObj.put("GGain", item.getGGain());
                    itemJObj.put("BGain", item.getBGain());
                    itemJObj.put("BackLight", item.getBackLight());

                    itemJsonArr.put(itemJObj);
                }
            }
            sendDataJsonObj.put("ITEM", itemJsonArr);
            sendDataJsonObj.put("COLUMN", dManager.getColumn());
            sendDataJsonObj.put("ROW", dManager.getRow());
            sendDataJsonObj.put("RefID", dManager.getDefaultId()+1);
            // Byte count of the JPEG that is sent right after the frame.
            sendDataJsonObj.put("Length", byteObj.toByteArray().length);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "sendDataJsonObj.toString() "+sendDataJsonObj.toString());
        byte[] sendDataByte = sendDataJsonObj.toString().getBytes(StandardCharsets.US_ASCII);

        byte[] countByte = new byte[]{};
        byte[] duplidataByte = new byte[sendDataJsonObj.toString().length() + 6];
        duplidataByte[0] = (byte) 0xAA;
        duplidataByte[1] = 0x02;
        System.arraycopy(countByte, 0, duplidataByte, 2 , countByte.length);
        System.arraycopy(sendDataByte, 0, duplidataByte, 6 , sendDataByte.length);

        // Both sends run on one worker thread, frame first and image second, so the receiver gets
        // them in that order.
        new Thread() {
            @Override
            public void run() {
                if (dManager.getSocket() != null) {
                    dManager.getSocket().send(duplidataByte); //sned Data
                    dManager.getSocket().send(byteObj.toByteArray()); //sned Data
                } else {
                    Logger.d(TAG, "socketControl null");
                }
            }
        }.start(); // thread run

    }

    /**
     * Sends a two-byte command that sets whether ids are shown, and records the choice in
     * isShowID.
     */
    public void sendShowID(boolean isShow) {
        byte[] dataByte = new byte[2];
        dataByte[0] = (byte) 0xAA;
        // The command byte is 0x4 when isShow is true and 0x5 otherwise.
        dataByte[1]= isShow ? (byte)0x4 : (byte)0x5;

        isShowID = isShow;


        new Thread() {
            @Override
            public void run() {
                if (dManager.getSocket() != null) {
                    dManager.getSocket().send(dataByte); //sned Data
                } else {
                    Logger.d(TAG, "socketControl null");
                }
            }
        }.start(); // thread run

    }

    /**
     * Sends fixed default values for every item in DataManager's item list as a command 0x02
     * frame, followed by the app icon as JPEG. This is the default flow's answer to a reply
     * handled by setFirstReadData.
     */
    public void sendDefaultData() {
        Bitmap bmp = BitmapFactory.decodeResource(dManager.getContext().getResources(), R.drawable.app_icon);
        ByteArrayOutputStream byteObj = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteObj);
        JSONObject sendDataJsonObj = new JSONObject();
        JSONArray itemJsonArr = new JSONArray();
        JSONObject itemJObj;
        ArrayList<Item> itemArr = dManager.getItemArr();

        try {
            int len = itemArr.size();
            for (int i=0 ; i <len ; i++) {
                Item item = dManager.getItemArr().get(i);
                if (item == null) {
                    break;
                }
                // In calibration mode, the item whose id equals getDefaultId is left out of ITEM.
                if (dManager.isCalMode()) {
                    if (dManager.getDefaultId() == item.getItemId()) {
                        continue;
                    }
                }

                itemJObj = new JSONObject();
                itemJObj.put("COLUMN", item.getColumn());
                itemJObj.put("ROW", item.getRow());
                itemJObj.put("ID", item.getItemId()+1);
                // Every item sent gets 512 for each color and gain and 100 for BackLight, whatever
                // its stored values are.
                itemJObj.put("RED", 512);
                itemJObj.put("GREEN", 512);
                itemJObj.put("BLUE", 512);
                itemJObj.put("RGain", 512);
                itemJObj.put("GGain", 512);
                itemJObj.put("BGain", 512);
                itemJObj.put("BackLight", 100);

                itemJsonArr.put(itemJObj);
            }
            sendDataJsonObj.put("ITEM", itemJsonArr);
            // Uses the total grid size rather than the current one, matching the full item list
            // walked above.
            sendDataJsonObj.put("COLUMN", dManager.getTotalColumn());
            sendDataJsonObj.put("ROW", dManager.getTotalRow());
            sendDataJsonObj.put("RefID", dManager.getDefaultId()+1);
            sendDataJsonObj.put("Length", byteObj.toByteArray().length);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "sendDefaultData.toString() "+sendDataJsonObj.toString());
        byte[] sendDataByte = sendDataJsonObj.toString().getBytes(StandardCharsets.US_ASCII);

        byte[] countByte = new byte[]{};
        byte[] duplidataByte = new byte[sendDataJsonObj.toString().length() + 6];
        duplidataByte[0] = (byte) 0xAA;
        duplidataByte[1] = 0x02;
        System.arraycopy(countByte, 0, duplidataByte, 2 , countByte.length);
        System.arraycopy(sendDataByte, 0, duplidataByte, 6 , sendDataByte.length);

        // Both sends run on a worker thread, frame first and then the icon image.
        new Thread() {
            @Override
            public void run() {
                if (dManager.getSocket() != null) {
                    dManager.getSocket().send(duplidataByte); //sned Data
                    dManager.getSocket().send(byteObj.toByteArray()); //sned Data
                } else {
                    Logger.d(TAG, "socketControl null");
                }
            }
        }.start(); // thread run

    }
}
