/*
 * Shows one image, given by URL in the intent, full screen, and lets the user pinch-zoom, drag and
 * double-tap it. The image loads through a weibo fetch task or through CommImageFetcher, depending
 * on the isWeibo extra. Both callbacks store the bitmap in mBitmap and show it through setImage,
 * unless the activity is already finishing, in which case they recycle it at once. Touches on the
 * root layout go to one listener: it handles two-finger zoom itself and passes single-pointer
 * events to a GestureDetector for dragging and double-tap. Any click on the button closes the
 * screen, and onDestroy frees the bitmap and clears the view.
 */
package cn.meltavo.mveker;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.FetchWeiboImageTask;
import cn.meltavo.mveker.comp.ImageViewTouch;

public class MagazineImageActivity extends BaseActivity {

    /**
     * Bitmap shown in mImageView and owned by this activity; a load callback sets it only while
     * the activity is not finishing, and onDestroy recycles it.
     */
    private Bitmap mBitmap = null;
    private Button btnImg;
    private FetchWeiboImageTask weiboImageTask;
    private View rootView;
    private ImageViewTouch mImageView;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must run before this line, because window features cannot be
        // requested once content is set.
        setContentView(R.layout.magazine_img);
        
        btnImg = (Button) findViewById(R.id.btn_magazine_img);
        btnImg.setOnClickListener(this);
        
        String imgUrl = getIntent().getStringExtra("imgUrl");
        // With no imgUrl extra, only the close button is wired: mImageView stays null and no touch
        // listener or load is started, which is why onDestroy checks it for null.
        if (imgUrl != null) {
            mImageView = (ImageViewTouch) findViewById(R.id.iv_magazine_detail);
            rootView = this.findViewById(R.id.rootLayout);
            setupOnTouchListeners(rootView);
            
            boolean isWeibo = getIntent().getBooleanExtra("isWeibo", false);
            // loadingBar may be null, so each show and hide of it is guarded.
            if(loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            if(isWeibo) {
                // The task receives the view and its current drawable; this activity learns the
                // outcome only through the listener set below.
                weiboImageTask = new FetchWeiboImageTask(0, mImageView, (BitmapDrawable)mImageView.getDrawable());
                weiboImageTask.setOnFinishedListener(new FetchWeiboImageTask.OnFinishedListener() {
                    
                    @Override
                    public void onFinished(boolean result, Bitmap bitmap) {
                        if(loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                        
                        if(result) {
                            // If the user left while the download ran, onDestroy may already have
                            // run and would never free this bitmap, so it is recycled here instead
                            // of shown.
                            if (MagazineImageActivity.this.isFinishing()) {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            } else {
                                mBitmap = bitmap;
                                setImage();
                            }
                        } else {
                            // On failure only a toast is shown, and the view keeps whatever it
                            // already displayed.
                            Toast.makeText(MagazineImageActivity.this, res.getString(R.string.download_photo_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                weiboImageTask.execute(imgUrl);
            } else {
                // The screen's pixel width and height are passed as the size arguments, for
                // example 720 and 1280 on such a display.
                int imgW = App.getMetrics(this).widthPixels;
                int imgH = App.getMetrics(this).heightPixels;
                CommImageFetcher.loadImageFromResUri(this, imgUrl, imgW, imgH, new CommImageFetcher.OnImageFetchedListener() {
                    
                    @Override
                    public void onImageFetched(String url, Bitmap bitmap) {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                        // A null bitmap only hides the loading bar; unlike the weibo path, no
                        // failure toast is shown.
                        if (bitmap != null) {
                            // 当asyncTask还未进入内部回调或者用户已经单击了返回键，需立即释放资源
                            if (MagazineImageActivity.this.isFinishing()) {
                                bitmap.recycle();
                            } else {
                                mBitmap = bitmap;
                                setImage();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The isRecycled check avoids recycling twice; after that the view is cleared and both
        // references are dropped before the base class tears down.
        if(mBitmap != null) {
            if(!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
        }
        mBitmap = null;
        if (mImageView != null) {
            mImageView.clear();
        }
        mImageView = null;
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // btnImg is the only view registered with this listener here, so a click always closes the
        // activity.
        finish();
    }

    /**
     * 设置双指缩放和单指拖动的手势监听
     */
    private void setupOnTouchListeners(View rootView) {
        // The detector receives only single-pointer events from the listener below, so it sees
        // drags and double taps but not pinches.
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        View.OnTouchListener rootListener = new View.OnTouchListener() {

            // baseValue is the finger distance when the pinch starts, where 0 means not yet
            // measured; originalScale is the image scale at ACTION_DOWN; lastScale is the last
            // ratio actually applied.
            private float baseValue;
            private float originalScale;
            private float lastScale;

            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int pointCount = event.getPointerCount();

                // A new gesture resets the pinch state, so each pinch measures its ratio against
                // the scale the image had when the first finger went down.
                if (action == MotionEvent.ACTION_DOWN) {
                    baseValue = 0;
                    lastScale=0f;
                    originalScale = mImageView.getScale();
                }
                
                if (action == MotionEvent.ACTION_MOVE) {
                    if (pointCount >= 2) {
                        float x = event.getX(0) - event.getX(1);
                        float y = event.getY(0) - event.getY(1);
                        float value = (float) Math.sqrt(x * x + y * y);
                        // The first two-finger move only records the distance and applies no zoom.
                        if (baseValue == 0){
                            baseValue = value;
                            return true;
                        }
                        // For example, a base distance of 200 px and a current distance of 300 px
                        // give 1.5; with originalScale 2 the image zooms to 3.0.
                        float scale = value / baseValue;
                            
                        // The zoom is applied only when the ratio moved by more than 0.1 since the
                        // last applied one: after 1.0, a ratio of 1.05 is skipped and 1.15 is
                        // applied. Because lastScale starts at 0, any first ratio above 0.1 is
                        // applied.
                        if(Math.abs(lastScale-scale)>0.1){
                            lastScale=scale;
                            scale=originalScale * scale;
                            // getX(1) + x equals getX(0), so the zoom is centred on the first
                            // pointer.
                            mImageView.zoomTo(scale, (float)
                                    (event.getX(1) + x),
                                    (float)(event.getY(1) + y));
                        }
                        return true;
                    }
                    
                } else if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                    // When a finger lifts, a scale above mMaxZoom eases back to mMaxZoom and a
                    // scale at or below 0.5 eases to 0.5; both use a duration argument of 200 and
                    // are centred on the first pointer.
                    if(pointCount >=2) {
                        float x = event.getX(0) - event.getX(1);
                        float y = event.getY(0) - event.getY(1);
                        float scale = mImageView.getScale();
                        if (scale > mImageView.mMaxZoom) {
                            mImageView.zoomTo(mImageView.mMaxZoom,
                                    (float)(event.getX(1) + x),
                                    (float)(event.getY(1) + y), 200);
                        }else if (scale <= 0.5f) {
                            mImageView.zoomTo(0.5f,
                                    (float) (event.getX(1) + x),
                                    (float) (event.getY(1) + y), 200);
                        }
                    }
                } 
                // The listener returns true for every event, so the root view consumes all
                // touches.
                if (pointCount == 1) {
                    mGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        };
        rootView.setOnTouchListener(rootListener);
    }
    
    /**
     * Turns one-finger drags into panning and double taps into zoom toggles on mImageView.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            ImageViewTouch imageView = mImageView;
            // The view pans by the negated scroll distance so that the image follows the finger;
            // at scale 1 or below, drags are ignored.
            if (imageView.getScale() > 1f) {
                imageView.postTranslateCenter(-distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ImageViewTouch imageView = mImageView;
            // A double tap above scale 2 returns to 1; otherwise it zooms to 3 around the tapped
            // point. zoomOut is then called in both cases.
            if (imageView.getScale() > 2F) {
                mImageView.zoomTo(1f);
            } else {
                mImageView.zoomToPoint(3f, e.getX(), e.getY());
            }
            mImageView.zoomOut();
            return true;
        }
    }
    
    void setImage() {
        // This assumes mImageView is set; it is called only from the load callbacks, which run
        // only when imgUrl was present. The max-zoom limit is switched off after the bitmap is
        // set.
        mImageView.setImageBitmapResetBase(mBitmap, true);
        mImageView.setMaxZoomLimitEnable(false);
    }
    
    @Override
    public String getTopBarTitle() {
        return null;
    }
}
