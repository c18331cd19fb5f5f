/*
 * Lets the user give a matrix item a new ID with an on-screen keypad, by swapping grid positions
 * between the clicked item and the item whose ID is typed. The constructor gets the clicked item's
 * zero-based ID and the working item list. onCreate shows that ID one-based in a read-only field,
 * and the digit and delete keys edit it through onClick. OK swaps the row and column of the two
 * items, rebuilds DataManager's row-major item array, crops it around the start item if one is
 * set, repairs the default ID and calls the Handler synchronously.
 */
package vd.samsung.mobilecalibration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.util.Logger;

// ID 설정 다이얼로그 생성
public class DialogStandardID extends Dialog implements View.OnClickListener {

    private String ClassName = "DialogStandardID";
    private Context thisContext;
    private TextView btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnDel;
    private EditText input;

    private DataManager dManager;
    /**
     * Digits typed so far, at most three characters, copied into the input field after each key.
     */
    private String clickNum;
    /**
     * Both IDs are one-based while the dialog is open; OK turns them back to zero-based before
     * indexing the item list.
     */
    private int clickId;
    private int firstClickId;
    private Handler matrixSizeHandler;

    /**
     * Working list indexed by item ID: OK reads tempItemArray.get(id), so position i is expected
     * to hold the item with ID i.
     */
    private ArrayList<Item> tempItemArray;

    public DialogStandardID(Context context, int clickId, Handler matrixSizeHandler, ArrayList<Item> tempItemArray) {
        super(context);
        thisContext = context;
        firstClickId = clickId+1;
        this.clickId = clickId+1;
        this.matrixSizeHandler = matrixSizeHandler;
        this.tempItemArray = tempItemArray;
        Logger.d(ClassName, "DialogStandardID create insert : " + firstClickId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewflipper_matrixsize_popup_standardid);


        dManager = DataManager.getInstance();

        TextView btnOK = (TextView)findViewById(R.id.matrix_popup_bottom_btn_ok);
        btnOK.setOnClickListener(this);
        TextView btnCANCEL = (TextView)findViewById(R.id.matrix_popup_bottom_btn_cancel);
        btnCANCEL.setOnClickListener(this);

        input = (EditText)findViewById(R.id.matrix_popup_standard_tv_input);
        btn1 = (TextView)findViewById(R.id.matrix_popup_standard_tv_1);
        btn2 = (TextView)findViewById(R.id.matrix_popup_standard_tv_2);
        btn3 = (TextView)findViewById(R.id.matrix_popup_standard_tv_3);
        btn4 = (TextView)findViewById(R.id.matrix_popup_standard_tv_4);
        btn5 = (TextView)findViewById(R.id.matrix_popup_standard_tv_5);
        btn6 = (TextView)findViewById(R.id.matrix_popup_standard_tv_6);
        btn7 = (TextView)findViewById(R.id.matrix_popup_standard_tv_7);
        btn8 = (TextView)findViewById(R.id.matrix_popup_standard_tv_8);
        btn9 = (TextView)findViewById(R.id.matrix_popup_standard_tv_9);
        btn0 = (TextView)findViewById(R.id.matrix_popup_standard_tv_0);
        btnDel = (TextView)findViewById(R.id.matrix_popup_standard_tv_del);
        input.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn0.setOnClickListener(this);
        btnDel.setOnClickListener(this);

        // ID 번호
        clickNum = String.valueOf(firstClickId);
        // TYPE_NULL keeps the soft keyboard from appearing, so only the dialog's own keys change
        // the text, while selection still works.
        input.setInputType(InputType.TYPE_NULL);
        input.setTextIsSelectable(true);
        input.setText(clickNum);
        input.setSelection(input.getText().length());
        // Gaining focus selects the whole text, and a selection makes the next digit replace the
        // number instead of appending to it.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                input.setSelectAllOnFocus(true);
                input.selectAll();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.matrix_popup_bottom_btn_cancel:
                dismiss();
                break;

            case R.id.matrix_popup_bottom_btn_ok:
                // An empty field closes the dialog without changing anything.
                if (input.getText().equals("") || input.getText().length() == 0) {
                    dismiss();
                    break;
                }

                // The field holds at most three digits, so parsing cannot overflow. The value is
                // clamped to 1..224, e.g. 300 becomes 224 and 0 becomes 1.
                clickId = Integer.valueOf(String.valueOf(input.getText()));
                if (clickId > 224) {
                    clickId = 224;
                } else if (clickId < 1){
                    clickId = 1;
                }

                // ID 번호 바꾸기
                int r, c;
                // Converts both IDs to zero-based list indexes, e.g. a typed 5 becomes index 4.
                firstClickId = firstClickId - 1;
                clickId = clickId - 1;

                r = tempItemArray.get(firstClickId).getRow();
                c = tempItemArray.get(firstClickId).getColumn();

                int r2 = tempItemArray.get(clickId).getRow();
                int c2 = tempItemArray.get(clickId).getColumn();

                Logger.d(ClassName, "same row and column");

                Logger.d(ClassName, "firstClickId temp : " + (firstClickId+1) + " / " + tempItemArray.get(firstClickId).getRow() + " / " + tempItemArray.get(firstClickId).getColumn());
                Logger.d(ClassName, "clickId :  " + (clickId+1) + " / " + tempItemArray.get(clickId).getRow() + " / " + tempItemArray.get(clickId).getColumn());

                Logger.d(ClassName, "----------------------------------------------");

                // Swaps coordinates: the clicked item takes the typed item's cell, and the typed
                // item takes the clicked item's old cell.
                tempItemArray.get(firstClickId).setRow(r2);
                tempItemArray.get(firstClickId).setColumn(c2);
                tempItemArray.get(clickId).setRow(r);
                tempItemArray.get(clickId).setColumn(c);

                int tRow = dManager.getRow();
                int tColumn = dManager.getColumn();

                ArrayList<Item> newTempArray = new ArrayList<>();

                // set matrix Arr
                int idNum = 0;

                // Walks the grid row by row and appends the item found at each cell, so
                // newTempArray ends up in row-major order with tRow*tColumn entries. A cell with
                // no item maps to ID 0.
                for (int i = 0; i < tRow; i++) {
                    for (int j = 0; j < tColumn; j++) {
                        int id = getItemID(i,j, tempItemArray);

                        newTempArray.add(tempItemArray.get(id));

                        Logger.d(ClassName, "newTempArray :  " + (newTempArray.get(idNum).getItemId()+1) + " / " + newTempArray.get(idNum).getRow() + " / " + newTempArray.get(idNum).getColumn());

                        idNum++;
                    }
                }

                Logger.d(ClassName, "----------------------------------------------");

                // The display array gets the ordered cells, while the full working list with
                // swapped coordinates is kept as the matrix temp array for the start-ID crop
                // below.
                dManager.setItemArr(newTempArray);

                dManager.setMatrixItemTempArr(tempItemArray);

                // A start ID of -1 or lower means none is set, and the row-major array from above
                // is kept as it is.
                if (dManager.getStartId() > -1) {

                    // start Id 재설정
                    if (firstClickId == dManager.getStartId()) {
                        dManager.setStartId(clickId);   // id를 변경한 첫번째 아이템이 스타트아이디 일경우 id 업데이트
                    }

                    int startX = 0;
                    int startY = 0;

                    // Finds the start item's cell. If several items carry the start ID the last
                    // one wins; if none does, the offset stays (0,0).
                    for (int i = 0; i < dManager.getMatrixItemTempArr().size(); i++) {
                        Item itemTemp = dManager.getMatrixItemTempArr().get(i);

                        if (itemTemp.getItemId() == dManager.getStartId()) {
                            startX = itemTemp.getColumn();
                            startY = itemTemp.getRow();
                        }
                    }

                    tRow = dManager.getRow();
                    tColumn = dManager.getColumn();

                    // Builds tRow*tColumn placeholder items with row-major coordinates, e.g. with
                    // 2 columns index 3 gets row 1, column 1.
                    ArrayList<Item> gridList = new ArrayList<>();
                    int row = 0;
                    int column = 0;
                    for(int i=0 ; i<tRow*tColumn | row >tRow ; i++){
                        gridList.add(new Item(i));
                        gridList.get(i).setRow(row);
                        gridList.get(i).setColumn(column);
                        column += 1;
                        if (column > tColumn - 1) {
                            column = 0;
                            row += 1;
                        }
                    }

                    // Cells are filled from a clone so that the coordinate rewrite below does not
                    // change the items in the matrix temp array.
                    ArrayList<Item> itemTemp2 = dManager.cloneArray(dManager.getMatrixItemTempArr());

                    for(int i=0 ; i< gridList.size() ; i++){

                        row = gridList.get(i).getRow();
                        column = gridList.get(i).getColumn();

                        Logger.d(ClassName, "-------------- KKK  ");

                        // Each cell takes the item shifted by the start offset, so the start item
                        // lands at (0,0). For example, a start at row 1, column 2 fills cell (0,0)
                        // with the item at (1,2) and cell (0,1) with the item at (1,3).
                        int index =  getItemNum(row + startY, column + startX, dManager.getMatrixItemTempArr());
                        gridList.set(i, itemTemp2.get(index));
                    }

                    // Renumbers the copied items to the cropped grid's own coordinates, starting
                    // again from (0,0).
                    row = 0;
                    column = 0;
                    for(int i=0 ; i<tRow*tColumn | row >tRow ; i++){
                        gridList.get(i).setRow(row);
                        gridList.get(i).setColumn(column);

                        column += 1;

                        if (column > tColumn - 1) {
                            column = 0;
                            row += 1;
                        }
                    }

                    dManager.setItemArr(gridList);
                }

                // Keeps the default ID if it is still in the display array; otherwise the smallest
                // item ID seen becomes the default. For example, IDs 5, 3 and 8 with default 0
                // make 3 the default. tempID only shrinks until the default is found and is not
                // used once it is found.
                boolean isInDefaultID = false;
                int tempID = 999;
                for(int i=0 ; i < dManager.getItemArr().size() ; i++){
                    Item item = dManager.getItemArr().get(i);

                    //if 기존 계산된 Default ID가 사각형(검은색)영역에 있으면
                    if(item.getItemId() == dManager.getDefaultId()) {
                        isInDefaultID = true;
                    }
                    // if 검정 영역에 디폴트 아이디가 없으면 새로운 tempID를 찾아 디폴트 ID로 설정한다.
                    if(!isInDefaultID && tempID > item.getItemId()){
                        tempID = item.getItemId();
                    }
                }
                if(!isInDefaultID){
                    dManager.setDefaultId(tempID);
                }


                // An empty Message (what 0) is handed straight to handleMessage, so the caller
                // refreshes synchronously before the dialog closes.
                Message message = new Message();

                matrixSizeHandler.handleMessage(message);

                dismiss();

                break;

            // 숫자를 누를 경우
            case R.id.matrix_popup_standard_tv_0:
                // Zero is ignored as a first digit and while the text is all selected; otherwise
                // it falls through to the shared digit handling.
                if (clickNum.length() < 1) {
                    break;
                } else if (input.hasSelection()) {
                    // 전체 선택 상태에서는 0 입력을 무시
                    break;
                }
            case R.id.matrix_popup_standard_tv_1:
            case R.id.matrix_popup_standard_tv_2:
            case R.id.matrix_popup_standard_tv_3:
            case R.id.matrix_popup_standard_tv_4:
            case R.id.matrix_popup_standard_tv_5:
            case R.id.matrix_popup_standard_tv_6:
            case R.id.matrix_popup_standard_tv_7:
            case R.id.matrix_popup_standard_tv_8:
            case R.id.matrix_popup_standard_tv_9:

                // A selection means the shown number is replaced, not extended.
                if (input.hasSelection()) {
                    clickNum = "";
                }

                // Caps the entry at three digits and ignores further keys, e.g. 123 stays 123 when
                // 4 is pressed.
                if (clickNum.length() < 3) {
                    // The key's own label supplies the digit, so the same code serves every digit
                    // key.
                    TextView select = (TextView) findViewById(v.getId());
                    clickNum = clickNum+select.getText();

                    input.setText(clickNum);
                    input.setSelection(input.getText().length());
                }
                break;

            // del 버튼을 누를 경우
            case R.id.matrix_popup_standard_tv_del:
                // Removes the last digit, leaves an empty entry empty, and moves the cursor back
                // to the end.
                if (clickNum.length() > 0) {
                    clickNum = clickNum.substring(0, clickNum.length()-1);
                } else {
                    clickNum = "";
                }
                input.setText(clickNum);
                input.setSelection(input.getText().length());
                break;
        }
    }


    /**
     * Returns the ID of the first item at row r and column c, or 0 when no item sits there.
     */
    private int getItemID(int r, int c, ArrayList<Item> iArr){
        for(int i=0 ; i < iArr.size() ; i++){
            Item item = iArr.get(i);
            if((r == item.getRow()) & (c == item.getColumn())){
                return item.getItemId();
            }
        }
        return 0;
    }


    /**
     * Unlike getItemID, this returns the list position of the match, or -1 when no item sits at
     * that cell.
     */
    private int getItemNum(int r, int c, ArrayList<Item> iArr){
        for(int i=0 ; i < iArr.size() ; i++){
            Item item = iArr.get(i);
            if((r == item.getRow()) & (c == item.getColumn())){
                return i;
            }
        }
        return -1;
    }
}
