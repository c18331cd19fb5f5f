/*
 * Shows the current item grid as a table of ID cells and lets the user pick one as the default ID.
 * onCreate reads the current default from DataManager and waits to build the table until the
 * parent layout has a size. Each cell click records the chosen ID, updates the title and rebuilds
 * the table to move the highlight. OK stores the choice with setDefaultId and calls the Handler
 * synchronously, while cancel closes without writing anything.
 */
package vd.samsung.mobilecalibration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.util.Logger;

// ID 설정 다이얼로그 생성
public class DialogStandardIDSetting extends Dialog implements View.OnClickListener {

    private String ClassName = "DialogStandardIDSetting";
    private Context thisContext;

    private DataManager dManager;

    private Handler matrixSizeHandler;
    private int rowCount;
    private int columnCount;

    private TextView titleNum;
    private TableLayout tableLayout;
    private LinearLayout tableLayoutParent;
    /**
     * Zero-based ID of the highlighted cell; the title shows it one-based.
     */
    private int selectID;

    public DialogStandardIDSetting(Context context, Handler matrixSizeHandler) {
        super(context);
        thisContext = context;
        this.matrixSizeHandler = matrixSizeHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewflipper_picturesetting_popup_standardid);


        dManager = DataManager.getInstance();

        TextView btnOK = (TextView)findViewById(R.id.pictureSettings_popup_bottom_btn_ok);
        btnOK.setOnClickListener(this);
        TextView btnCANCEL = (TextView)findViewById(R.id.pictureSettings_popup_bottom_btn_cancel);
        btnCANCEL.setOnClickListener(this);

        titleNum = (TextView)findViewById(R.id.pictureSettings_popup_tv_standard_title_b);
        selectID = dManager.getDefaultId();
        titleNum.setText(String.valueOf(selectID+1));

        // 레이아웃 크기가 정해진 뒤에 테이블을 생성하기 위한 Observer!
        // 이 setContentView속성값이 제대로 된 값을 가지기위해, 이 과정이 필요함!
        tableLayoutParent = (LinearLayout) findViewById(R.id.pictureSettings_popup_ll_tableParent);
        // Cell sizes come from the parent's width and height, which are zero before layout. The
        // table is therefore built on the first layout pass, and the listener then removes itself
        // so it runs only once.
        tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.d(ClassName ,"onGlobalLayout" + tableLayoutParent.getWidth() + "/" + tableLayoutParent.getHeight());
                createTable();
                tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        tableLayout = (TableLayout) findViewById(R.id.pictureSettings_tl_table);
    }

    private void createTable() {

        Logger.d(ClassName, "- createTable");
        int id = 1;

        rowCount = dManager.getRow();
        columnCount = dManager.getColumn();

        tableLayout.removeAllViews();

        // Starts from an even split of the parent. The int division happens before the float
        // store, e.g. width 1000 over 3 columns gives 333.
        int tableWidth = tableLayoutParent.getWidth();
        int tableHeight = tableLayoutParent.getHeight();

        float cWidth = tableWidth / dManager.getColumn();
        float cHeight = tableHeight / dManager.getRow();

        // 가로모드 일경우
        if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape with wall type 0, a grid with no more columns than rows takes its width
            // from the height (height 100 gives width 177); otherwise the height comes from the
            // width.
            if (dManager.getWallType() == 0) {
                if (dManager.getColumn() <= dManager.getRow()) {
                    cWidth = cHeight * 1.77f;
                } else {
                    cHeight = cWidth * 0.56f;
                }
            } else if (dManager.getWallType() == 1) {
                // Wall type 1 sets the width to 0.56 times the height. If that row of cells would
                // overflow the table width, the width is split evenly again and the height is
                // derived from it.
                cWidth = cHeight * 0.56f;
                if ((tableWidth - (dManager.getColumn() * cWidth)) < 0) {
                    cWidth = tableWidth / dManager.getColumn();
                    cHeight = cWidth * 1.77f;
                }
            }
        } else if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (dManager.getWallType() == 0) {
                // In portrait with wall type 0, the height comes from the width. If the column of
                // cells would overflow the table height, the height is split evenly again and the
                // width is derived from it.
                cHeight = cWidth * 0.56f;
                if ((tableHeight - (dManager.getRow() * cHeight)) < 0) {
                    cHeight = tableHeight / dManager.getRow();
                    cWidth = cHeight * 1.77f;
                }
            } else if (dManager.getWallType() == 1) {
                if (dManager.getRow() <= dManager.getColumn()) {
                    cHeight = cWidth * 1.77f;
                } else {
                    cWidth = cHeight * 0.56f;
                }
            }
        }

        // 중앙 정렬을 위한 margin 설정! - 초기에 시작하는 table 첫 좌표의 x축 y축 오프셋 값
        int pXOffset = (tableWidth - ((int) cWidth * dManager.getColumn())) / 2;
        int pYOffset = (tableHeight - ((int) cHeight * dManager.getRow())) / 2;

        TableRow[] tableRow;
        TextView[][] textViews;

        tableRow = new TableRow[rowCount];

        textViews = new TextView[rowCount][columnCount];

        for (int tr=0; tr<rowCount; tr++) {
            tableRow[tr] = new TableRow(thisContext);

            for (int td=0; td<columnCount; td++) {
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

                textViews[tr][td] = new TextView(thisContext);

                // 세로 모드에서 일정 이상의 row 값과 column값일 경우 줄바꿈 표시 추가!!!
                if ((rowCount > 3 || columnCount > 3) && dManager.getWallType() == 1) {
                    // Wall type 1 grids larger than 3 in either direction put the number on a
                    // second line.
                    textViews[tr][td].setText("ID\n" + String.valueOf(getItemID(tr, td)+1));
                } else {
                    textViews[tr][td].setText("ID " + String.valueOf(getItemID(tr, td)+1));
                }

                // Only the cell holding selectID gets the selected style and background.
                if (getItemID(tr, td) == selectID) {
                    textViews[tr][td].setTextAppearance(R.style.pictureSettings_popup_select);
                    textViews[tr][td].setBackgroundResource(R.drawable.matrix_size_popup_able_1x1);
                } else {
                    textViews[tr][td].setTextAppearance(R.style.pictureSettings_popup_deselect);
                    textViews[tr][td].setBackgroundResource(R.drawable.matrix_size_popup_disable_1x1);
                }
                textViews[tr][td].setGravity(Gravity.CENTER);
                // The tag carries the cell's row and column; onClick splits it on "_" and reads
                // parts 2 and 3.
                textViews[tr][td].setTag("matrix_table_" + tr + "_" + td);

                // Inner cells are spaced 2 dp apart, and the outer edges then take the centring
                // offsets.
                if (tr > 0) layoutParams.topMargin = dpToPx(2);
                if (td > 0) layoutParams.leftMargin = dpToPx(2);

                layoutParams.width = (int) cWidth;
                layoutParams.height = (int) cHeight;
                layoutParams.weight = 1;

                if (tr == 0) layoutParams.topMargin = pYOffset;
                if (tr == rowCount -1) layoutParams.bottomMargin = pYOffset;
                if (td == 0) layoutParams.leftMargin = pXOffset;
                if (td == columnCount -1) layoutParams.rightMargin = pXOffset;

                textViews[tr][td].setLayoutParams(layoutParams);
                // Cells share this dialog's listener, and any view other than OK and cancel is
                // handled by the default branch of onClick.
                textViews[tr][td].setOnClickListener(this);
                tableRow[tr].addView(textViews[tr][td]);

                id++;
            }

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            tableRow[tr].setLayoutParams(layoutParams);
            tableLayout.addView(tableRow[tr]);
        }
    }

    /**
     * Returns the ID of the first display item at the cell, or 0 if there is none. It is called
     * for each cell on every rebuild and scans the whole array each time.
     */
    private int getItemID(int r, int c){
        ArrayList<Item> iArr = dManager.getItemArr();
        for(int i=0 ; i < iArr.size() ; i++){
            Item item = iArr.get(i);
            if((r == item.getRow()) & (c == item.getColumn())){
                return item.getItemId();
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.pictureSettings_popup_bottom_btn_cancel:
                dismiss();
                break;

            case R.id.pictureSettings_popup_bottom_btn_ok:
                // -- Default ID set
                dManager.setDefaultId(selectID);
                // The Handler is called directly with an empty message, so the caller updates
                // before dismiss.
                Message message = new Message();
                matrixSizeHandler.handleMessage(message);

                dismiss();

                break;

            default:
                String tagString;
                int row, column;

                // Reaching here means a grid cell was clicked; its tag "matrix_table_r_c" yields
                // the row and column.
                tagString = (String)v.getTag();
                row = Integer.parseInt(tagString.split("_")[2]);
                column = Integer.parseInt(tagString.split("_")[3]);

                selectID = getItemID(row, column);
                // default ID textView set
                titleNum.setText(String.valueOf(selectID+1));
                // Rebuilding the whole table is how the highlight moves to the new cell.
                createTable();

                break;
        }
    }

    /**
     * Scales by horizontal physical dpi over 160 instead of the logical density, e.g. 2 dp at an
     * xdpi of 320 gives 4 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


}
