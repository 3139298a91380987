/*
 * Draws divider lines over a GridView's cells after normal drawing, in a colour that can be
 * changed with a colour string. The code assumes four columns and rows of equal height.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.GridView;

public class LineColorGridView extends GridView{
	Paint paint=new Paint();
	
	public LineColorGridView(Context context,AttributeSet attrs) {
		super(context,attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1.5f);
		paint.setColor(Color.parseColor("#ff7699ad"));
	}

	public void setLineColor(String s){
		paint.setColor(Color.parseColor(s));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int left = 0, top = 0, width = getMeasuredWidth(), height = getMeasuredHeight();
		int colCount = 4;
		int count = getCount();
		// Rounds up, so 9 items make 9/4 + 1 = 3 rows.
		int rows = count/colCount + (count%colCount>0?1:0);
		
		int w = width/colCount;
		int h = rows > 0 ? height/rows : 0;
		
		int left01 = left, top01 = top;
		
		
		// Each row gets a horizontal line at its bottom, except the last row, and three vertical
		// lines at w, 2w and 3w. With width 400 the vertical lines fall at x = 100, 200 and 300.
		for(int i=0;i<rows;i++){
			if(i<rows-1)
				canvas.drawLine(left01, top01 + h, left01 + width, top01+h, paint);
			for(int j=0;j<colCount - 1;j++){
				canvas.drawLine(left01 + w, top01, left01+w, top01 + h, paint);
				left01 += w;
			}
			
			//NewLine
			left01 = left;
			top01 += h;
		}
		
		postInvalidate(getLeft(), getTop(), getRight(), getBottom());
	}  
}
