/*
 * Lets the user choose transit, drive or walk for a route from the current location to a store,
 * then returns the choice to the caller. onCreate reads the store and the start coordinates from
 * the extras. initView builds start and end GeoPoints, saves both in ShareDataLocal and wires the
 * buttons. The mode buttons set routeType and leave only the chosen button selected. Search and
 * back both finish with RESULT_OK through pageTurn and differ only in the isRouteDo flag.
 */
package cn.meltavo.mveker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.MenDian;

import com.baidu.mapapi.GeoPoint;

public class MapRouteActivity  extends BaseActivity {
 
    private Button transitBtn;
    private Button driveBtn;
    private Button walkBtn;
    private MenDian mendian;
    /**
     * The start coordinates are taken from the extras as integers and passed unchanged to
     * GeoPoint, while the end point is converted from degrees in initPointData.
     */
    private int stlatitude;
    private int stlongitude;
    private GeoPoint stPoint;
    private GeoPoint enPoint;
    
    /**
     * 0 is transit, 1 is drive and 2 is walk; the default of 1 matches the drive button that
     * initView preselects.
     */
    private int routeType = 1; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_route);
        
        Bundle bundle = getIntent().getExtras();
        // The caller must supply an extras bundle with a mendian; stlatitude and stlongitude fall
        // back to 0 when absent.
        mendian=(MenDian)bundle.get("mendian");
        stlatitude=bundle.getInt("stlatitude");
        stlongitude=bundle.getInt("stlongitude");

        initView();
    }

    
    private void initView(){
      //调用初始化方法
        initPointData();
       transitBtn = (Button)findViewById(R.id.map_route_transit_btn);
       driveBtn = (Button)findViewById(R.id.map_route_drive_btn);
       walkBtn = (Button)findViewById(R.id.map_route_walk_btn);
       
       // Drive starts out selected so that the buttons agree with the default routeType.
       driveBtn.setFocusable(true);
       driveBtn.setFocusableInTouchMode(true);
       driveBtn.setSelected(true);
       
       View changeBtn = findViewById(R.id.map_route_change_point_btn);
       changeBtn.setOnClickListener(this);
       View searchBtn = findViewById(R.id.map_route_search_btn);
       searchBtn.setOnClickListener(this);

       transitBtn.setOnClickListener(this);
       driveBtn.setOnClickListener(this);
       walkBtn.setOnClickListener(this);
       

       EditText editSt = (EditText)findViewById(R.id.map_route_start);
       EditText editEn = (EditText)findViewById(R.id.map_route_end);

       // The start field shows a fixed label rather than coordinates, and neither field is read
       // back; the route uses stPoint and enPoint.
       editSt.setText(res.getString(R.string.my_location));
       editEn.setText(mendian.subname);

    }
    
    private void initPointData(){
        stPoint = new GeoPoint(stlatitude, stlongitude);
        
        // Degrees are multiplied by one million, e.g. 31.234567 becomes 31234567; the cast
        // truncates any remaining fraction.
        int enLatitude = (int) (mendian.latitude * 1E6);
        int enLongitude = (int) (mendian.longtitude * 1E6);
        enPoint = new GeoPoint(enLatitude, enLongitude);
        
        // The result intent carries only flags, so the points reach later screens through this
        // shared store.
        ShareDataLocal.getInstance(this).setStartGeoPoint(stPoint);
        ShareDataLocal.getInstance(this).setEndGeoPoint(enPoint);
    }
    /**
     * 查询线路
     */
    private void searchRoute(){
        if(this.stPoint == null){
            Toast.makeText(this, res.getString(R.string.starting_point_can_not_be_empty), Toast.LENGTH_SHORT).show();
        }
        if(this.enPoint == null){
            Toast.makeText(this, res.getString(R.string.end_point_can_not_be_empty), Toast.LENGTH_SHORT).show();
        }
        pageTurn(true);
    }
    
    /**
     * Always finishes with RESULT_OK, even on back; isRouteDo tells the caller whether to run the
     * search, and routeType which mode to use.
     */
    private void pageTurn(boolean isRouteDo) {
        Intent intent = new Intent();
        intent.putExtra("isRouteDo", isRouteDo);
        intent.putExtra("routeType", routeType);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Back goes through pageTurn so the caller receives routeType and isRouteDo false instead
        // of a cancelled result.
        pageTurn(false);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.map_route_change_point_btn:
            // The change-point button only shows a toast.
            Toast.makeText(this, res.getString(R.string.developmenting), Toast.LENGTH_SHORT).show();
            break;
        case R.id.map_route_drive_btn:
            // Each mode case clears the other two buttons and selects its own, so exactly one mode
            // button stays selected.
            routeType = 1;
            
            walkBtn.setFocusable(false);
            walkBtn.setFocusableInTouchMode(false);
            walkBtn.setSelected(false);
            transitBtn.setFocusable(false);
            transitBtn.setFocusableInTouchMode(false);
            transitBtn.setSelected(false);
            driveBtn.setFocusable(true);
            driveBtn.setFocusableInTouchMode(true);
            driveBtn.setSelected(true);
            break;
        case R.id.map_route_transit_btn:
            routeType = 0;
            
            driveBtn.setFocusable(false);
            driveBtn.setFocusableInTouchMode(false);
            driveBtn.setSelected(false);
            walkBtn.setFocusable(false);
            walkBtn.setFocusableInTouchMode(false);
            walkBtn.setSelected(false);
            transitBtn.setFocusable(true);
            transitBtn.setFocusableInTouchMode(true);
            transitBtn.setSelected(true);
            break;
        case R.id.map_route_walk_btn:
            routeType = 2;
            
            driveBtn.setFocusable(false);
            driveBtn.setFocusableInTouchMode(false);
            driveBtn.setSelected(false);
            transitBtn.setFocusable(false);
            transitBtn.setFocusableInTouchMode(false);
            transitBtn.setSelected(false);
            walkBtn.setFocusable(true);
            walkBtn.setFocusableInTouchMode(true);
            walkBtn.setSelected(true);
            break;
        case R.id.map_route_search_btn:
            searchRoute();
            break;
        default:
            break;
        }
    }
    
    @Override
    public String getTopBarTitle() {
        return null;
    }

}
