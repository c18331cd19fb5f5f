/*
 * Shows a grid of display cells and lets the user tap cells, or long-press and drag across them,
 * to give each cell the next display id in ascending order; once every cell has one, a sync button
 * marks the layout as synced. The grid items (ids, positions, IPs, socket controls), the sync flag
 * and the handlers that drive the host screen all live in the shared DataManager. This view swaps
 * item fields there and reports changes by calling those handlers' handleMessage directly.
 * viewResume must run first: it builds the sorted id order, counts placed cells, takes the
 * handlers and schedules the table build for once layout has given the views real sizes. Two
 * custom scroll views report scrolling through a main-looper Handler, which keeps a small
 * navigator box in step with the visible part of the table.
 */
package vd.samsung.mobilecalibration.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.SoketControlPCLess;
import vd.samsung.mobilecalibration.control.ViewFliperInterface;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * Acts as its own click listener for the three bottom buttons and every grid cell, and as the
 * touch listener for the cells, so onClick and onTouch tell sources apart by view id and by the
 * "row_column" tag.
 */
public class ViewFlipperDisplaySync extends ConstraintLayout implements ViewFliperInterface, View.OnClickListener, View.OnTouchListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    private String ClassName = "ViewFlipperDisplaySync";
    private TextView btnBack, btnReset, btnSync, guideNum, guideText, pageGuide, fullscreenBtn;
    private LinearLayout tableLayoutParent, sync_navigation_layout;
    private RelativeLayout navigation_parent, navigation_child;
    private TableLayout tableLayout;
    private HScroll svHorizontal;
    private VScroll svVertical;
    private Context thisContext;
    private DataManager dManager;
    /**
     * clickNum counts cells already given an id and doubles as the index of the next id in
     * clickNumArr; maxNum is rows times columns.
     */
    private int horizontalNum, verticalNum, clickNum, maxNum;
    /**
     * Every item id, sorted ascending in viewResume; clickNumArr[clickNum] is the id the next
     * tapped cell receives.
     */
    private int[] clickNumArr;
    private int gridWidth, gridHeight;
    /**
     * Handlers taken from DataManager in viewResume; they are invoked synchronously through
     * handleMessage, not through a message queue.
     */
    private Handler changeNextBtn, FullScreen, changeGuideNum;
    /**
     * isLongPress is set by a cell's long-click listener and gates drag selection in onTouch; it
     * is cleared on ACTION_UP and at the start of onClick.
     */
    private boolean isFullScreen = false, isLongPress = false;
    /**
     * totalWidth and totalHeight hold the full table size, and viewWidth and viewHeight the
     * visible parent size; createNavi and setScrollLock compare the two pairs.
     */
    private int mCurrentX = 0,  mCurrentY = 0, totalWidth = 0, totalHeight = 0, viewWidth = 0, viewHeight = 0;
    /**
     * Cells of the most recently built table, indexed [row][column], so a single cell can be
     * redrawn without rebuilding the table.
     */
    private LinearLayout[][] globalTextLayouts;
    public ViewFlipperDisplaySync(Context context) {
        super(context);
        thisContext = context;
        initView();
    }

    public ViewFlipperDisplaySync(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        initView();
    }

    public ViewFlipperDisplaySync(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisContext = context;
        initView();
    }

    /**
     * Shared setup for all three constructors: inflates the layout, registers with DataManager and
     * looks up the views the rest of the class uses.
     */
    private void initView()
    {
        Logger.d(ClassName, "initView + ");
        // Inflating against this parent without attaching lets the root get layout params from
        // this view before addView adds it explicitly.
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.viewflipper_display_sync, this, false);
        addView(v);
        dManager = DataManager.getInstance();
        dManager.setDisplaySyncListener(this);
        tableLayoutParent = findViewById(R.id.display_ll_tableParent);
        tableLayout = findViewById(R.id.display_tl_table);
        pageGuide = findViewById(R.id.display_tv_guide);

        btnBack = findViewById(R.id.display_bottom_btn_back);
        btnBack.setOnClickListener(this);

        btnReset = findViewById(R.id.display_bottom_btn_reset);
        btnReset.setOnClickListener(this);

        btnSync = findViewById(R.id.display_bottom_btn_sync);
        btnSync.setOnClickListener(this);

        // These two are the custom scroll views that provide setEnableScrolling and setListner;
        // they are looked up on the inflated root.
        svVertical = (VScroll)v.findViewById(R.id.scroll_vertical);
        svHorizontal = (HScroll)v.findViewById(R.id.scroll_horizontal);

        sync_navigation_layout = findViewById(R.id.sync_navigation_layout);
        navigation_parent = findViewById(R.id.navigation_parent);
        navigation_child= findViewById(R.id.navigation_child);

        guideText = findViewById(R.id.display_bottom_guide);
        guideNum = findViewById(R.id.display_bottom_guide_num);

        fullscreenBtn = findViewById(R.id.display_tv_fullscreen);
        fullscreenBtn.setVisibility(GONE);
        // Toggles window fullscreen, reports the new state to the FullScreen handler (what 0 on
        // entering, 1 on leaving) and rebuilds the table, since its cell sizes depend on the
        // parent's size. Relies on viewResume having already taken FullScreen from DataManager.
        fullscreenBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isFullScreen == false)
                {
                    Logger.d(ClassName, "::::::::::: Full Screen true::::::::::::");
                    isFullScreen = true;

                    changeStatus(isFullScreen);

                    if(pageGuide != null)
                    {
                        if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            pageGuide.setVisibility(View.GONE);
                        }
                    }

                    Message message = new Message();
                    message.what = 0;
                    FullScreen.handleMessage(message);

                    // The rebuild waits for the next layout pass so it reads the parent's new
                    // size; the listener removes itself so it runs only once.
                    tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            createTable(dManager.getTotalRow(), dManager.getTotalColumn());
                            tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                else
                {
                    Logger.d(ClassName, "::::::::::: Full Screen false::::::::::::");
                    isFullScreen = false;

                    changeStatus(isFullScreen);

                    if(pageGuide != null)
                    {
                        if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            pageGuide.setVisibility(View.VISIBLE);
                        }
                    }

                    fullscreenBtn.setSelected(false);

                    Message message = new Message();
                    message.what = 1;
                    FullScreen.handleMessage(message);

                    tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            createTable(dManager.getTotalRow(), dManager.getTotalColumn());
                            tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Prepares the page each time it is shown: it builds the item list if none exists, takes the
     * handlers once, derives the id order and progress from the items, then defers the table and
     * navigator builds until layout.
     */
    @Override
    public void viewResume()
    {
        Logger.d(ClassName, "+ ViewResume");
        // Without an item list, a row-major list is built from the current row and column counts.
        if(dManager.getItemTotalArr() == null)
        {
            createTempArray();
        }

        // Each handler is taken only while the local field is still null, so a later resume keeps
        // the first one it got.
        if(dManager.getLayoutMainBottomBtnEnabled() != null && changeNextBtn == null)
        {
            changeNextBtn = dManager.getLayoutMainBottomBtnEnabled();
        }

        if (dManager.getLayoutFullScreen() != null && FullScreen == null)
        {
            FullScreen = dManager.getLayoutFullScreen();
        }

        if(dManager.getDisplaySyncNextHandler() != null && changeGuideNum == null)
        {
            changeGuideNum = dManager.getDisplaySyncNextHandler();
        }

        if(pageGuide != null)
        {
            if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                pageGuide.setVisibility(View.VISIBLE);
            }
        }

        // Outside UI mode the current item list is passed to sendShowID through cloneArray rather
        // than directly.
        if(!dManager.isUIMode()) {
            dManager.sendShowID(dManager.cloneArray(dManager.getItemTotalArr()));
        }

        maxNum = dManager.getTotalRow() * dManager.getTotalColumn();
        clickNum = 0;
        // The loop below reads the first maxNum items, so the list must hold at least rows times
        // columns items.
        clickNumArr = new int[maxNum];

        for(int i = 0; i < clickNumArr.length; i++)
        {
            Item item = dManager.getItemTotalArr().get(i);
            clickNumArr[i] = item.getItemId();
        }

        // Sorting lets cells be numbered lowest id first whatever the list order; for example, ids
        // {2, 0, 3, 1} become [0, 1, 2, 3].
        Arrays.sort(clickNumArr);

        // 999 marks "no hidden item found"; changeGuideNumMain treats 999 the same way and then
        // skips storing an id.
        int lowID = 999;

        // One pass finds the smallest id among items not yet placed and counts the placed ones.
        // For example, with ids 0 and 1 visible and 2 and 3 hidden, lowID ends at 2 and clickNum
        // at 2.
        for(int i = 0; i < dManager.getItemTotalArr().size(); i++)
        {
            if(dManager.getItemTotalArr().get(i).isDisplayVisible() == false &&  dManager.getItemTotalArr().get(i).getItemId() < lowID)
            {
                lowID = dManager.getItemTotalArr().get(i).getItemId();
            }

            if(dManager.getItemTotalArr().get(i).isDisplayVisible())
            {
                clickNum++;
            }
        }

        // When every item is placed, the guide is hidden and sync is allowed; otherwise the guide
        // shows the next id as 1-based, so lowID 2 shows " 3".
        if(lowID == 999)
        {
            guideText.setVisibility(INVISIBLE);
            guideNum.setVisibility(INVISIBLE);
            btnSync.setEnabled(true);
            dManager.setDisplaySyncNextGuideEnabled(true);

            changeGuideNumMain(999);
        }
        else
        {
            guideText.setVisibility(VISIBLE);
            guideNum.setVisibility(VISIBLE);
            btnSync.setEnabled(false);
            dManager.setDisplaySyncNextGuideEnabled(false);

            guideNum.setText(" " + (lowID + 1));

            changeGuideNumMain(lowID);
        }

        // The stored sync flag survives a resume only if all cells are placed; otherwise it is
        // cleared before the next button state is reported.
        if (clickNum == maxNum && dManager.isSync())
        {
            changeNextStatue(dManager.isSync());
        } else {
            dManager.setSync(false);
            changeNextStatue(dManager.isSync());
        }

        tableLayoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                createTable(dManager.getTotalRow(), dManager.getTotalColumn());
                tableLayoutParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Sizes are read on each layout pass, but the navigator is drawn and the listener removed
        // only once navigation_parent has a nonzero size.
        navigation_parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                totalWidth = tableLayout.getWidth();
                totalHeight = tableLayout.getHeight();
                viewWidth = tableLayoutParent.getWidth();
                viewHeight = tableLayoutParent.getHeight();

                if(navigation_parent.getWidth() != 0 && navigation_parent.getHeight() != 0)
                {
                    createNavi(0, 0);
                    navigation_parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Stores num as the next id to show unless it is the 999 marker, then always sends what 0 to
     * changeGuideNum.
     */
    private void changeGuideNumMain(int num)
    {
        if (num != 999)
        {
            dManager.setDisplaySyncNextId(num);
        }

        Message message = new Message();
        message.what = 0;
        changeGuideNum.handleMessage(message);
    }

    /**
     * Leaves the page guide visible in portrait when the page is left, matching what the
     * fullscreen toggle hides.
     */
    @Override
    public void viewPause()
    {
        if(pageGuide != null)
        {
            if (thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                pageGuide.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sizes and places the viewport box inside the navigator so it mirrors which part of the table
     * is visible. x and y are scroll offsets in table pixels.
     */
    public void createNavi(int x, int y)
    {
        Logger.d(ClassName, "- createNavi :: viewWidth - " + viewWidth + ", viewHeight - " + viewHeight);

        // When the whole table fits in the visible area there is nothing to navigate, so the
        // navigator is hidden.
        if(viewWidth >= totalWidth  && viewHeight >= totalHeight)
        {
            sync_navigation_layout.setVisibility(View.GONE);
            return;
        } else {
            sync_navigation_layout.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)navigation_child.getLayoutParams();

        // For example, a table 2000 px wide in a 1000 px view gives vWidth 0.5, so in a navigator
        // 100 px wide the box is 50 px plus 2 dp, and scrollX 500 maps to a left margin of 25.
        float vWidth = ((float)viewWidth / (float)totalWidth);
        float vHeight = ((float)viewHeight / (float)totalHeight);

        params.width = ((int)(navigation_parent.getWidth() * vWidth))+ dpToPx(2);
        params.height = ((int)(navigation_parent.getHeight() * vHeight)) + dpToPx(2);

        int top = (int)(((float)navigation_parent.getHeight() / (float)totalHeight) * y);
        int left = (int)(((float)navigation_parent.getWidth() / (float)totalWidth) * x);

        params.setMargins(left, top, 0, 0);

        navigation_child.setLayoutParams(params);
    }

    /**
     * Rebuilds every cell from scratch from the current item state, so it is called after any
     * change that affects more than one cell. It also resizes the navigator frame to the table's
     * aspect ratio and reattaches the scroll listener.
     */
    private void createTable(int row, int column)
    {
        Logger.d(ClassName, "- createTable");

        tableLayout.removeAllViews();

        int id = 1;

        // Scrollbar size is subtracted so cells sized to fill the area do not sit under a
        // scrollbar.
        int tableWidth = tableLayoutParent.getWidth() - svVertical.getScrollBarSize();
        int tableHeight = tableLayoutParent.getHeight() - svHorizontal.getScrollBarSize();

        int maxRow = row, maxColumn = column;
        float cWidth;
        float cHeight;

        // Cells are sized as if at most 5 rows and 5 columns were shown, so larger grids overflow
        // and scroll; with 8 rows, cell height is based on 5 and the table is 8 cells tall.
        if(row > 5)
            maxRow = 5;

        if(column > 5)
            maxColumn = 5;

        // Both divisions are integer before conversion to float, so 1003 / 5 gives 200.
        cWidth = tableWidth/maxColumn;
        cHeight = tableHeight/maxRow;

        // In both orientations height starts as 0.56 times width. If the rows then overflow,
        // height is set from the available height and width becomes 1.77 times it. For example, in
        // landscape with tableWidth 1000, tableHeight 500 and 5 by 5 cells: cWidth 200 and cHeight
        // 112, which is 560 > 500, so cHeight becomes 100 and cWidth 177. Only landscape
        // recomputes width when the rows fit.
        if(thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            cHeight = 0.56f * cWidth;

            if(tableHeight - maxRow * cHeight < 0)
            {
                cWidth = 1.77f * (cHeight = tableHeight/maxRow);
            }
            else
            {
                cWidth = 1.77f * cHeight;
            }
        } else if(thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            cHeight = cWidth * 0.56f;

            if(tableHeight - maxRow * cHeight < 0)
            {
                cWidth = 1.77f * (cHeight = tableHeight/maxRow);
            }
        }

        int l = (tableWidth - ((int) cWidth * column))/2;
        // t is the top offset that centres all rows vertically, using the full row count:
        // tableHeight 600 with cHeight 100 and 3 rows gives 150.
        int t = (tableHeight - ((int) cHeight * row))/2;

        // A table taller than the area would give a negative offset (600 - 800 for 8 rows), so it
        // starts at the top instead.
        if(tableHeight < ((int) cHeight * row))
            t = 0;

        TableRow tableRow[] = new TableRow[row];
        LinearLayout[][] textLayout = new LinearLayout[row][column];
        globalTextLayouts = new LinearLayout[row][column];

        for(int tr = 0; tr < row; tr++)
        {
            tableRow[tr] = new TableRow(thisContext);

            for(int td = 0; td < column; td++)
            {
                // Width and height are replaced below with the computed cell size.
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

                textLayout[tr][td] = new LinearLayout(thisContext);
                textLayout[tr][td].setGravity(Gravity.CENTER);
                textLayout[tr][td].setTag(tr + "_" + td);

                // Once synced, every cell uses the done background; otherwise placed and unplaced
                // cells are told apart by background.
                if(dManager.isSync())
                {
                    textLayout[tr][td].setBackgroundResource(R.drawable.matrix_size_popup_able_1x1);
                }else
                {
                    if(getItemDisplayVisible(tr, td))
                    {
                        textLayout[tr][td].setBackgroundResource(R.drawable.displaysync_grid_select);
                    }else {
                        textLayout[tr][td].setBackgroundResource(R.drawable.matrix_size_popup_disable_1x1);
                    }
                }


                TextView tv = new TextView(thisContext);

                // Placed cells show their id as 1-based text, so id 0 shows "1"; unplaced cells
                // show the default string.
                if(getItemDisplayVisible(tr, td))
                {
                    tv.setText(String.valueOf(getItemID(tr, td) + 1));
                    tv.setTextAppearance(R.style.display_sync_grid);

                    if(dManager.isSync())
                    {
                        tv.setTextAppearance(R.style.display_grid_done);
                    }

                } else {
                    tv.setText(R.string.displaySync_display_default);
                    tv.setTextAppearance(R.style.display_sync_grid);
                }

                // 2 dp gaps separate cells, with none before the first row or column.
                if(tr > 0)
                    layoutParams.topMargin = dpToPx(2);
                if(td > 0)
                    layoutParams.leftMargin = dpToPx(2);

                layoutParams.width = (int)cWidth;
                layoutParams.height =(int)cHeight;
                layoutParams.weight = 1;

                // The first row's top margin becomes the centring offset, which pushes the whole
                // table down.
                if(tr == 0)
                    layoutParams.topMargin = t;

                textLayout[tr][td].addView(tv);
                textLayout[tr][td].setLayoutParams(layoutParams);
                textLayout[tr][td].setOnClickListener(this);

                textLayout[tr][td].setOnTouchListener(this);
                // A long press locks both scroll views and arms isLongPress, so a following drag
                // in onTouch selects cells instead of scrolling. Returning false leaves the event
                // unconsumed.
                textLayout[tr][td].setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        svHorizontal.setEnableScrolling(false);
                        svVertical.setEnableScrolling(false);
                        isLongPress = true;
                        return false;
                    }
                });

                globalTextLayouts[tr][td] = textLayout[tr][td];
                tableRow[tr].addView(textLayout[tr][td]);

                id++;
            }

            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;

            tableRow[tr].setLayoutParams(layoutParams);
            tableLayout.addView(tableRow[tr]);
        }

        // Navigator frame size in dp, swapped for portrait. The longer side of the grid fills the
        // frame and the other side is scaled to match.
        int paramWidth = 87;
        int paramHeight = 57;

        if(thisContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            paramWidth = 57;
            paramHeight = 87;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)navigation_parent.getLayoutParams();

        // For example, a grid 1000 px wide and 600 px tall takes the else branch: height is
        // dpToPx(87) / 1000 * 600, and width fills the parent.
        if(row * cHeight > column * cWidth)
        {
            int width = (int)((dpToPx(paramHeight) / (row * cHeight)) * (column * cWidth));
            params.width = width + dpToPx(2);
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        else
        {
            int height = (int)((dpToPx(paramWidth) / (column * cWidth)) * (row * cHeight));
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = height + dpToPx(2);
        }

        navigation_parent.setLayoutParams(params);

        // The listener is attached again after every rebuild so scroll events keep reaching the
        // navigator.
        setScrollViewListner();
    }

    private void setScrollViewListner()
    {
        svHorizontal.setListner(scrollOnChangedListner);
        svVertical.setListner(scrollOnChangedListner);
    }

    /**
     * Each axis scrolls only when the table is larger than the visible area along it, using the
     * sizes last measured into the fields.
     */
    private void setScrollLock()
    {
        if(totalHeight > viewHeight)
        {
            svVertical.setEnableScrolling(true);
        }else
        {
            svVertical.setEnableScrolling(false);
        }

        if(totalWidth > viewWidth)
        {
            svHorizontal.setEnableScrolling(true);
        }else
        {
            svHorizontal.setEnableScrolling(false);
        }
    }

    /**
     * Bound to the main looper, so scroll reports run on the UI thread. what 1 applies optional x
     * and y deltas to the scroll positions and then moves the navigator box. what 2 re-measures
     * the table and the view, then refreshes the navigator and the scroll locks.
     */
    private Handler scrollOnChangedListner = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 1)
            {
                if(msg.getData() != null)
                {
                    float x = msg.getData().getFloat("x");
                    float y = msg.getData().getFloat("y");

                    int scrollCurrentY = svVertical.getScrollY();
                    int scrollCurrentX = svHorizontal.getScrollX();

                    svVertical.setScrollY((int)y + scrollCurrentY);
                    svHorizontal.setScrollX((int)x + scrollCurrentX);
                }

                int scrollCurrentY = svVertical.getScrollY();
                int scrollCurrentX = svHorizontal.getScrollX();

                Logger.d(ClassName, "scrollCurrentY " + scrollCurrentY);
                Logger.d(ClassName, "scrollCurrentX " + scrollCurrentX);

                createNavi(scrollCurrentX, scrollCurrentY);
            }else if(msg.what == 2)
            {
                totalWidth = tableLayout.getWidth();
                totalHeight = tableLayout.getHeight();
                viewWidth = tableLayoutParent.getWidth();
                viewHeight = tableLayoutParent.getHeight();

                Logger.d(ClassName, "totalWidth " + totalWidth);
                Logger.d(ClassName, "totalHeight " + totalHeight);
                Logger.d(ClassName, "viewWidth " + viewWidth);
                Logger.d(ClassName, "viewHeight " + viewHeight);

                createNavi(svHorizontal.getScrollX(), svVertical.getScrollY());
                setScrollLock();
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        // Any click ends a long-press drag.
        isLongPress = false;
        switch (view.getId())
        {
            case R.id.display_bottom_btn_back:
                // Back undoes the newest placement: it hides the placed item with the highest id
                // and makes that id the next one to assign. It does nothing when no cell is
                // placed.
                if(clickNum > 0)
                {
                    clickNum--;

                    int backID = -1;

                    for(int i = 0; i < dManager.getItemTotalArr().size(); i++)
                    {
                        if(dManager.getItemTotalArr().get(i).isDisplayVisible())
                        {
                            if(dManager.getItemTotalArr().get(i).getItemId() > backID)
                            {
                                backID = dManager.getItemTotalArr().get(i).getItemId();
                            }
                        }
                    }
                    if(backID != -1)
                    {
                        for(int i = 0; i < dManager.getItemTotalArr().size(); i++)
                        {
                            if(dManager.getItemTotalArr().get(i).getItemId() == backID)
                            {
                                dManager.getItemTotalArr().get(i).setDisplayVisible(false);
                            }
                        }
                    }

                    guideNum.setText(" " + (backID + 1));

                    guideText.setVisibility(VISIBLE);
                    guideNum.setVisibility(VISIBLE);
                    dManager.setSync(false);
                    btnSync.setEnabled(false);
                    dManager.setDisplaySyncNextGuideEnabled(false);

                    changeGuideNumMain(backID);
                    changeNextStatue(dManager.isSync());
                    createTable(dManager.getTotalRow(), dManager.getTotalColumn());
                }
                break;
            case R.id.display_bottom_btn_reset:
                // Reset hides every item and makes the smallest id below 224 the next to assign,
                // then rebuilds the table.
                int lowID = 224;

                for(int i = 0; i < dManager.getItemTotalArr().size(); i++)
                {
                    dManager.getItemTotalArr().get(i).setDisplayVisible(false);
                    if(dManager.getItemTotalArr().get(i).getItemId() < lowID )
                    {
                        lowID = dManager.getItemTotalArr().get(i).getItemId();
                    }
                }

                guideNum.setText(" " + (lowID + 1));
                clickNum = 0;
                guideText.setVisibility(VISIBLE);
                guideNum.setVisibility(VISIBLE);
                dManager.setSync(false);
                btnSync.setEnabled(false);
                dManager.setDisplaySyncNextGuideEnabled(false);

                changeGuideNumMain(lowID);
                changeNextStatue(dManager.isSync());
                createTable(dManager.getTotalRow(), dManager.getTotalColumn());
                break;
            // The synced state is set only when every cell is placed; the table is rebuilt in
            // either case.
            case R.id.display_bottom_btn_sync:
                if(clickNum == maxNum)
                {
                    dManager.setSync(true);
                    changeNextStatue(dManager.isSync());
                }

                createTable(dManager.getTotalRow(), dManager.getTotalColumn());
                break;
            // Any other source is a grid cell, whose tag "row_column" gives its position; for
            // example, "2_3" is row 2, column 3.
            default:
                setScrollLock();
                String tagString = (String)view.getTag();
                int tRow = Integer.parseInt(tagString.split("_")[0]);
                int tColumn = Integer.parseInt(tagString.split("_")[1]);

                displayItemID(tRow, tColumn);

                break;
        }
    }

    /**
     * Uses horizontal physical dpi rather than the density bucket: with xdpi 320, 2 dp gives
     * round(2 * 320 / 160) = 4 px.
     */
    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Builds one Item per cell in row-major order, with id equal to its index, and stores the list
     * in DataManager.
     */
    public void createTempArray()
    {
        ArrayList<Item> gridList = new ArrayList<>();
        int row = 0;
        int column = 0;

        for(int x = 0; x < dManager.getTotalRow() * dManager.getTotalColumn() | row > dManager.getTotalRow(); x++)
        {
            gridList.add(new Item(x));
            gridList.get(x).setItemId(x);
            gridList.get(x).setRow(row);
            gridList.get(x).setColumn(column);

            // The column wraps to 0 and the row advances after the last column; with 3 columns,
            // index 4 lands at row 1, column 1.
            column++;
            if(column > dManager.getTotalColumn() - 1)
            {
                column = 0;
                row++;
            }
        }

        dManager.setItemTotalArr(gridList);
    }

    /**
     * Linear search by position; returns 0 when no item has that position.
     */
    private int getItemID(int row, int column)
    {
        ArrayList<Item> iArr = dManager.getItemTotalArr();
        Item item;

        for(int i = 0; i < iArr.size(); i++)
        {
            item = iArr.get(i);

            if(row == item.getRow() && column == item.getColumn())
            {
                return item.getItemId();
            }
        }

        return 0;
    }

    /**
     * Same search as getItemID but returns the Item itself, or null when none matches.
     */
    private Item getItem(int row, int column)
    {
        ArrayList<Item> iArr = dManager.getItemTotalArr();
        Item item;

        for(int i = 0; i < iArr.size(); i++)
        {
            item = iArr.get(i);

            if(row == item.getRow() && column == item.getColumn())
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Reports false both for an unplaced item and for a position that has no item.
     */
    private boolean getItemDisplayVisible(int row, int column)
    {
        ArrayList<Item> iArr = dManager.getItemTotalArr();
        Item item;

        for(int i = 0; i < iArr.size(); i++)
        {
            item = iArr.get(i);

            if(row == item.getRow() && column == item.getColumn())
            {
                return item.isDisplayVisible();
            }
        }

        return false;
    }

    /**
     * Reports the next-button state to the host handler: what 1 when enabled, 0 when not.
     */
    private void changeNextStatue(boolean enabled)
    {
        Message message = new Message();
        message.what = enabled == true ? 1:0;
        changeNextBtn.handleMessage(message);
    }

    /**
     * The view's context must be an Activity, because the window flags are changed through it.
     */
    private void changeStatus(boolean fullScreen)
    {
        if (fullScreen == true)
        {
            ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Gives the cell at (tRow, tColumn) the next id in sorted order, but only if that cell is not
     * already placed. To keep each id unique, the item currently holding that id swaps its id, IP
     * and socket control with the tapped item. It then redraws just that cell, advances the guide
     * and enables sync after the last one.
     */
    private void displayItemID(int tRow, int tColumn)
    {
        Item item = dManager.getItemRowColmn(tRow, tColumn, dManager.getItemTotalArr());

        if((item != null && item.isDisplayVisible() == false))
        {
            int originID = item.getItemId();
            String originIP = item.getConnectIP();
            SoketControlPCLess originSC = item.getsPcControl();

            Logger.d(ClassName, "originID " + originID + " originIP " + originIP);

            Item changeItem = null;

            for(int i = 0; i < dManager.getItemTotalArr().size(); i++)
            {
                Item tItem = dManager.getItemTotalArr().get(i);

                // For example, with clickNumArr [0, 1, 2, 3] and clickNum 1, tapping the cell
                // holding id 3 finds the item with id 1; that item takes id 3 and the tapped one
                // takes id 1, shown as "2".
                if(tItem.getItemId() == clickNumArr[clickNum])
                {
                    changeItem = tItem;
                    break;
                }
            }

            if(changeItem != null)
            {
                String changeIP = changeItem.getConnectIP();
                SoketControlPCLess changeSC = changeItem.getsPcControl();

                changeItem.setItemId(originID);
                changeItem.setConnectIP(originIP);
                changeItem.setsPcControl(originSC);

                Logger.d(ClassName, "changeID " + clickNumArr[clickNum] + " changeIP " + changeIP);

                item.setItemId(clickNumArr[clickNum]);
                item.setsPcControl(changeSC);
                item.setConnectIP(changeIP);
                item.setDisplayVisible(true);
            }

            // Only this cell is redrawn, through the reference kept by createTable, rather than
            // the whole table.
            LinearLayout realTv = globalTextLayouts[tRow][tColumn];

            if(realTv != null)
            {
                realTv.removeAllViews();
                TextView selTv = new TextView(thisContext);
                selTv.setText(String.valueOf(clickNumArr[clickNum] + 1));
                selTv.setTextAppearance(R.style.display_sync_grid);
                realTv.setBackgroundResource(R.drawable.displaysync_grid_select);

                realTv.addView(selTv);

                // Advances the guide to the following id only when another id remains.
                if(clickNum+1 < clickNumArr.length)
                {
                    guideNum.setText(" " + (clickNumArr[clickNum+1] + 1));
                    changeGuideNumMain(clickNumArr[clickNum+1]);
                }
            }

            clickNum++;

            // After the last cell is placed, sync is enabled and the guide is cleared with the 999
            // marker.
            if (clickNum == maxNum)
            {
                btnSync.setEnabled(true);
                dManager.setDisplaySyncNextGuideEnabled(true);
                changeGuideNumMain(999);
                guideText.setVisibility(INVISIBLE);
                guideNum.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Runs before the cell's own click handling and always returns false, so clicks and long
     * clicks still happen; it acts only during an armed long press.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        Logger.d(ClassName, "onTouch  " + motionEvent.getAction() + ", isLongPress " + isLongPress);

        if(isLongPress == false)
        {
            return false;
        }

        String tagString = (String)view.getTag();
        Logger.d(ClassName, "tagString  " + tagString);

        // Move coordinates are relative to the cell where the press began, so dividing by the cell
        // size gives a row and column offset from that cell.
        if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
        {
            String[] itemRC = tagString.split("_");
            LinearLayout tv = globalTextLayouts[Integer.parseInt(itemRC[0])][Integer.parseInt(itemRC[1])];

            int touchX = (int)(motionEvent.getX());
            int touchY = (int)(motionEvent.getY());
            int width = tv.getWidth();
            int height = tv.getHeight();

            Logger.d(ClassName, "touchX  " + touchX + " touchY " + touchY + " width " + width + " height " + height);

            // Example with cells 200px wide: touchX 450 gives 450/200 = 2 columns to the right.
            // Integer division truncates toward zero, so -50/200 gives 0 even though the finger is
            // left of the cell. The checks below correct this to -1; at an exact multiple, such as
            // -200/200 = -1, the division is already right.
            int tRow = touchY / height;
            int tColumn = touchX / width;

            if(touchX % width < 0)
            {
                tColumn = tColumn-1;
            }

            if(touchY % height < 0)
            {
                tRow = tRow-1;
            }

            Logger.d(ClassName, "tRow  " + tRow + " tColumn " + tColumn);

            // Offsets are added to the pressed cell's position, so dragging across cells places
            // each one in turn; a cell already placed is left alone.
            displayItemID(Integer.parseInt(itemRC[0])+tRow, Integer.parseInt(itemRC[1])+tColumn);
        }

        // Lifting the finger ends the drag and restores scrolling to what the table and view sizes
        // allow.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            isLongPress = false;
            setScrollLock();
        }

        return false;
    }
}
