/*
 * A WebView that lets an optional OnTouchInteceptor see each touch first. When the interceptor
 * returns true, the event counts as handled and the WebView's own touch handling is skipped.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MagazineWebView extends WebView {

	private OnTouchInteceptor onTouchCallback;
	
	public void setOnTouchInteceptor(OnTouchInteceptor onTouchCallback){
		this.onTouchCallback = onTouchCallback;
	}
	
	public MagazineWebView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(onTouchCallback!=null && onTouchCallback.onTouch(event)){
			return true;
		}else
			return super.onTouchEvent(event);
	}
	
	public interface OnTouchInteceptor{
		boolean onTouch(MotionEvent event);
	}
}
