/*
 * Shows a dialog with a fixed 5 by 5 grid in which the user presses and drags to pick a matrix of
 * rows and columns, starting from the counts stored in DataManager. onTouch turns each press or
 * drag position into verticalNum and horizontalNum. createTable then rebuilds the grid with the
 * chosen cells highlighted and the selection shown in the title. OK writes the counts to
 * DataManager, rebuilds its item list with a row and column for each cell, and calls the handler
 * given at construction; Cancel only closes. createTable depends on the parent layout's size, so
 * the grid is first built after the first layout pass.
 */
package vd.samsung.mobilecalibration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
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

public class DialogConnectionSettings extends Dialog implements View.OnClickListener, View.OnTouchListener {

    private String ClassName = "DialogConnectionSettings";
    /**
     * Its handleMessage is called directly from onClick once OK has been applied.
     */
    private Handler matrixSizeHandler;
    private Context thisContext;
    private DataManager dManager;
    /**
     * Selected row and column counts, 1 to 5 after any touch; written to DataManager only on OK.
     */
    private int verticalNum;
    private int horizontalNum;

    private TextView titleNum;
    private TableLayout tableLayout;
    private LinearLayout tableLayoutParent;

    private int rowCount;
    private int columnCount;

    /**
     * Size of the cell pressed at ACTION_DOWN, used to map later move positions onto neighbouring
     * cells.
     */
    private int gridWidth;
    private int gridHeight;

    /**
     * Cells by [row][column] from the last createTable, read by onTouch.
     */
    private TextView [][] globalTextViews;

    public DialogConnectionSettings(Context context, Handler mHandler) {
        super(context);
        thisContext = context;
        matrixSizeHandler = mHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewflipper_matrixsize_popup_matrixsize);

        dManager = DataManager.getInstance();

        final TextView btnOK = (TextView) findViewById(R.id.matrix_popup_bottom_btn_ok);
        btnOK.setOnClickListener(this);

        final TextView btnCANCEL = (TextView) findViewById(R.id.matrix_popup_bottom_btn_cancel);
        btnCANCEL.setOnClickListener(this);

        TextView sub = (TextView) findViewById(R.id.matrix_popup_sub);
        sub.setText("Matrix can be selected to 5*5");

        titleNum = (TextView) findViewById(R.id.matrix_popup_tv_title_num);

        verticalNum = dManager.getTotalRow();
        horizontalNum = dManager.getTotalColumn();

        titleNum.setText( verticalNum + "*" + horizontalNum );

        tableLayoutParent = (LinearLayout) findViewById(R.id.matrix_popup_ll_tableParent);
        // The parent has no size until it is laid out, so the first build waits for the first
        // layout pass; the listener then removes itself so it runs once.
        tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.d(ClassName,"onGlobalLayout"+tableLayoutParent.getWidth()+"/"+tableLayoutParent.getHeight());
                createTable(5, 5);
                tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        tableLayout = (TableLayout) findViewById(R.id.matrix_tl_table);
    }

    /**
     * Linear search that returns the first item with the given id, or null if there is none.
     */
    private Item getIDItem(ArrayList<Item> tempArr, int id){
        for(int i=0; i<tempArr.size();i++){
            Item item = tempArr.get(i);
            if (item.getItemId() == id){
                return item;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Grid cells also use this listener but have no id set, so their clicks match neither
        // case.
        switch (v.getId()) {
            case R.id.matrix_popup_bottom_btn_cancel:
                dismiss();
                break;
            case R.id.matrix_popup_bottom_btn_ok:
                dManager.setTotalRow(verticalNum);
                dManager.setTotalColumn(horizontalNum);
                // Keeps the default id inside the new grid: with 3 by 3 and a default of 12, it
                // becomes 8, the last cell.
                if(dManager.getDefaultId() >= dManager.getTotalRow()*dManager.getTotalColumn()) {
                    dManager.setDefaultId(dManager.getTotalRow() * dManager.getTotalColumn() - 1);
                }

                int tRow = dManager.getTotalRow();
                int tColumn = dManager.getTotalColumn();
                // Existing items are looked up by id in a copy, so cells that keep their id keep
                // their other data, such as the connect IP. Items whose id is not below
                // tRow*tColumn are left out.
                ArrayList<Item> tempTotalArr = dManager.cloneArray(dManager.getItemTotalArr());
                ArrayList<Item> Gridlist = new ArrayList<Item>();

                int column = 0;
                int row = 0;

                boolean isAddItem = true;
                int i=0;
                // isAddItem stays true, so this runs while i < tRow*tColumn. row reaches tRow only
                // as i reaches that count, so the row test never extends the loop, and exactly
                // tRow*tColumn items are built.
                while (isAddItem == (i<(tRow*tColumn) | row > tRow)) {

                    Item newItem = getIDItem(tempTotalArr, i);

                    if(newItem == null){
                        newItem = new Item(i);
                    }

                    // Gridlist.get(i) below is this item, since one item is added per pass.
                    Gridlist.add(newItem);

                    Gridlist.get(i).setRow(row);
                    Gridlist.get(i).setColumn(column);

                    // Ids are laid out row by row: with 3 columns, id 4 gets row 1, column 1.
                    column++;
                    if (column > tColumn-1) {
                        column = 0;
                        row++;
                    }

                    Logger.d("DialogMatrixSize", " id  : "+ Gridlist.get(i).getItemId() +"  / row : "+ Gridlist.get(i).getRow() + "  / col : "+ Gridlist.get(i).getColumn()+ "  / ip : "+ Gridlist.get(i).getConnectIP());

                    i++;

                }
                Logger.d("DialogMatrixSize", "-------------------------------------- ");
                dManager.setItemTotalArr(dManager.cloneArray(Gridlist));

                Message message = new Message();
                // An empty message (what 0) delivered straight to the handler before the dialog
                // closes.
                matrixSizeHandler.handleMessage(message);

                dismiss();

                break;
        }
    }

    /**
     * Rebuilds the grid from scratch on every call; onTouch calls it after each event.
     */
    private void createTable(int cal_row_num, int cal_column_num) {
        titleNum.setText(  verticalNum + "*" + horizontalNum );
        TableRow.LayoutParams p;


        int id = 1;

        rowCount = cal_row_num;
        columnCount = cal_column_num;

        tableLayout.removeAllViews();

        int tableWidth = tableLayoutParent.getWidth();
        int tableHeight = tableLayoutParent.getHeight();
        // The integer division happens before the float conversion: a 1003 px wide parent with 5
        // columns gives 200.
        float cWidth = tableWidth / cal_column_num;
        float cHeight = tableHeight / cal_row_num;

        // Reshapes the cells by orientation and wall type using the ratios 1.77 and 0.56; other
        // wall types keep the plain division. Example: landscape, wall type 0, a 1000 by 500
        // parent and 5 by 5 give 200 by 100, then cWidth becomes 177 because columns do not exceed
        // rows.
        if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (dManager.getWallType() == 0) {
                if (cal_column_num <= cal_row_num) {
                    cWidth = cHeight * 1.77f;

                } else {
                    cHeight = cWidth * 0.56f;
                }

            } else if (dManager.getWallType() == 1) {
                cWidth = cHeight * 0.56f;

                // If the narrowed cells still overflow the width, the width is taken from the
                // parent and the height derived from it; the portrait branch below does the same
                // for height.
                if ((tableWidth - (cal_column_num * cWidth)) < 0) {
                    cWidth = tableWidth / cal_column_num;
                    cHeight = cWidth * 1.77f;
                }
            }
        } else if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (dManager.getWallType() == 0) {
                cHeight = cWidth * 0.56f;

                if ((tableHeight - (cal_row_num * cHeight)) < 0) {
                    cHeight = tableHeight / cal_row_num;
                    cWidth = cHeight * 1.77f;
                }

            } else if (dManager.getWallType() == 1) {

                if (cal_row_num <= cal_column_num) {
                    cHeight = cWidth * 1.77f;

                } else {
                    cWidth = cHeight * 0.56f;
                }
            }
        }

        // Leftover space is split evenly on both sides to centre the grid; in the example above
        // that is (1000 - 885) / 2 = 57 px left and right and 0 above and below.
        int table_width_space = ((tableWidth - ((int)cWidth * cal_column_num)) / 2);
        int table_height_space = ((tableHeight - ((int)cHeight * cal_row_num)) / 2);


        TableRow[] tableRow = new TableRow[rowCount];
        TextView[][] textViews = new TextView[rowCount][columnCount];
        globalTextViews = new TextView[rowCount][columnCount];

        for (int tr = 0; tr < rowCount; tr++) {
            tableRow[tr] = new TableRow(thisContext);

            for (int td = 0; td < columnCount; td++) {
                p = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                textViews[tr][td] = new TextView(thisContext);

                // Cells inside the current selection get the enabled background, the rest the
                // disabled one.
                if (tr < verticalNum && td < horizontalNum) {
                    textViews[tr][td].setBackground(thisContext.getResources().getDrawable(R.drawable.matrix_size_popup_able_1x1));
                }
                else {
                    textViews[tr][td].setBackground(thisContext.getResources().getDrawable(R.drawable.matrix_size_popup_disable_1x1));
                }


                // onTouch parses the row and column back out of this tag as its third and fourth
                // underscore-separated parts, so the format must stay as it is.
                textViews[tr][td].setTag("matrix_table_" + tr + "_" + td);


                // 2 dp gaps go between cells; outer sides instead get the centring space set
                // below.
                if (tr > 0) {
                    p.topMargin = dpToPx(2);
                }

                if (td > 0) {
                    p.leftMargin = dpToPx(2);
                }

                p.width = (int) cWidth;
                p.height = (int) cHeight;
                p.weight = 1;


                if (tr == 0) {
                    p.topMargin = table_height_space;
                }

                if (tr == (rowCount - 1)) {
                    p.bottomMargin = table_height_space;
                }

                if (td == 0) {
                    p.leftMargin = table_width_space;
                }

                if (td == (columnCount - 1)) {
                    p.rightMargin = table_width_space;
                }


                textViews[tr][td].setLayoutParams(p);
                // 이벤트를 잡아줌
                textViews[tr][td].setOnTouchListener(this);
                textViews[tr][td].setOnClickListener(this);

                globalTextViews[tr][td] = textViews[tr][td];

                tableRow[tr].addView(textViews[tr][td]);

                id++;
            }

            TableLayout.LayoutParams p2 = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            p2.weight = 1;

            tableRow[tr].setLayoutParams(p2);
            tableLayout.addView(tableRow[tr]);
        }
    }


    /**
     * Scales by the horizontal physical dpi over 160, not by the display density: with xdpi 320, 2
     * dp gives 4 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Handles touches on the matrix cells: on press, stores the cell size; on move or release,
     * picks the row and column count from the touch position.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Every view given this listener is a grid cell tagged matrix_table_row_column.
        String tagString = (String) view.getTag();

        if(
                event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_UP
                ) {

            // 현재 포인트의 X, Y 좌표
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Move and up events go to the cell that got the press, so x and y are relative to
            // that cell; values outside it mean the finger is over another cell.
            int clickVerticalNum = Integer.parseInt(tagString.split("_")[2]);
            int clickHorizontalNum = Integer.parseInt(tagString.split("_")[3]);

            // Converts the overshoot into whole cells. With gridWidth 100 and the press in column
            // 1, x = 250 gives column 3, x = -1 gives column 0, and x = -150 gives -1, later
            // clamped to 0.
            if (!(x >= 0 && x <= gridWidth)) {
                if (x < 0) {
                    clickHorizontalNum = clickHorizontalNum - Math.abs(((x + 1) / gridWidth)) - 1;
                } else {
                    clickHorizontalNum = clickHorizontalNum + Math.abs((x / gridWidth));
                }
            }
            if (!(y >= 0 && y <= gridHeight)) {
                if (y < 0) {
                    clickVerticalNum = clickVerticalNum - Math.abs(((y + 1) / gridHeight)) - 1;
                } else {
                    clickVerticalNum = clickVerticalNum + Math.abs((y / gridHeight));
                }
            }

            // Clamped to the indexes 0 to 4 of the 5 by 5 grid.
            if (clickVerticalNum < 0) {
                clickVerticalNum = 0;
            }
            if (clickVerticalNum > 4) {
                clickVerticalNum = 4;
            }

            if (clickHorizontalNum < 0) {
                clickHorizontalNum = 0;
            }
            if (clickHorizontalNum > 4) {
                clickHorizontalNum = 4;
            }

            // Indexes become counts: a cell in row 2 means 3 rows.
            verticalNum = clickVerticalNum + 1;
            horizontalNum = clickHorizontalNum + 1;
        }
        else if(event.getAction() == MotionEvent.ACTION_DOWN) {
            verticalNum = Integer.parseInt(tagString.split("_")[2])+1;
            horizontalNum = Integer.parseInt(tagString.split("_")[3])+1;

            // Size of the pressed cell; the globalTextViews indexes are one less than the counts
            // just set.
            gridWidth = globalTextViews[verticalNum-1][horizontalNum-1].getWidth();
            gridHeight = globalTextViews[verticalNum-1][horizontalNum-1].getHeight();
        }

        // Redrawn after every event so the highlight follows the finger.
        createTable(5, 5);

        // Returning false lets the cell's click handling run as well.
        return false;
    }

}
