/*
 * Displays a coupon's numeric id as a QR code. onCreate reads the "couponid" extra, sets up the
 * shared top bar with both navigation buttons hidden, and then renders the image. Leaving with
 * back always reports RESULT_OK with an empty intent.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.meltavo.mveker.util.EncodeUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class UserCouponDetailActivity extends BaseActivity{
	private ImageView encodeImg;
	private long couponid = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_coupon_detail);
				
		// The extra must be stored as a Long; the cast unboxes it into the primitive field.
		couponid = (Long)getIntent().getExtras().get("couponid");
		
		setModuleStyle();
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnPre.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		
		encodeImg = (ImageView) findViewById(R.id.user_coupon_detail_encode_img); 
		
		initDetailView();
	}

    
	private void initDetailView() {
		 // An id of 0 means no coupon and leaves the image view empty; an encoding failure is only
		 // logged.
		 if (couponid != 0) {
			 Bitmap encodeBitmap;
			try {
				encodeBitmap = EncodeUtil.encodeAsBitmap(this, String.valueOf(couponid), BarcodeFormat.QR_CODE);
				encodeImg.setImageBitmap(encodeBitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
         }
	}
	
	@Override
	public void onBackPressed() {
		Intent lResult=new Intent();
		setResult(Activity.RESULT_OK, lResult);
		finish();
	}
	
	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.dimensional_code_info);
	}

}
