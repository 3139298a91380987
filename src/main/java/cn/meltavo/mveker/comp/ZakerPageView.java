/*
 * Lays out one page of adapter records as a grid of rows, where each row is an array of column
 * spans for its cells, with separator views held in a second frame stacked above the cells. The
 * row styles are either supplied or generated at random by setRowStyles, which also creates one
 * item view per cell and one line view per cell after the first. refrushChilds later rebinds those
 * same views to another page. onLayout measures and places cells and lines in the same
 * row-then-column order, with rows of equal height or sized by adapter weights. onTouch maps an
 * ACTION_UP to a record position and passes it to the adapter's click callback.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.meltavo.mveker.R;

import java.util.ArrayList;
import java.util.Random;

public class ZakerPageView extends FrameLayout implements View.OnTouchListener {
    
    // 隐藏线
    public static final String TAG_HIDDEN_LINE= "hiddenLine";
    // 空白占位线
    public final static String TAG_NO_DATA_LINE= "noDataLine"; 
    
	private static final String tag = ZakerPageView.class.getSimpleName();

    /**
     * Defaults only; init replaces pageSize, maxCols, lineColor and lineSize with the adapter's
     * values.
     */
    private int pageSize= 6;
    private int maxCols= 2;
    /**
     * One weight per row; a null array or a zero total in weightCount means every row gets the
     * same height.
     */
    private int[] rowHeightWeights;
    private Random random= new Random();

    /**
     * Each entry is one row and holds the span of each cell, counted in columns; a row whose spans
     * add up to maxCols fills the width.
     */
    private ArrayList<int[]> rowStyles;
    private int pageIndex;
    private PageAdapter viewAdapter;

    /**
     * Parsed with Color.parseColor, so it must be a #RRGGBB or #AARRGGBB string.
     */
    private String lineColor= "#ffcdcdcd";
    private int lineSize= 3;
    /**
     * Set by init, refrushChilds and requestLayout; onLayout does nothing while it is false and
     * clears it when done.
     */
    private boolean needReLayout;
    
    private FrameLayout itemsLayout;
    /**
     * Sum of rowHeightWeights, kept by initHieghtWeightCount.
     */
    private int weightCount= 0;

    public interface PageAdapter {
        int getRecordCount();

        int getMaxCols();

        int[] getRowHeightWeights(ArrayList<int[]> rowStyles);

        int getPageSize();

        String getLineColor();

        int getLineSize();

        ArrayList<int[]> getRowStylesInPage(int pageIndex);

        void onItemClickListener(int position, View v, int activePage);

        /**
         * Called with a null view to create a cell and with an existing cell to rebind it to
         * another record.
         */
        View getPageItemView(int itemIndex, int ColSpan, View v);

    }

    /**
     * Both frames are only built here; setRowStyles attaches them, so the view stays empty until
     * init runs.
     */
    public ZakerPageView(Context context, int pageIndex) {
        super(context);
        this.pageIndex= pageIndex;

        itemsLayout= new FrameLayout(context);
        itemsLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        linesLayout= new FrameLayout(context);
        linesLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        setOnTouchListener(this);
    }

    public void setViewAdapter(PageAdapter viewAdapter) {
        this.viewAdapter= viewAdapter;
    }

    /**
     * The adapter must be stored before setRowStyles, which returns without building anything
     * while no adapter is set. The weights are read afterwards because the adapter receives the
     * final row styles.
     */
    public void init(PageAdapter viewAdapter, ArrayList<int[]> rowStyles) {
        if (null == viewAdapter)
            throw new RuntimeException("初始化失败！");
        maxCols= viewAdapter.getMaxCols();
        pageSize= viewAdapter.getPageSize();
        lineColor= viewAdapter.getLineColor();
        lineSize= viewAdapter.getLineSize();
        // Keeps maxCols at least 1, since it is the divisor for the column width in onLayout and
        // the bound passed to random.nextInt.
        if (maxCols <= 0)
            maxCols= 1;
        setViewAdapter(viewAdapter);
        setRowStyles(rowStyles);

        initHieghtWeightCount();

        this.needReLayout= true;
    }

    public void setRowStyles(ArrayList<int[]> rowStylesIn) {
        if (null == viewAdapter)
            return;
        // 修正“行列风格”数据(如果有必要)
        String styleStr;
        // Random mode: i counts cells and colsCount counts the columns used in the current row. A
        // span that would overflow the row is undone and drawn again. A full row is closed into
        // styleStr once colsCount reaches maxCols, and the loop stops after pageSize cells, so the
        // last row may be partly filled.
        if (null == rowStylesIn) {
            // 根据maxCols、pageSize随机生成合理的行列风格（有些提供该数据，有些页面风格则随机生成）
            styleStr= "";
            int colsCount= 0;
            int preColNum= 0;

            String rowstr= "";
            int i= 0;
            for (; maxCols > colsCount && i < pageSize;) {
                int cols= 1 + random.nextInt(maxCols);
                // 如果有多个容器，连接的两行不能全是只有一个的（这样意味着一个单元格存在多行的情况）
                if (preColNum == maxCols && preColNum == cols && maxCols > 0) {
                    cols--;
                }
                colsCount+= cols;
                // colMax以内循环
                if (colsCount > maxCols) {
                    colsCount-= cols;
                    continue;
                }
                preColNum= cols;
                rowstr+= "," + cols;
                i++;
                // 页内循环
                if (i < pageSize) {
                    if (colsCount >= maxCols) {
                        colsCount= 0;
                        // 补全行（有时随机数会造成此种情况）
                        if (rowstr.length() > 0) {
                            rowstr= rowstr.substring(1);// 去掉","
                            styleStr+= "|" + rowstr;
                        }
                        rowstr= "";
                    }
                } else {
                    // 补全行（有时随机数会造成此种情况）
                    if (rowstr.length() > 0) {
                        rowstr= rowstr.substring(1);// 去掉","
                        styleStr+= "|" + rowstr;
                    }
                    break;
                }
            }
            // With no rows, rowStyles is left unchanged and neither frame is added.
            if (styleStr.length() <= 0) {
                return;
            }
            styleStr= styleStr.substring(1); // 去掉"|"
            rowStyles= new ArrayList<int[]>();
            String[] rowArr= styleStr.split("\\|");
            for (String rowStr : rowArr) {
                String[] ss= rowStr.split(",");
                int[] row= new int[ss.length];
                for (int j= 0; j < row.length; j++) {
                    row[j]= Integer.parseInt(ss[j]);
                }
                rowStyles.add(row);
            }
        } else
            rowStyles= rowStylesIn;

        /******************display items*******************/
        int index= pageIndex * viewAdapter.getPageSize();
        for (int k= 0; k < rowStyles.size(); k++) {
            int[] colsArr= rowStyles.get(k);
            // 行间线
            if (k > 0 && lineSize > 0) {
                // Horizontal line placed before every row except the first. It is hidden when the
                // row's first cell is past the last record, unless showAllLines is set.
                View lineView= new View(this.getContext());
                lineView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineSize));
                lineView.setBackgroundColor(Color.parseColor(lineColor));
                linesLayout.addView(lineView);
                if ((!showAllLines) && index >= viewAdapter.getRecordCount()) {
                    lineView.setVisibility(View.GONE);
                }
            }
            for (int j= 0; j < colsArr.length; j++) {
                // A vertical line is created for each cell but only added for cells after the
                // first, so the line count is the cell count minus one and line n always comes
                // just before cell n+1.
                if (lineSize > 0) {
                    View lineView= new View(this.getContext());
                    // 第一个item前无线
                    if (j > 0) {
                        lineView.setLayoutParams(new FrameLayout.LayoutParams(lineSize, LayoutParams.WRAP_CONTENT));
                        lineView.setBackgroundColor(Color.parseColor(lineColor));
                        linesLayout.addView(lineView);
                    }
                    if (index >= viewAdapter.getRecordCount()) {
                        lineView.setVisibility(View.GONE);
                    }
                }
                View v;
                // Cells past the last record are still created, bound to the last record and then
                // hidden, so refrushChilds can reuse them for a fuller page.
                if (index >= viewAdapter.getRecordCount()) {
                    int lastindex= viewAdapter.getRecordCount() - 1;
                    v= viewAdapter.getPageItemView(lastindex, colsArr[j], null);
                    v.setVisibility(View.GONE);
                } else
                    v= viewAdapter.getPageItemView(index, colsArr[j], null);
                itemsLayout.addView(v);
                index++;
            }
        }
        // The lines frame is added second, so it is drawn on top of the cells.
        this.addView(itemsLayout);
        this.addView(linesLayout);
    }

    private void initHieghtWeightCount() {
        weightCount= 0;
        this.rowHeightWeights= viewAdapter.getRowHeightWeights(rowStyles);
        if (null != rowHeightWeights) {
            for (int i : rowHeightWeights)
                weightCount+= i;
        }
    }

    /**
     * Rebinds the existing cell and line views to page iPage instead of creating new ones, then
     * marks the page for a new layout.
     */
    public void refrushChilds(int iPage) {
        pageIndex= iPage;
        int index= iPage * pageSize;

        int k= 0;
        int lineIndex= 0;
        
        //当前页数据
        int pageRecord= viewAdapter.getRecordCount() - index - 1;

        // pageRecord is the last cell offset on this page that has a record. Example: 10 records,
        // pageSize 6, iPage 1 gives 10-6-1=3, so cells 0 to 3 are shown.
        int lineCount = linesLayout.getChildCount();
        int rowStylesCount = rowStyles.size();
        for (int i = 0; i < rowStylesCount; i++) {
            int[] colsArr = rowStyles.get(i);
            // j only advances in the body while k and index advance in the header, so k keeps
            // counting across rows.
            for (int j = 0; j < colsArr.length && k <= pageRecord; k++, index++) {
                View v= itemsLayout.getChildAt(k);
                v.setVisibility(View.VISIBLE);
                if (lineSize > 0 && lineCount > 0) {
                    linesLayout.getChildAt(lineIndex).setVisibility(View.VISIBLE);
                }
                if (k > 0 && lineSize > 0 && lineCount > 0) {
                    lineIndex++;
                }
                viewAdapter.getPageItemView(index, colsArr[j], v);
                j++;
            }
        }
        //隐藏后面的格子
        for(; k < pageSize; k++) {
            // Hides the remaining cells up to pageSize.
            View v = itemsLayout.getChildAt(k);
            v.setVisibility(View.GONE);
        }
        //隐藏多余的分割线
        if (lineSize > 0 && !showAllLines) {
            // Hides every line from the first one not needed by the visible cells; with n cells
            // shown this starts at line n-1.
            for(; lineIndex < lineCount; lineIndex++) {
                linesLayout.getChildAt(lineIndex).setVisibility(View.GONE);
            }
        }
        needReLayout= true;
        initHieghtWeightCount();
    }

    /**
     * Without this flag every later layout pass would return early in onLayout and leave children
     * where they were.
     */
    @Override
    public void requestLayout() {
        this.needReLayout= true;
        super.requestLayout();
    }

    /**
     * Each cell is measured against the full parent spec minus everything outside its slot.
     * Example: width 720 and maxCols 2 give colWidth 360, so a span-1 cell uses 360 and has 360
     * left.
     */
    private void measureSelf(int colWidth, int stylesCount, int defaultRowH) {
        int index= 0;
        for (int i= 0; i < stylesCount; i++) {
            int h= defaultRowH;
            int[] colsArr= rowStyles.get(i);
            if (weightCount > 0) {
                // The height is divided before it is multiplied. Example: height 1000 and weights
                // {1,2} give 333 and 666, which leaves 1 pixel unused.
                h= (mMaxHeight / weightCount) * rowHeightWeights[i];
            }
            for (int j= 0; j < colsArr.length; j++) {
                View child= itemsLayout.getChildAt(index);
                // A single cell spanning all columns gets the full width and is not reduced to
                // colWidth times span.
                if (colsArr.length == 1 && colsArr[j] == maxCols) {
                    this.viewsLayoutMeasureChildWithMargins(child, mWidthMeasureSpec, 0, mHeightMeasureSpec,
                            mMaxHeight - h);
                } else {
                    int wh= colWidth * colsArr[j];
                    this.viewsLayoutMeasureChildWithMargins(child, mWidthMeasureSpec, mMaxWidth - wh, mHeightMeasureSpec,
                            mMaxHeight - h);
                }
                index++;
            }
        }
    }
    /**
     * Stored from the measured size in onLayout; once both are positive, onMeasure reports them
     * instead of measuring again.
     */
    int mMaxWidth= 0;
    int mMaxHeight= 0;

    /** Last size that {@link ZakerPageView#onMeasure(int, int)} was called with. */
    int mWidthMeasureSpec;
    int mHeightMeasureSpec;
    private FrameLayout linesLayout;
    /**
     * When true, lines next to empty cells stay visible in setRowStyles and refrushChilds.
     */
    private boolean showAllLines;
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Saves the specs because measureSelf uses them as the parent specs when it measures
        // children during layout.
        if (mMaxWidth >0 && mMaxHeight > 0)
            this.setMeasuredDimension(mMaxWidth, mMaxHeight);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.mWidthMeasureSpec= widthMeasureSpec;
        this.mHeightMeasureSpec= heightMeasureSpec;
    }

    protected void viewsLayoutMeasureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        // Needs margin layout params; cells added without params get the FrameLayout defaults,
        // which are margin params.
        final MarginLayoutParams lp= (MarginLayoutParams)child.getLayoutParams();

        final int childWidthMeasureSpec= getChildMeasureSpec(parentWidthMeasureSpec,
                itemsLayout.getPaddingLeft() + this.getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed,
                lp.width);
        final int childHeightMeasureSpec= getChildMeasureSpec(parentHeightMeasureSpec, itemsLayout.getPaddingTop()
                + this.getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // No rows means setRowStyles built nothing, so there are no children to place.
        if (null == rowStyles || (!this.needReLayout))
            return;
        int index= 0, lineIndex = 0;
        this.mMaxWidth= this.getMeasuredWidth();
        this.mMaxHeight= this.getMeasuredHeight();

        final int maxWidth= mMaxWidth;
        final int maxHeight= mMaxHeight;

        // Column width comes from integer division, so up to maxCols-1 pixels on the right stay
        // unused by spanning cells.
        final int width= maxWidth / maxCols;
        final int stylesCount= rowStyles.size();
        final int defaultRowH= maxHeight / rowStyles.size();

        measureSelf(width, stylesCount, defaultRowH);

        // Both frames cover the same area, so their children share one coordinate space.
        itemsLayout.layout(l, t, r, b);
        linesLayout.layout(l, t, r, b);

        //*****重新布局*****
        int w=  maxWidth;
        int totalH= maxHeight;
        int top= t;
        int left= l;

        for (int i= 0; i < stylesCount; i++) {
            int h= defaultRowH;
            int[] colsArr= rowStyles.get(i);
            if (weightCount > 0) {
                h= (totalH / weightCount) * rowHeightWeights[i];
            }
            if (i > 0 && lineSize > 0) {
              //优先使用隐藏线
              View v = itemsLayout.getChildAt(lineIndex);
              // The tag is read from the item view whose index equals the current line index. If
              // it marks a hidden line, this row line gets zero height and the line before it is
              // collapsed to an empty rectangle.
              String tag = (String) v.getTag(R.id.hiddenline);
              int realLineSize = tag != null && tag.equals(TAG_HIDDEN_LINE) ? 0 : lineSize;
              if (realLineSize == 0 && lineIndex > 0)
                  linesLayout.getChildAt(lineIndex-1).layout(0, 0, 0, 0);
              //布局行线
              linesLayout.getChildAt(lineIndex).layout(left, top, left + w, top + realLineSize);
              // This walk must follow the same order as setRowStyles: first the row line, then one
              // vertical line per cell after the first.
              lineIndex++;
            }
            for (int j= 0; j < colsArr.length; j++) {
                //布局列竖线
                if (j > 0 && lineSize > 0) {
                    //第一个竖线位于第二个格子的左边
                    linesLayout.getChildAt(lineIndex).layout(left, top, left + lineSize, top + h);
                    lineIndex++;
                }
                // A single full-width cell does not advance left, because left is reset at the end
                // of the row anyway.
                if (colsArr.length == 1 && colsArr[j] == maxCols) {// 只有一格，且格占满
                    itemsLayout.getChildAt(index).layout(left, top, left + w, top + h);
                } else {
                    int wh= width * colsArr[j];
                    itemsLayout.getChildAt(index).layout(left, top, left + wh, top + h);
                    // left moves to the next cell, so the next vertical line lands on that cell's
                    // left edge.
                    left+= wh;
                }
                index++;
            }
            //left = l, top下移一行
            left= l;
            top+= h;
        }

        //LayoutFinished
        if (null != onPageLayoutFinishedListener)
            onPageLayoutFinishedListener.onPageLayoutFinished(pageIndex, this);
        // The listener is called before this flag is cleared, so a requestLayout made inside the
        // callback is undone by this line.
        needReLayout= false;
    }

    public interface OnPageLayoutFinishedListener {
        void onPageLayoutFinished(int pageIndex, ZakerPageView pageView);
    }

    private OnPageLayoutFinishedListener onPageLayoutFinishedListener;

    /**
     * The padding only changes the lines frame, not the cells.
     */
    public void setLineLayoutPadding(int left, int top, int right, int bottom) {
        this.linesLayout.setPadding(left, top, right, bottom);
    }

    public void setShowAllLines(boolean showAllLines) {
        // Every current line is made visible first; the flag only decides whether later refreshes
        // hide lines again.
        for (int i = 0; i < linesLayout.getChildCount(); i++) {
            linesLayout.getChildAt(i).setVisibility(View.VISIBLE);
        }
        this.showAllLines = showAllLines;
    };
    
    public FrameLayout getLinesLayout() {
        return linesLayout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect childRect= new Rect();
            int x= (int)event.getX();
            int y= (int)event.getY();
            // First checks the whole cells frame, then finds the cell under the finger by its
            // index among the frame's children.
            itemsLayout.getHitRect(childRect);
            if (childRect.contains(x, y)) {
                for (int i= 0; i < itemsLayout.getChildCount(); i++) {
                    View child= itemsLayout.getChildAt(i);
                    child.getHitRect(childRect);
                    if (childRect.contains(x, y)) {
                        // The position is computed the same way as in setRowStyles; hidden filler
                        // cells past the last record do not count as a click.
                        int position= this.viewAdapter.getPageSize() * pageIndex + i;
                        if (position >= viewAdapter.getRecordCount())
                            return false;
                        // If the cell handles the event itself, no item click is reported.
                        if (child.onTouchEvent(event))
                            return true;
                        viewAdapter.onItemClickListener(position, child, pageIndex);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The listener runs at the end of each onLayout pass that actually lays out the page.
     */
    public void setOnPageLayoutFinishedListener(OnPageLayoutFinishedListener onPageLayoutFinishedListener) {
        this.onPageLayoutFinishedListener= onPageLayoutFinishedListener;
    }
}
