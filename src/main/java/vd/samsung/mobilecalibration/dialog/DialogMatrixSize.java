/*
 * Shows a dialog where the user drags across a grid of cells, either to pick a row-by-column
 * matrix size or to pick where a window of the current size starts inside the full grid of total
 * rows and columns, and writes the result into the shared DataManager. The constructor's type
 * string picks the mode. onCreate reads the current row, column and start id, and one-shot layout
 * listeners call createTable and createNavi once the views have real sizes. onTouch turns finger
 * positions into cell indices, updates verticalNum/horizontalNum or startRow/startCol, and redraws
 * through createTable, while scroll reports move a navigation box that a timer hides. On OK,
 * OnClickOkBtn rebuilds DataManager's item list, fixes the default id and calls the caller's
 * handler before dismissing.
 */
package vd.samsung.mobilecalibration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.util.Logger;
import vd.samsung.mobilecalibration.view.HScroll;
import vd.samsung.mobilecalibration.view.VScroll;

/**
 * Serves as click listener for the OK and Cancel buttons and for every cell, and as touch listener
 * for every cell.
 */
public class DialogMatrixSize extends Dialog implements View.OnClickListener, View.OnTouchListener{

	private Context thisContext;
	private DataManager dManager;
	private Handler matrixSizeHandler;
	private String callType;
	private TextView titleString;
	private TextView titleNum;
	/**
	 * Holds the same cell views as the table, indexed [row][column], and is replaced on each
	 * createTable; onTouch reads the pressed cell's size from it.
	 */
	private TextView globalTextViews[][];
	private LinearLayout sync_navigation_layout, tableLayoutParent;
	private VScroll svVertical;
	private HScroll svHorizontal;
	private RelativeLayout navigation_parent, navigation_child;
	private TableLayout tableLayout;
	private String ClassName = "DialogMatrixSize"; 
	/**
	 * startRow and startCol are the 0-based top-left of the selected window in start-id mode; the
	 * width and height fields are pixel sizes that createNavi scales by.
	 */
	private int verticalNum, horizontalNum, startRow = 0, startCol = 0, totalWidth=0, totalHeight=0, viewWidth=0, viewHeight=0;
	/**
	 * gridWidth and gridHeight are the pressed cell's pixel size, set on ACTION_DOWN and used by
	 * ACTION_MOVE to turn distance into cell steps.
	 */
	private int gridWidth, gridHeight, rowCount, columnCount;

	/**
	 * Any type other than "matrixSize" gets the start-id title and full-size table, but
	 * OnClickOkBtn applies a result only for "matrixSize" or "startID".
	 */
	public DialogMatrixSize(Context context, Handler handler, String type) {
		super(context);
		thisContext = context;
		matrixSizeHandler = handler;
		callType = type;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewflipper_matrixsize_popup_matrixsize);

		dManager = DataManager.getInstance();

		TextView btnOK = (TextView) findViewById(R.id.matrix_popup_bottom_btn_ok);
		btnOK.setOnClickListener(this);
		TextView btnCANCEL = (TextView) findViewById(R.id.matrix_popup_bottom_btn_cancel);
		btnCANCEL.setOnClickListener(this);

		TextView subTitle = (TextView) findViewById(R.id.matrix_popup_sub);
		if(callType.equals("matrixSize"))
			subTitle.setText(getContext().getString(R.string.matrix_popup_guide));

		titleString = (TextView) findViewById(R.id.matrix_popup_tv_title_string);
		titleNum = (TextView) findViewById(R.id.matrix_popup_tv_title_num);

		verticalNum = dManager.getRow();
		horizontalNum = dManager.getColumn();

		if(callType.equals("matrixSize")){
			titleNum.setText(verticalNum + "*" + horizontalNum);
		}else{
			titleString.setText(R.string.matrix_popup_title_stard_id);
			titleNum.setText(String.valueOf(dManager.getStartId()+1));
		}

		// Finds the cell holding the current start id so the window starts there; with several
		// matches the last one wins, and with none startRow and startCol stay 0.
		for (int i = 0; i < dManager.getMatrixItemTempArr().size(); i++) {
			Item item = dManager.getMatrixItemTempArr().get(i);

			if (item.getItemId() == dManager.getStartId()) {
				startCol = item.getColumn();
				startRow = item.getRow();
			}
		}
		
		sync_navigation_layout = (LinearLayout) findViewById(R.id.sync_navigation_layout);
		navigation_parent = (RelativeLayout) findViewById(R.id.navigation_parent);
		navigation_child = (RelativeLayout) findViewById(R.id.navigation_child);
		tableLayoutParent = (LinearLayout) findViewById(R.id.matrix_popup_ll_tableParent);
		// Cell sizes come from the parent's width and height, which are 0 before the first layout
		// pass, so the table is built here and the listener removes itself after one run.
		tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				Logger.d(ClassName, "onGlobalLayout"+ tableLayoutParent.getWidth() +"/"+tableLayoutParent.getHeight());
				if(callType.equals("matrixSize")){
					createTable(5, 5);
				}else{
					createTable(dManager.getTotalRow(), dManager.getTotalColumn());
				}
				
				tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		tableLayout = (TableLayout) findViewById(R.id.matrix_tl_table);
		
		svVertical = (VScroll) findViewById(R.id.scroll_vertical_marix);
		svHorizontal = (HScroll) findViewById(R.id.scroll_horizontal_marix);
		setScrollViewListner();
		
		// Keeps refreshing the stored sizes on each pass until navigation_parent has a non-zero
		// size, then draws the box once and stops listening.
		navigation_parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				totalWidth = tableLayout.getWidth();
				totalHeight = tableLayout.getHeight();
				viewWidth = tableLayoutParent.getWidth();
				viewHeight = tableLayoutParent.getHeight();
				
				if(navigation_parent.getWidth()!=0 && navigation_parent.getHeight()!=0){
					createNavi(0,0);
					navigation_parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
			
		});
	}
	
	private void setScrollViewListner(){
		svHorizontal.setListner(scrollOnChangedListner);
		svVertical.setListner(scrollOnChangedListner);
	}
	
	/**
	 * Given to both scroll views. what 1 may carry x and y scroll deltas that are applied to both
	 * views together; what 2 asks for fresh measurements. Both end by redrawing the navigation box
	 * at the current offsets.
	 */
	private Handler scrollOnChangedListner = new Handler(Looper.getMainLooper()){
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				int scrollCurrentY, scrollCurrentX;
				
				if(msg.getData()!=null){
					float x = msg.getData().getFloat("x");
					float y = msg.getData().getFloat("y");
					
					scrollCurrentY = svVertical.getScrollY();
					scrollCurrentX = svHorizontal.getScrollX();
					// The casts truncate toward zero, so a delta of 0.7 moves nothing and -1.4
					// moves one pixel.
					svVertical.setScrollY(scrollCurrentY + (int)y);
					svHorizontal.setScrollX(scrollCurrentX + (int)x);
				}

				scrollCurrentY = svVertical.getScrollY();
				scrollCurrentX = svHorizontal.getScrollX();
				Logger.d(ClassName, "scrollCurrentY " + scrollCurrentY);
				Logger.d(ClassName, "scrollCurrentX " + scrollCurrentX);
				createNavi(scrollCurrentX,scrollCurrentY);
			}else if(msg.what == 2){
				// Sizes are re-read because the table may have been rebuilt with different cell
				// sizes.
				totalWidth = tableLayout.getWidth();
				totalHeight = tableLayout.getHeight();
				viewWidth = tableLayoutParent.getWidth();
				viewHeight = tableLayoutParent.getHeight();
				Logger.d(ClassName, "totalWidth " + totalWidth);
				Logger.d(ClassName, "totalHeight " + totalHeight);
				Logger.d(ClassName, "viewWidth " + viewWidth);
				Logger.d(ClassName, "viewHeight " + viewHeight);
				createNavi(svHorizontal.getScrollX(), svVertical.getScrollY());
			}
		}
	};
	
	private Timer mTimer = null;
	public void createNavi(int x, int y){
		Logger.d(ClassName, "- createNavi :: viewWidth - " + viewWidth + ", viewHeight - " + viewHeight);
		Logger.d(ClassName, "- createNavi :: totalWidth - " + totalWidth + ", totalHeight - " + totalHeight);
		// The box is hidden when the viewport shows the whole table within 100 px on both axes;
		// otherwise it is a scaled copy of the viewport inside navigation_parent.
		if(viewWidth >= totalWidth-100 && viewHeight >= totalHeight-100){
			sync_navigation_layout.setVisibility(View.GONE);
		}else{
			// Cancelling the pending timer restarts the two-second countdown on every scroll, so
			// the box stays up while scrolling continues.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			sync_navigation_layout.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigation_child.getLayoutParams();
			
			// Example: viewWidth 500 over totalWidth 1000 gives 0.5, so a 200 px navigation_parent
			// gets a box 100 px plus 2 dp wide; scroll x 300 gives left margin 200/1000*300 = 60.
			float vWidth = (float)viewWidth/(float)totalWidth;
			float vHeight = (float)viewHeight/(float)totalHeight;
			
			params.width = (int)(navigation_parent.getWidth()*vWidth)+dpToPx(2);
			params.height = (int)(navigation_parent.getHeight()*vHeight)+dpToPx(2);
			int top = (int)(((float)navigation_parent.getHeight()/(float)totalHeight)*y);
			int left = (int)(((float)navigation_parent.getWidth()/(float)totalWidth)*x);
			params.setMargins(left, top, 0, 0);
			
			navigation_child.setLayoutParams(params);
			
			// hide the navigation box after 2 seconds
			final Timer timer = new Timer();
			mTimer = timer;
			TimerTask myTask = new TimerTask() {

				@Override
				public void run() {
					Message msg = new Message();
					// TimerTask runs on the timer thread, so hiding is posted to the main-looper
					// handler, which may touch views. The timer ends its thread, and the field is
					// cleared only if no newer timer took its place.
					timeoutEvent.sendMessage(msg);
					timer.cancel();
					if (mTimer == timer) mTimer = null;
				}
			};
			mTimer.schedule(myTask, 2000);
		}

	}
	
	private Handler timeoutEvent = new Handler(Looper.getMainLooper()){
		
		@Override
		public void handleMessage(Message msg) {
			sync_navigation_layout.setVisibility(View.GONE);
		}
	};

	// [Event listener]
	@Override
	public void onClick(View v) {
		// Cells also reach here, since createTable sets this as their click listener; having no
		// id, they fall to default.
		switch (v.getId()) {
		case R.id.matrix_popup_bottom_btn_ok:

			OnClickOkBtn();
			break;

		case R.id.matrix_popup_bottom_btn_cancel:
			OnClickCancelBtn();
			break;

		default:
			break;
		}
	}

	private void OnClickOkBtn() {
		// matrixSize일 경우
		if (callType.equals("matrixSize")) {
			// Clamps the picked size to the total grid so the lookups below stay inside it.
			if (verticalNum > dManager.getTotalRow())
				verticalNum = dManager.getTotalRow();
			if (horizontalNum > dManager.getTotalColumn())
				horizontalNum = dManager.getTotalColumn();
			dManager.setRow(verticalNum);
			dManager.setColumn(horizontalNum);
			
			if(dManager.getDefaultId()>(dManager.getRow()*dManager.getColumn())){
				// Only a default id greater than row*col is pulled back to row*col-1.
				dManager.setDefaultId((dManager.getRow()*dManager.getColumn())-1);
			}

			// MatrixSize Resize Action
			int row = dManager.getRow();
			int col = dManager.getColumn();
			ArrayList<Item> gridList = new ArrayList<Item>();
			// Builds row*col placeholders in row-major order: with col 3, placeholder 4 sits at
			// row 1, column 1.
			int r = 0, c = 0;
			for (int i = 0; (i < (row * col)) | (r > (row)); i++) {
				gridList.add(new Item(i));
				gridList.get(i).setRow(r);
				gridList.get(i).setColumn(c);
				c++;
				if (c > (col - 1)) {
					c = 0;
					r++;
				}
				Logger.d("DialogMatrixSize", " id  : " + gridList.get(i).getItemId() + "  / row : " + gridList.get(i).getRow() + "  / col : " + gridList.get(i).getColumn());
			}

			Logger.d("DialogMatrixSize", "-------------------------------------- ");
			for (int i = 0; i < gridList.size(); i++) {
				int r1 = gridList.get(i).getRow();
				int c1 = gridList.get(i).getColumn();
				// Swaps each placeholder for the temp-array item at the same position, keeping the
				// top-left block; a position missing from the temp array gives index -1 and get
				// throws.
				gridList.set(i, dManager.getMatrixItemTempArr().get(getItemNum(r1, c1, dManager.getMatrixItemTempArr())));
			}
			
			dManager.setItemArr(gridList);
			int[] arr = new int[row * col];
			int tempCount = 0;
			boolean idEqualCheck = false;
			for (int i = 0; i < dManager.getItemArr().size(); i++) {
				int row2 = dManager.getItemArr().get(i).getRow();
				int col2 = dManager.getItemArr().get(i).getColumn();

				// getItemID returns the id of the first item at this position, which is this
				// item's own id unless two items share a position.
				int idNum = getItemID(row2, col2, dManager.getItemArr());
				if (dManager.getDefaultId() == idNum) {
					idEqualCheck = true;
				}
				arr[tempCount] = idNum;
				tempCount++;
			}
			// If the default id is not among the kept ids, the smallest kept id becomes the
			// default: kept 5, 6, 9, 10 with default 3 gives 5.
			int defaultId = arr[0];
			if (!idEqualCheck) {
				for (int i = 1; i < arr.length; i++) {
					defaultId = (defaultId > arr[i]) ? arr[i] : defaultId;
				}
			}
			if (!idEqualCheck)dManager.setDefaultId(defaultId);
			
			Message message = new Message();
			// handleMessage is called directly, not sent, so the caller's code runs synchronously
			// here, before dismiss, with an empty message.
			matrixSizeHandler.handleMessage(message);
			dismiss();
		} else if (callType.equals("startID")) { // startID일 경우
			// MatrixSize Resize Action
			
			int row = dManager.getRow();
			int col = dManager.getColumn();
			ArrayList<Item> gridList = new ArrayList<Item>();
			int r = 0, c = 0;
			for (int i = 0; (i < (row * col)) | (r > (row)); i++) {
				gridList.add(new Item(i));
				gridList.get(i).setRow(r);
				gridList.get(i).setColumn(c);
				c++;
				if (c > (col - 1)) {
					c = 0;
					r++;
				}
			}

			ArrayList<Item> matrixList = dManager.cloneArray(dManager.getMatrixItemTempArr());
			
			for (int i = 0; i < gridList.size(); i++) {
				int r1 = gridList.get(i).getRow();
				int c1 = gridList.get(i).getColumn();
				// Offsets each position by the window's top-left: with startRow 2 and startCol 1,
				// placeholder (0,0) takes the item at (2,1). The index found in the temp array is
				// used in the cloned list, so both must share one order.
				int index = getItemNum(startRow + r1, startCol + c1, dManager.getMatrixItemTempArr());
				gridList.set(i, matrixList.get(index));
			}

			r = 0;
			c = 0;

			// Renumbers the chosen items to 0-based positions inside the window, so the item from
			// (2,1) becomes (0,0).
			for (int i = 0; (i < (row * col)) | (r > (row)); i++) {
				gridList.get(i).setRow(r);
				gridList.get(i).setColumn(c);
				c++;
				if (c > (col - 1)) {
					c = 0;
					r++;
				}
			}

			dManager.setItemArr(gridList);
			int[] arr = new int[row * col];
			int tempCount = 0;
			boolean idEqualCheck = false;
			for (int i = 0; i < dManager.getItemArr().size(); i++) {
				int row2 = dManager.getItemArr().get(i).getRow();
				int col2 = dManager.getItemArr().get(i).getColumn();

				int idNum = getItemID(row2, col2, dManager.getItemArr());
				if (dManager.getDefaultId() == idNum) {
					idEqualCheck = true;
				}
				arr[tempCount] = idNum;
				tempCount++;
			}
			int defaultId = arr[0];
			if (!idEqualCheck) {
				for (int i = 1; i < arr.length; i++) {
					defaultId = (defaultId > arr[i]) ? arr[i] : defaultId;
				}
			}
			if (!idEqualCheck)dManager.setDefaultId(defaultId);

			Message message = new Message();
			matrixSizeHandler.handleMessage(message);
			dismiss();
		}
	}

	private void OnClickCancelBtn() {
		dismiss();
	}
	
	/**
	 * Linear search for the index of the first item at the given row and column; -1 when none
	 * matches.
	 */
	private int getItemNum(int t_r, int t_c, ArrayList<Item> iArr) {
		for (int i = 0; i < iArr.size(); i++) {
			Item TempItem = iArr.get(i);
			if (t_r == TempItem.getRow()) {
				if (t_c == TempItem.getColumn()) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns 0 on no match, which cannot be told apart from a real id 0.
	 */
	private int getItemID(int t_r, int t_c, ArrayList<Item> iArr) {
		for (int i = 0; i < iArr.size(); i++) {
			Item TempItem = iArr.get(i);
			if (t_r == TempItem.getRow()) {
				if (t_c == TempItem.getColumn()) {
					return TempItem.getItemId();
				}
			}
		}
		return 0;
	}
	
	/**
	 * Rebuilds every cell. At most 5 per axis are sized to fit the visible area; more cells
	 * overflow into the scroll views.
	 */
	private void createTable(int row, int col) {
		int count = 1;
		if (callType.equals("matrixSize")) {
			titleNum.setText(verticalNum + "*" + horizontalNum);
		} else {
			titleString.setText(R.string.matrix_popup_title_stard_id);
			titleNum.setText(String.valueOf(dManager.getStartId()+1));
		}
		
		rowCount = row;
		columnCount = col;
		
		tableLayout.removeAllViews();

		// Subtracting the scroll bar size keeps the last row and column from sitting under the
		// bars.
		int tableWidth = tableLayoutParent.getWidth()-svVertical.getScrollBarSize();
		int tableHeight = tableLayoutParent.getHeight()-svHorizontal.getScrollBarSize();

		int top = 0;
		int left;
		
		int margin = dpToPx(2);
		
		int tR = row;
		int tC = col;
		
		if(row>5){
			tR=5;
		}
		if(col>5){
			tC=5;
		}
		
		float width,height;
		
		if(tC==1){
			width = tableWidth; // rowtable center
		}else{
			// The division runs in int before the float assignment: tableWidth 1000, 4 px margins
			// and 5 columns give (1000-16)/5 = 196.
			width = (tableWidth - ((tC - 1) * margin)) / tC; // rowtable center
		}
		if(tR==1){
			height = tableHeight; // rowtable center
		}else{
			height = (tableHeight - ((tR - 1) * margin)) / tR; // rowtable center
		}

		// Reshapes cells by ratio 1.77 or 0.56 depending on orientation and wall type; in
		// landscape with wall type 0, width becomes 1.77 times height when columns do not
		// outnumber rows, otherwise height becomes 0.56 times width.
		if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (dManager.getWallType() == 0) {
				if(tC<=tR){
					width = height * 1.77f;
				}else{
					height = width * 0.56f;
				}
			} else if (dManager.getWallType() == 1) {
				width = height * 0.56f;
				// If the narrowed cells still overflow, width is refitted from tableWidth and
				// height derived back from it.
				if(tableWidth-(tC*width)<0){
					width = tableWidth / tC;
					height = width * 1.77f;
				}
			}
			// Centers the rows vertically; a negative value is reset to 0 below, since the grid is
			// then taller than the table.
			top = (tableHeight - ((int)height * tR))/2;
		} else if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (dManager.getWallType() == 0) {
				height = width * 0.56f;
				if(tableHeight-(tR*height)<0){
					height = tableHeight / tR;
					width = height * 1.77f;
				}
			} else if (dManager.getWallType() == 1) {
				if(tR<=tC){
					height = width * 1.77f;
				}else{
					width = height * 0.56f;
				}
			}
			top = (tableHeight - ((int)height * row))/2;
		}
		int scrollWidth;
		int scrollHeight;
		
		// Total grid extent, used to decide whether each scroll view scrolls; size mode always
		// builds 5 by 5, so row serves both axes.
		if(callType.equals("matrixSize")){
			scrollWidth = (int)width*row;
			scrollHeight = (int)height*row;
		}else{
			scrollWidth = (int)width*dManager.getTotalColumn();
			scrollHeight = (int)height*dManager.getTotalRow();
		}
		
		int scrollC;
		
		// scrollC is the column count used for horizontal centering.
		if(svHorizontal.getWidth()<scrollWidth){
			if(callType.equals("matrixSize")){
				scrollC = 5;
			}else{
				scrollC = scrollWidth/(int)width;
			}
			svHorizontal.setEnableScrolling(true);
		}else{
			scrollC = col;
			svHorizontal.setEnableScrolling(false);
		}
		
		int scrollR;
		
		if(svVertical.getHeight()<scrollHeight){
			if(!callType.equals("matrixSize")){
				scrollR = scrollHeight/(int)height;
			}
			svVertical.setEnableScrolling(true);
		}else{
			svVertical.setEnableScrolling(false);
		}
		
		// Adding back the scroll bar size offsets the earlier subtraction from tableWidth; the
		// value is reset to 0 when the full grid is wider than the table.
		left = (tableWidth - ((int) width * scrollC) + svVertical.getScrollBarSize()) / 2;
		
		if(tableWidth<((int)width*col)) left = 0;
		if(tableHeight<((int)height*row)) top = 0;
		
		TableRow[] tableRow = new TableRow[rowCount];
		
		TextView[][] viewTextItem = new TextView[rowCount][columnCount];
		globalTextViews = new TextView[rowCount][columnCount];

		for (int tr = 0; tr < rowCount; tr++) {
			tableRow[tr] = new TableRow(thisContext);

			for (int td = 0; td < columnCount; td++) {

				TableRow.LayoutParams TextItemLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				viewTextItem[tr][td] = new TextView(thisContext);

				// A cell is enabled when it lies inside the picked verticalNum by horizontalNum
				// block from the top-left.
				if (callType.equals("matrixSize")) {
					if (tr < verticalNum & td < horizontalNum) {
						viewTextItem[tr][td].setBackground(thisContext.getResources().getDrawable(R.drawable.matrix_size_popup_able_1x1));
					} else {
						viewTextItem[tr][td].setBackground(thisContext.getResources().getDrawable(R.drawable.matrix_size_popup_disable_1x1));
					}
				} else if (callType.equals("startID")) {
					// Labels are 1-based: item id 0 shows as ID 1.
					int tID = getItemID(tr, td, dManager.getMatrixItemTempArr());
					if (tr < dManager.getTotalRow() & td < dManager.getTotalColumn()) {
						viewTextItem[tr][td].setText("ID " + String.valueOf(tID+1));
					} else {
						viewTextItem[tr][td].setText("");
					}
					viewTextItem[tr][td].setGravity(Gravity.CENTER);

					if (tr >= startRow & tr < (startRow + dManager.getRow()) & td >= startCol
							& td < (startCol + dManager.getColumn())) {
						viewTextItem[tr][td].setBackground(thisContext.getResources().getDrawable(R.drawable.matrix_size_popup_able_1x1));
					} else {
						viewTextItem[tr][td].setBackground(thisContext.getResources().getDrawable(R.drawable.matrix_size_popup_disable_1x1));
					}
				}

				// onTouch splits this tag on underscores and reads parts 2 and 3 as row and
				// column, so the prefix must keep exactly two underscore-separated words.
				viewTextItem[tr][td].setTag("matrix_table_" + tr + "_" + td);

				if (tr > 0) {
					TextItemLayoutParams.topMargin = dpToPx(2);
				}

				if (td > 0) {
					TextItemLayoutParams.leftMargin = dpToPx(2);
				}

				TextItemLayoutParams.width = (int) width;
				TextItemLayoutParams.height = (int) height;
				TextItemLayoutParams.weight = 1.0f;

				// Edge cells take the centering offsets in place of the 2 dp gap, padding all four
				// sides.
				if (tr == 0) {
					TextItemLayoutParams.topMargin = top;
				}
				if (tr == (rowCount - 1)) {
					TextItemLayoutParams.bottomMargin = top;
				}
				if (td == 0) {
					TextItemLayoutParams.leftMargin = left;
				}
				if (td == (columnCount - 1)) {
					TextItemLayoutParams.rightMargin = left;
				}

				viewTextItem[tr][td].setLayoutParams(TextItemLayoutParams);
				viewTextItem[tr][td].setOnTouchListener(this);
				viewTextItem[tr][td].setOnClickListener(this);
				globalTextViews[tr][td] = viewTextItem[tr][td];
				tableRow[tr].addView(viewTextItem[tr][td]);
				count++;
			}

			TableLayout.LayoutParams TableItemLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			TableItemLayoutParams.weight = 1.0f;
			tableRow[tr].setLayoutParams(TableItemLayoutParams);
			tableLayout.addView(tableRow[tr]);
		}

		int navi_width = 87;
		int navi_height = 57;
		if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			navi_width = 57;
			navi_height = 87;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigation_parent.getLayoutParams();
		
		// Matches the navigation area's aspect to the grid's: 10 rows of 60 px against 4 columns
		// of 100 px gives 600 > 400, so width becomes navi_height dp in px times 400/600, plus 2
		// dp.
		if((row*height)>(col*width)){
			params.width = (int)(dpToPx(navi_height)/(row*height)*(col*width)) + dpToPx(2);
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		}else{
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = (int)(dpToPx(navi_width)/(col*width)*(row*height)) + dpToPx(2);
		}
		navigation_parent.setLayoutParams(params);
		
	}
	
	/**
	 * Scales by horizontal physical dpi over the 160 baseline; at xdpi 480, 2 dp gives 6 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		String tag = (String) view.getTag();

		// MOVE coordinates are relative to the touched cell, so positions past its edges become
		// cell steps using the size stored on ACTION_DOWN.
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			int x = (int) motionEvent.getX();
			int y = (int) motionEvent.getY();
			
			// Events exactly on the cell's left or top edge are ignored.
			if(x == 0 || y == 0) return false;
			
			int vNum = Integer.parseInt(tag.split("_")[2]);
			int hNum = Integer.parseInt(tag.split("_")[3]);

			// With gridWidth 100: x 250 adds 2 columns; x -50 gives (-49)/100 = 0, one column
			// back; x -150 gives (-149)/100 = -1, two back.
			if (x < 0 || x > gridWidth) {
				if (x < 0)
					hNum = hNum - Math.abs((x + 1) / gridWidth) - 1;
				else
					hNum = hNum + Math.abs(x / gridWidth);
			}

			if (y < 0 || y > gridHeight) {
				if (y < 0)
					vNum = vNum - Math.abs((y + 1) / gridHeight) - 1;
				else
					vNum = vNum + Math.abs(y / gridHeight);
			}
			
			if(vNum<0) vNum = 0;
			if(vNum>(dManager.getTotalRow()-1)) vNum = dManager.getTotalRow()-1;
			
			if(hNum<0) hNum = 0;
			if(hNum>(dManager.getTotalColumn()-1)) hNum = dManager.getTotalColumn()-1;
			
			// Stored 1-based, so in size mode the reached cell's row and column become the picked
			// size.
			verticalNum = vNum+1;
			horizontalNum = hNum+1;

			if (callType.equals("matrixSize")) {
				if (dManager.getTotalRow() < verticalNum | dManager.getTotalColumn() < horizontalNum) {
					return false;
				}
				dManager.setStartId(getItemID(0, 0, dManager.getMatrixItemTempArr()));
			}

			// The reached cell becomes the window's top-left, pulled back so a getRow() by
			// getColumn() window still fits inside the totals.
			if (callType.equals("startID")) {
				startRow = verticalNum - 1;
				startCol = horizontalNum - 1;
				if ((startRow + dManager.getRow()) > dManager.getTotalRow())
					startRow = dManager.getTotalRow() - dManager.getRow();

				if ((startCol + dManager.getColumn()) > dManager.getTotalColumn())
					startCol = dManager.getTotalColumn() - dManager.getColumn();

				if (getItemNum(startRow, startCol, dManager.getMatrixItemTempArr()) > -1) {
					// The start id is set to the id of the item at the start cell, and only when a
					// matching item exists.
					dManager.setStartId(getItemID(startRow, startCol, dManager.getMatrixItemTempArr()));
				}
			}
			
			// Size mode redraws while dragging; start-id mode waits for ACTION_UP.
			if (callType.equals("matrixSize")) {
				createTable(5, 5);
			}
		}

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			verticalNum = Integer.parseInt(tag.split("_")[2]) + 1;
			horizontalNum = Integer.parseInt(tag.split("_")[3]) + 1;
			
			// Measures the pressed cell for later MOVE events.
			gridWidth = globalTextViews[verticalNum-1][horizontalNum-1].getWidth();
			gridHeight = globalTextViews[verticalNum-1][horizontalNum-1].getHeight();
			
			if (callType.equals("matrixSize")) {
				if (dManager.getTotalRow() < verticalNum | dManager.getTotalColumn() < horizontalNum) {
					return false;
				}
				createTable(5, 5);
			}
		}
		
		// Lifting the finger redraws the table so the final selection shows.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			if (callType.equals("matrixSize")) {
				if (dManager.getTotalRow() < verticalNum | dManager.getTotalColumn() < horizontalNum) {
					return false;
				}
				createTable(5, 5);
			} else {
				createTable(dManager.getTotalRow(), dManager.getTotalColumn());
			}
		}
		// Returning false passes every event on to the cell's own touch handling.
		return false;
	}
}
