/*
 * Shows the wall matrix as a grid of ID cells and lets the user change the matrix size and start
 * ID, pick a standard ID, and switch the on-screen ID display. All of its data lives in the shared
 * DataManager singleton. viewResume copies the row, column and item values from DataManager into
 * labels and then builds the grid with createTable. On the first run it also prepares a temporary
 * item layout and, outside UI mode, rebuilds the item list from the total items. Dialogs report
 * changes through the changeGrid handler, which refreshes the labels and rebuilds the grid. In
 * non-PC mode, device replies to ID display requests arrive at MDC_CallbackHandler, which closes
 * the spinner and can send the next request.
 */
package vd.samsung.mobilecalibration.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.ViewFliperInterface;
import vd.samsung.mobilecalibration.dialog.DialogMatrixSize;
import vd.samsung.mobilecalibration.dialog.DialogStandardID;
import vd.samsung.mobilecalibration.util.Logger;

import static vd.samsung.mobilecalibration.Constants.Handler_Connect_FAIL;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_PetternDisplay_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_PetternDisplay_OFF_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_ShowStop_Complet;

/**
 * 설정화면 매트릭스 사이즈 변경 view
 */
public class ViewFlipperMatrixSize extends ConstraintLayout implements ViewFliperInterface, View.OnClickListener {
    /**
     * Tag passed to every Logger call in this view.
     */
    private String ClassName = "ViewFlipperMatrixSize";

    /**
     * Context from the constructor, used to build table cells, rows and dialogs.
     */
    private Context thisContext;

    // View
    private LinearLayout tableLayoutParent;
    private TableLayout tableLayout;
    private TextView tvStartID;
    private TextView tvShowId;
    private TextView tvMatrixSize;

    // Data
    private DataManager dManager;
    /**
     * gridRow and gridColumn feed the size label; rowCount and columnCount are set by createTable
     * and size its arrays for one build.
     */
    private int gridRow, gridColumn, rowCount, columnCount;

    // Dialog
    private ProgressDialog asyncDialog;
    /**
     * Dialog fields are kept so a second click does not open another copy while one is showing,
     * and so viewPause can dismiss them.
     */
    private DialogMatrixSize dialogMatrixSize;
    private DialogStandardID dialogStandardID;

    // 임시 Item 데이터
    private ArrayList<Item> tempItemArray;


    /**
     * constructors
     */
    public ViewFlipperMatrixSize(Context context) {
        // All three constructors keep the context and run the same initView, so the view works
        // whether it is built in code or inflated from XML.
        super(context);
        thisContext = context;
        initView();
    }

    public ViewFlipperMatrixSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        initView();
    }

    public ViewFlipperMatrixSize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisContext = context;
        initView();
    }


    /**
     * Set Shared Data Object
     * Create Class Variables & Init Instance
     */
    private void initView() {
        Logger.d(ClassName, "initView + ");
        // view add
        final View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.viewflipper_matrixsize, this, false);
        // The layout is inflated with attachToRoot false and then added by hand, so its root
        // becomes this view's only inflated child.
        addView(v);

        tempItemArray = new ArrayList<>();
        dManager = DataManager.getInstance();
        // Registers this instance with the shared DataManager as its matrix view listener.
        dManager.setMatrixViewListener(this);

        // Set View
        LinearLayout btn_startId = findViewById(R.id.matrix_click_startID);
        btn_startId.setOnClickListener(this);
        LinearLayout columnMatrix = findViewById(R.id.matrix_ll_click_matrix);
        columnMatrix.setOnClickListener(this);
        LinearLayout showID_bt = findViewById(R.id.matrix_ll_click_show_id);
        showID_bt.setOnClickListener(this);

        tableLayoutParent = findViewById(R.id.matrix_ll_tableParent);
        tableLayout = findViewById(R.id.matrix_tl_table);
        gridRow = dManager.getRow();
        // These values are read once here; viewResume and changeGrid read them again after they
        // change.
        gridColumn = dManager.getColumn();

        tvStartID = findViewById(R.id.matrix_tv_startID);
        Logger.d("debug_user", "startid 22222222 - "+String.valueOf(dManager.getStartId() + 1));

        // The start ID is stored zero-based and shown one-based, so a stored 0 shows as "1".
        tvStartID.setText(String.valueOf(dManager.getStartId() + 1));

        tvMatrixSize = findViewById(R.id.matrix_tv_inputSize_b);
        // The size label reads rows by columns, so 2 rows and 3 columns show as "2*3".
        tvMatrixSize.setText(gridRow + "*" + gridColumn);

        tvShowId = findViewById(R.id.tv_showId);
        setShowIDText();

        /*
         Create AsyncDialog
         */
        asyncDialog = new ProgressDialog(thisContext, R.style.progressSpinerTheme);
        // One spinner is reused for both directions of the non-PC ID toggle. It cannot be
        // cancelled, so it stays up until closeDialog runs from MDC_CallbackHandler.
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
        Logger.d(ClassName, "initView -");
    }


    /**
     * Init Show ID Text
     */
    private void setShowIDText() {
        // In PC mode the label gets the off string while sDataProcess reports IDs shown, and the
        // on string otherwise, including when sDataProcess is null.
        if (dManager.isPCMode()) {
            if (dManager.sDataProcess != null && dManager.sDataProcess.isShowID) {
                tvShowId.setText(getResources().getString(R.string.matrix_show_id_off));
            } else {
                tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
            }
        } else {
            // Outside PC mode the label gets the on string when there is no display control or
            // when isShowIDStop is set, and the off string otherwise.
            if (dManager.getDisplayControl() != null) {
                if (dManager.getDisplayControl() != null && dManager.getDisplayControl().isShowIDStop) {
                    tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
                } else {
                    tvShowId.setText(getResources().getString(R.string.matrix_show_id_off));
                }
            } else {
                tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
            }
        }
    }

    /**
     * Create Table Layout
     */
    private void createTable() {
        // Rebuilds the whole grid from DataManager. It needs tableLayoutParent to be measured:
        // with width and height still 0, every cell size and margin comes out 0. Row and column
        // counts must be positive for the divisions below.
        Logger.d(ClassName, "- createTable");
        this.rowCount = dManager.getRow();
        this.columnCount = dManager.getColumn();

        int id = 1;
        // Old rows are removed first so a rebuild replaces the grid instead of adding to it.
        tableLayout.removeAllViews();
        // The division is done on integers before it becomes a float. A parent 1000 wide with 3
        // columns gives 333, not 333.33.
        float cWidth = tableLayoutParent.getWidth() / dManager.getColumn();
        float cHeight = tableLayoutParent.getHeight() / dManager.getRow();

        // Flat example: parent 1000x600 with 2 rows and 3 columns gives 333x300 at first; columns
        // are not fewer than rows, so the height becomes 333*0.56 = 186.48.
        if (dManager.getWallType() == 0) { // Flat 화면 일 경우
            if (dManager.getColumn() < dManager.getRow()) { // 세로가 가로보다 길 경우
                float temp = (cHeight * 0.56f); // 16:9 비율로 cellHeight 조절
                // When rows outnumber columns, the width takes the old height and the height
                // becomes 0.56 of it. A parent 600x900 with 3 rows and 2 columns gives 300x300,
                // which becomes 300 wide and 168 high.
                cWidth = cHeight;
                cHeight = temp;
            } else { // 세로가 가로보다 짧을 경우
                cHeight = (cWidth * 0.56f); // 16:9 비율로 cellHeight 조절
            }
        } else if (dManager.getWallType() == 1) { // Curved 화면 일 경우
            // Curved walls mirror the flat rule, with width and height swapped. Any other wall
            // type keeps the plain division.
            if (dManager.getRow() < dManager.getColumn()) { // 가로가 세로보다 길 경우
                float temp = (cWidth * 0.56f); // 16:9 비율로 cellWidth 조절
                cHeight = cWidth;
                cWidth = temp;
            } else { // 가로가 세로보다 짧을 경우
                cWidth = (cHeight * 0.56f); // 16:9 비율로 cellWidth 조절
            }
        }

        // The margins center the grid; each cell size is cut to an int before it is multiplied. A
        // parent 1000 wide with 333-pixel cells in 3 columns gives (1000-999)/2 = 0, and a parent
        // 600 high with two 186-pixel rows gives (600-372)/2 = 114.
        int LR_margin = (tableLayoutParent.getWidth() - ((int) cWidth * dManager.getColumn())) / 2;
        int TB_margin = (tableLayoutParent.getHeight() - ((int) cHeight * dManager.getRow())) / 2;

        TableRow[] tableRow = new TableRow[rowCount];
        TextView[][] textViews = new TextView[rowCount][columnCount];
        boolean existDefaultId = false;
        // Maps each cell's item ID, as a string, to its row and column as a small JSON text. It is
        // used below to find the lowest ID when no cell holds the default ID. If two cells share
        // an ID, the later cell overwrites the earlier one.
        HashMap<String, Object> hashMap = new HashMap<>();

        for (int i = 0; i < dManager.getItemArr().size(); i++) {
            Item item = dManager.getItemArr().get(i);
            if(item.getItemId() == dManager.getStartId()){
                item.getColumn();
                item.getRow();

            }
        }

        for (int tr = 0; tr < rowCount; tr++) {
            tableRow[tr] = new TableRow(thisContext);
            for (int td = 0; td < columnCount; td++) {
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                textViews[tr][td] = new TextView(thisContext);

                // getItemID finds the item placed at this row and column.
                int itemId = getItemID(tr, td, dManager.getItemArr());
                // On a curved wall with more than 3 rows or columns, the label is split over two
                // lines: item ID 4 shows as "ID" above "5".
                if ((rowCount > 3 || columnCount > 3) && dManager.getWallType() == 1) { // 화면 사이즈가 지정값 이상 커질경우 구분하기 쉽게 줄바꿈 하기
                    textViews[tr][td].setText("ID\n" + String.valueOf(itemId + 1));
                } else {
                    textViews[tr][td].setText("ID " + String.valueOf(itemId + 1));
                }


                // Every cell starts deselected, and only a cell whose ID equals the default ID is
                // restyled as selected. The int-only setTextAppearance overload needs API level
                // 23.
                textViews[tr][td].setTextAppearance(R.style.matrix_grid_deselect);
                if (itemId == dManager.getDefaultId()) {
                    existDefaultId = true;
                    textViews[tr][td].setTextAppearance(R.style.matrix_grid_select);
                }

                // For example, the cell at tr=1, td=2 stores {"row":1, "col":2}.
                String json = "{\"row\":" + tr + ", \"col\":" + td + "}";
                hashMap.put(Integer.toString(itemId), json);

                textViews[tr][td].setGravity(Gravity.CENTER);
                textViews[tr][td].setBackgroundResource(R.drawable.matrix_size_1x1);

                // The tag encodes the cell position; the default branch of onClick splits it on
                // "_" to get the row and column back.
                textViews[tr][td].setTag("matrix_table_" + tr + "_" + td);

                // A 2dp gap separates neighbouring cells. The edge checks below run after this and
                // overwrite the top or left gap of the first row or column with the centering
                // margin, so their order matters.
                if (tr > 0)
                    layoutParams.topMargin = dpToPx(2);
                if (td > 0)
                    layoutParams.leftMargin = dpToPx(2);

                layoutParams.width = (int) cWidth;
                layoutParams.height = (int) cHeight;

                layoutParams.weight = 1;

                if (tr == 0)
                    layoutParams.topMargin = TB_margin;
                if (tr == (rowCount - 1))
                    layoutParams.bottomMargin = TB_margin;
                if (td == 0)
                    layoutParams.leftMargin = LR_margin;
                if (td == columnCount - 1)
                    layoutParams.rightMargin = LR_margin;

                textViews[tr][td].setLayoutParams(layoutParams); // 생성된 테이블 grid 에 parameter 설정

                // A cell is not one of the three buttons, so its click falls to the default branch
                // of onClick.
                textViews[tr][td].setOnClickListener(this);
                tableRow[tr].addView(textViews[tr][td]);
                id++;
            }

            // Each row fills the width and shares the height equally with the others through
            // weight 1.
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            tableRow[tr].setLayoutParams(layoutParams);

            tableLayout.addView(tableRow[tr]);
        }


        // If no cell showed the default ID, the smallest ID on the grid becomes the default and is
        // highlighted; IDs {3,0,7} pick 0. The map has at least one entry whenever the grid has at
        // least one cell.
        if (!existDefaultId) {
            Iterator it = hashMap.keySet().iterator();

            int minId = Integer.parseInt((String) it.next());
            while (it.hasNext()) {
                int getId = Integer.parseInt((String) it.next());
                if (minId > getId) {
                    minId = getId;
                }
            }

            dManager.setDefaultId(minId);
            String json = (String) hashMap.get(Integer.toString(minId));

            JsonParser parser = new JsonParser();
            // Gson turns the stored JSON back into the row and column that index the textViews
            // array.
            JsonElement element = parser.parse(json);
            int row = element.getAsJsonObject().get("row").getAsInt();
            int col = element.getAsJsonObject().get("col").getAsInt();

            textViews[row][col].setTextAppearance(R.style.matrix_grid_select);
        }
    }

    /**
     * 해당 좌표에 있는 Item ID를 반환하는 함수
     *
     * @param row
     * @param column
     * @return int id
     */
    private int getItemID(int row, int column, ArrayList<Item> iArr) {
        // Linear search that returns the ID of the first item at the given position, or 0 when no
        // item sits there.
        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);
            if (row == item.getRow() && column == item.getColumn()) {
                return item.getItemId();
            }
        }

        return 0;
    }

    /**
     * ViewFlipper 이동하여 현재 Viewflipper 에 해당될 때 호출
     * Update Layout
     */
    @Override
    public void viewResume() {
        // Runs when the flipper shows this page. It refreshes the labels, schedules a rebuild for
        // the next layout pass, runs one-time setup on the first call, and then rebuilds at once.
        Logger.d(ClassName, "viewResume + ");

        gridRow = dManager.getRow();
        gridColumn = dManager.getColumn();

        dManager.getItemArr();
        tvMatrixSize.setText(gridRow + "*" + gridColumn);

        tvStartID.setText(String.valueOf(dManager.getStartId() + 1));

        // This one-shot listener lets createTable run once the parent has real dimensions, and it
        // removes itself so later layout passes do not rebuild the grid again.
        tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Logger.d(ClassName, "onGlobalLayout" + tableLayoutParent.getWidth() + "/" + tableLayoutParent.getHeight());
                createTable();

                tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        Logger.d("debug_user", "++++++++++++++++++++++++++++ dManager.getFirstInit() - "+dManager.getFirstInit());
        // Runs only once, because the flag is cleared at the end of this block.
        if (dManager.getFirstInit()) {
            Logger.d(ClassName, "- firstInit");
            tempItemArray = new ArrayList<>();
            // Math.floor(16 / 0.36) is 44, so there are 45 rows; with 5 columns that gives 225
            // temporary items.
            int tempItemRow = (int) Math.floor(16 / 0.36) + 1;
            int tempItemColumn = 5;
            int row = 0;
            int column = 0;

            // Fills the items row by row: x=0..4 land in row 0 at columns 0..4, x=5 starts row 1
            // at column 0, and the last item, x=224, sits at row 44, column 4.
            for (int x=0; (x < tempItemRow*tempItemColumn)|(row > tempItemRow);x++) {
                tempItemArray.add(new Item(x));
                tempItemArray.get(x).setRow(row);
                tempItemArray.get(x).setColumn(column);

                column++;
                if (column > tempItemColumn - 1) {
                    column = 0;
                    row++;
                }
            }

            // Stored so the swap loop below and DialogStandardID work on the same list.
            dManager.setMatrixItemTempArr(tempItemArray);

            Logger.d("debug_user", "++++++++++++++++++++++++++++++++++++++++ dManager.isUIMode() - "+dManager.isUIMode());

            // Outside UI mode the grid takes the total row and column counts and the total item
            // list.
            if (!dManager.isUIMode()) {
                dManager.setRow(dManager.getTotalRow());
                dManager.setColumn(dManager.getTotalColumn());

                ArrayList<Item> gridList = new ArrayList<Item>();
                int tRow = dManager.getRow();
                int tColumn = dManager.getColumn();
                int row_temp = 0, column_temp = 0;

                // Creates one placeholder per cell with IDs 0 to n-1. Only the IDs are set; the
                // row and column counters are never written into the items.
                for (int x = 0; (x < tRow * tColumn) | (row_temp > tRow); x++) {
                    gridList.add(new Item(x));
                    column_temp++;

                    if (column_temp > tColumn - 1) {
                        column_temp = 0;
                        row_temp++;
                    }
                }

                // Total items replace placeholders from the front, in order. The total list must
                // not be longer than rows times columns, or set throws IndexOutOfBoundsException.
                for (int i = 0; i < dManager.getItemTotalArr().size(); i++) {
                    gridList.set(i, dManager.getItemTotalArr().get(i));
                }

                dManager.setItemArr(gridList);

                // For each total item, the temporary layout swaps two positions. The entry with
                // the real ID takes this position's item, and the entry that held this position
                // (changeID) moves to where the real ID was. Example: total ID 7 sits at (0,0)
                // while the temporary list has ID 0 at (0,0) and ID 7 at (1,2). After the swap, ID
                // 7's entry is the item at (0,0) and ID 0 moves to (1,2).
                for (int i = 0; i < dManager.getItemTotalArr().size(); i++) {
                    int originRow = dManager.getItemTotalArr().get(i).getRow();
                    int originColumn = dManager.getItemTotalArr().get(i).getColumn();
                    int originID = getItemID(originRow, originColumn, dManager.getItemTotalArr());

                    int changeID = getItemID(originRow, originColumn, tempItemArray);

                    int tempOriginRow = 0;
                    int tempOriginColumn = 0;

                    for (int x = 0; x < dManager.getMatrixItemTempArr().size(); x++) {
                        if (dManager.getMatrixItemTempArr().get(x).getItemId() == originID) {
                            tempOriginRow = dManager.getMatrixItemTempArr().get(x).getRow();
                            tempOriginColumn = dManager.getMatrixItemTempArr().get(x).getColumn();

                            // getItemNum gives the index in the total list of the item at this
                            // position, not its ID.
                            dManager.getMatrixItemTempArr().set(x, dManager.getItemTotalArr().get(getItemNum(originRow, originColumn, dManager.getItemTotalArr())));
                        }
                    }

                    for (int x = 0; x < dManager.getMatrixItemTempArr().size(); x++) {
                        if (dManager.getMatrixItemTempArr().get(x).getItemId() == changeID) {
                            dManager.getMatrixItemTempArr().get(x).setRow(tempOriginRow);
                            dManager.getMatrixItemTempArr().get(x).setColumn(tempOriginColumn);
                        }
                    }
                }

                // Both labels are refreshed here because the row and column counts were just
                // replaced.
                tvMatrixSize.setText(dManager.getRow() + "*" + dManager.getColumn());
                tvStartID.setText(String.valueOf(dManager.getStartId() + 1));

                createTable();

            }

            dManager.setFirstInit(false);
        }

        // Builds at once with the parent's current size; the layout listener builds again after
        // the next measured layout pass.
        createTable();

        // init ShowID Button Text
        setShowIDText();
        this.invalidate();
    }

    private int getItemNum(int row, int column, ArrayList<Item> iArr) {
        // Like getItemID, but returns the list index of the matching item; it also returns 0 when
        // nothing matches.
        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);
            if (row == item.getRow() && column == item.getColumn()) {
                return i;
            }
        }

        return 0;
    }

    private int getTempArrayItem(int id) {
        for (int i = 0; i < tempItemArray.size(); i++) {
            Item item = tempItemArray.get(i);
            if (item.getItemId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * ViewFlipper 이동하여 현재 Viewflipper 에 해당되지 않을 때 호출
     * Popup 종료
     */
    @Override
    public void viewPause() {
        // Dismisses any open dialog so it does not stay on top after the flipper moves to another
        // page.
        if (dialogMatrixSize != null)
            dialogMatrixSize.dismiss();
        if (dialogStandardID != null)
            dialogStandardID.dismiss();
    }

    /**
     * asyncDialog close
     */
    private void closeDialog() {
        // The spinner's context is a theme wrapper around the one passed in, so its base context
        // is checked instead. Dismissing while that Activity is finishing or destroyed is skipped,
        // because its window may already be gone.
        if (asyncDialog != null && asyncDialog.isShowing()) {
            Context tempContext = ((ContextWrapper) asyncDialog.getContext()).getBaseContext();
            if (tempContext instanceof Activity) {
                if (!((Activity) tempContext).isFinishing() && !((Activity) tempContext).isDestroyed())
                    asyncDialog.dismiss();
            } else {
                asyncDialog.dismiss();
            }
        }
    }

    /**
     * Matrix size Dialog Change Msg Handler
     */
    private final Handler changeGrid = new Handler() {
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that created this view. After a dialog reports a change, it refreshes both labels, turns
        // the ID display off, resets the toggle label and rebuilds the grid.
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName, "reloadPage + ");
            gridRow = dManager.getRow();
            gridColumn = dManager.getColumn();

            tvMatrixSize.setText(gridRow + "*" + gridColumn);

            tvStartID.setText(String.valueOf(dManager.getStartId() + 1));
            // After any grid change the ID display is switched off in both modes, so the label
            // always returns to the on string.
            if (dManager.isPCMode()) {
                if (dManager.sDataProcess != null)
                    dManager.sDataProcess.sendShowID(false);
                tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
            } else {
                dManager.sendEndID();
                tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
            }
            createTable();
            invalidate();
        }
    };

    /**
     * Buttons Bradcast Handler
     * asyncDialog Close
     */
    private Handler MDC_CallbackHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, and msg.obj must hold an Integer status. Each code closes the
        // spinner. On success, ShowStop_Complet sends the white pattern with this handler as its
        // callback, and PetternDisplay_OFF_Complet sends the show-ID request. Failures are only
        // logged.
        @Override
        public void handleMessage(android.os.Message msg) {

            if (msg.what == Handler_PCLess_PetternDisplay_Complet) {

                closeDialog();

                if (((int) msg.obj) == Handler_Connect_FAIL) {
                    Logger.d(ClassName, "Handler_PCLess_PetternDisplay_Complet Handler_Connect_FAIL");
                } else {
                    Logger.d(ClassName, "Handler_PCLess_PetternDisplay_Complet Handler_Connect_SUCCESS");
                }
            } else if (msg.what == Handler_PCLess_ShowStop_Complet) {
                closeDialog();

                if (((int) msg.obj) == Handler_Connect_FAIL) {
                    Logger.d(ClassName, "Handler_PCLess_ShowStop_Complet Handler_Connect_FAIL");
                } else {
                    Logger.d(ClassName, "Handler_PCLess_ShowStop_Complet Handler_Connect_SUCCESS");
                    dManager.sendPetternWhite(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler);
                }

            } else if (msg.what == Handler_PCLess_PetternDisplay_OFF_Complet) {
                closeDialog();

                if (((int) msg.obj) == Handler_Connect_FAIL) {
                    Logger.d(ClassName, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_FAIL");
                } else {
                    Logger.d(ClassName, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_SUCCESS");
                    dManager.sendShowID(dManager.cloneArray(dManager.getItemArr()));
                }

            }
        }
    };


    /**
     * OnClick
     * -matrix_click_startID : Satart ID Click
     * -matrix_ll_click_matrix : Show Matrix Size Dialog
     * -matrix_ll_click_show_id : Toggle Show ID ON/OFF
     * -move Set ID : Start Set ID Dialog
     *
     * @param v View Select
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Both buttons open the same size dialog; selectFlag tells it which value was chosen.
            case R.id.matrix_click_startID:
            case R.id.matrix_ll_click_matrix: {
                String selectFlag = "";
                if (v.getId() == R.id.matrix_click_startID) {
                    selectFlag = "startID";
                } else if (v.getId() == R.id.matrix_ll_click_matrix) {
                    selectFlag = "matrixSize";
                }

                // A new dialog is created only when none is showing, so fast repeated clicks open
                // one.
                if (dialogMatrixSize == null || !dialogMatrixSize.isShowing()) {
                    dialogMatrixSize = new DialogMatrixSize(thisContext, changeGrid, selectFlag);
                    dialogMatrixSize.show();
                }

                break;
            }
            case R.id.matrix_ll_click_show_id: {
                // PC mode flips the state through sDataProcess at once, with no spinner or
                // callback. If sDataProcess is null, only the label changes.
                if (dManager.isPCMode()) {
                    if (dManager.sDataProcess != null && dManager.sDataProcess.isShowID) {
                        tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
                        dManager.sDataProcess.sendShowID(false);
                    } else {
                        if (dManager.sDataProcess != null)
                            dManager.sDataProcess.sendShowID(true);
                        tvShowId.setText(getResources().getString(R.string.matrix_show_id_off));
                    }
                } else {
                    // Outside PC mode the spinner is shown and the request goes out with
                    // MDC_CallbackHandler. The label changes at once, without waiting for the
                    // reply.
                    if (dManager.getDisplayControl() != null && !dManager.getDisplayControl().isShowIDStop) {
                        asyncDialog.setMessage("Show Set ID Off");
                        asyncDialog.show();
                        dManager.sendEndID(MDC_CallbackHandler);
                        tvShowId.setText(getResources().getString(R.string.matrix_show_id_on));
                    } else {
                        // Pettern Show
                        asyncDialog.setMessage("Show Set ID On");
                        asyncDialog.show();
                        dManager.sendPetternOff(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler);

                        tvShowId.setText(getResources().getString(R.string.matrix_show_id_off));
                    }
                }

                break;
            }
            // Any other view is a grid cell, since cells are the only other views given this
            // listener.
            default: {
                Logger.d(ClassName, "id" + v.getTag());
                String tagString = (String) v.getTag();

                if (dialogStandardID == null || !dialogStandardID.isShowing()) {
                    // "matrix_table_1_2".split("_") gives row 1 at index 2 and column 2 at index
                    // 3. The item ID at that cell, changeGrid and the temporary layout go to the
                    // standard ID dialog.
                    dialogStandardID = new DialogStandardID(thisContext, getItemID(Integer.parseInt(tagString.split("_")[2]), Integer.parseInt(tagString.split("_")[3]), dManager.getItemArr()), changeGrid, dManager.getMatrixItemTempArr());
                    dialogStandardID.show();
                }

                break;
            }
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the physical horizontal dpi, not the logical density. With xdpi 320, 2dp
        // becomes 2*(320/160) = 4 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
