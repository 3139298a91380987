/*
 * Shows a store's name, address, phone, description, transit and parking notes, and offers
 * dialing, route planning and a return to the map. The store and its list position come from the
 * intent and go back unchanged through pageTurn, together with isRoute, which tells the caller
 * whether to plan a route. Route planning is offered only once ShareDataLocal holds a last known
 * location; otherwise a toast asks the user to try again.
 */
package cn.meltavo.mveker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.MenDian;

import com.baidu.mapapi.GeoPoint;

public class MenDianDetailActivity extends BaseActivity {

    
    private MenDian mendian;
    /**
     * The caller's index for this store, 0 by default; it is only echoed back in the result.
     */
    private int position = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        setContentView(R.layout.mendian_detail);
        Bundle bundle = getIntent().getExtras();
        mendian = (MenDian) bundle.get("mendian");
        position = bundle.getInt("position", 0);
      //调用初始化方法
       setModuleStyle();
       
       btnNext.setVisibility(View.GONE);
       btnPre.setVisibility(View.GONE);
       btnRouteMap.setVisibility(View.VISIBLE);

        // Without a mendian, the fields keep their layout defaults and the dial button is not
        // wired, but the navigation button still is.
        if(mendian!=null){
            initMenDianView();
        }
        View btnnavigationroute = findViewById(R.id.mendian_navigation_route_btn);
        btnnavigationroute.setOnClickListener(this);
    }
    
    /**
     * 初此化view
     */
    private void initMenDianView(){
        //门店名称
        TextView name = (TextView)findViewById(R.id.mendian_name);
        //地址
        TextView address = (TextView)findViewById(R.id.mendian_address);
        //电话
        TextView phone = (TextView)findViewById(R.id.mendian_phone);
        //门店介绍
        TextView desc = (TextView)findViewById(R.id.mendian_desc);
        
        //公交信息
        TextView roundBus = (TextView)findViewById(R.id.mendian_round_bus);
        //停车信息
        TextView roundParking = (TextView)findViewById(R.id.mendian_round_parking);

        name.setText(mendian.subname);
        address.setText(mendian.address);
        // A null or empty description shows the no_introduce text instead; each block text is
        // prefixed with three tabs as an indent.
        if(mendian.desc!=null&&mendian.desc.length()!=0){
            desc.setText("\t\t\t"+mendian.desc);
        }else{
            desc.setText("\t\t\t"+res.getString(R.string.no_introduce));
        }
        
        if(mendian.traficinfo!=null&&mendian.traficinfo.length()!=0){
            roundBus.setText("\t\t\t"+mendian.traficinfo);
        }else{
            roundBus.setText("\t\t\t"+res.getString(R.string.no_introduce));
        }
        
        if(mendian.parkinginfo!=null&&mendian.parkinginfo.length()!=0){
            roundParking.setText("\t\t\t"+mendian.parkinginfo);
        }else{
            roundParking.setText("\t\t\t"+res.getString(R.string.no_introduce));
        }
        
        // A missing phone shows no_info; the dial button checks the number again before dialing.
        if(mendian.phone!=null&&mendian.phone.length()!=0){
            phone.setText(mendian.phone);
        }else{
            phone.setText(res.getString(R.string.no_info));
        }
        
        View btntel = findViewById(R.id.btn_mendian_detail_tel);
        btntel.setOnClickListener(this);
    }
    
    /**
     * 页面转向
     * @param isRoute 是否进入路线规划
     */
    private void pageTurn(boolean isRoute) {
        Intent intent = new Intent();
        intent.putExtra("isRoute", isRoute);
        intent.putExtra("mendian", mendian);
        intent.putExtra("position", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_return:
            // onBackPressed is not overridden here, so return does not go through pageTurn and
            // sends no store back.
            onBackPressed();
            break;
        case R.id.mendian_navigation_route_btn:
            //检查是否有用户当前所在地址信息
            GeoPoint geoPoint= ShareDataLocal.getInstance(this).getLastGeoPoint();
            // Without a known location, only a toast is shown and the screen stays open.
            if(geoPoint==null){
                Toast.makeText(this
                        , res.getString(R.string.no_curr_addr_try_again)
                        , Toast.LENGTH_SHORT).show();
            }else{
                pageTurn(true);
            }
            break;
        case R.id.btn_mendian_detail_tel:
            if (mendian != null && mendian.phone!=null && mendian.phone.length()!=0) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" + mendian.phone));
                startActivity(intent);
            }
            break;
        case R.id.btn_route_map:
            pageTurn(false);
            break;
        default:
            break;
        }
        
    }
    
    @Override
    public String getTopBarTitle() {
        return res.getString(R.string.mendian_detail);//门店详情
    }
}
