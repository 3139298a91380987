/*
 * Shows the transit route plans passed by the caller, each with a numbered label, a description
 * and a distance in kilometres. Tapping a plan opens MapRouteDetailActivity with its steps. If
 * that screen comes back with RESULT_OK and a planid, this screen finishes and passes the id on.
 * Back, return and route-map instead finish with the planid this screen was started with, so
 * whenever this screen closes itself the caller gets RESULT_OK with a planid.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.meltavo.mveker.vo.RoutePlan;

import java.util.ArrayList;

public class MapRoutePlanActivity extends BaseActivity {
    
    /**
     * Request code used to recognise the detail screen's result in onActivityResult.
     */
    private static final int TRANSIT_ROUTE_DETAIL_REQUEST = 0;
    
    private ListView listView;
    private ArrayList<RoutePlan> routeList = new ArrayList<RoutePlan>();
    private int planid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        setContentView(R.layout.map_route_plan);
        
        setModuleStyle();
        
        btnNext.setVisibility(View.GONE);
        btnPre.setVisibility(View.GONE);
        btnRouteMap.setVisibility(View.VISIBLE);
        
        Bundle bundle = getIntent().getExtras();
        // The caller must supply the plans as a parcelable RoutePlan list under routePlanList,
        // plus a planid.
        routeList = bundle.getParcelableArrayList("routePlanList");
        planid = bundle.getInt("planid");
        listView = (ListView)findViewById(R.id.map_route_plan_list);
        listView.setAdapter(new RoutePlanAdapter(this, routeList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // routeList is the same list the adapter shows, so the tapped position indexes the
                // right plan.
                RoutePlan plan = routeList.get(position);
                
                Intent intent = new Intent(MapRoutePlanActivity.this, MapRouteDetailActivity.class);
                intent.putStringArrayListExtra("routeDetailList", plan.routeDetailList);
                // The plan's list position is sent as its planid; the detail screen returns it
                // unchanged, so the caller receives a position index.
                intent.putExtra("planid", position);
                MapRoutePlanActivity.this.startActivityForResult(intent, TRANSIT_ROUTE_DETAIL_REQUEST);
            }
            
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK leave this screen open.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case TRANSIT_ROUTE_DETAIL_REQUEST:
                        Bundle extras = data.getExtras();
                        // The detail screen's pageTurn always sets the planid extra; the check
                        // guards other senders of this request code.
                        if(extras.containsKey("planid")) {
                            pageTurn(extras.getInt("planid", 0));
                        }
                        break;
            }
        }
    }
    
    private void pageTurn(int planid){
        Intent intent = new Intent();
        intent.putExtra("planid", planid);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Back reports the planid this screen was started with, not a tapped one.
        pageTurn(planid);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_return:
        // Both buttons fall through to the same back handling.
        case R.id.btn_route_map:
            onBackPressed();
            break;
        default:
            break;
        }
    }
    
    @Override
    public String getTopBarTitle() {
        return res.getString(R.string.bus_route);//公交路线
    }
    /**
     * 简单的routeplan适配器
     */
    private class RoutePlanAdapter extends BaseAdapter {

        // 列表引用
        private ArrayList<RoutePlan> mList = new ArrayList<RoutePlan>();
        // 上下文
        private Context mContext;
        private View[] views;
        /**
         * 构造函数传递参数
         * 
         * @param context
         * @param list
         */
        public RoutePlanAdapter(Context context, ArrayList<RoutePlan> list) {
            mContext = context;
            mList = list;
            views = new View[mList.size()];
        }
        
        public int getCount() {
            return mList.size();
        }

        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoutePlan rp = mList.get(position);
                
            // As in the detail adapter, convertView is ignored and each row is built once per
            // position, then served from the cache.
            if (views[position] == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.map_route_plan_item, null);
                TextView routePlan = (TextView) view.findViewById(R.id.map_route_plan_name);
                TextView routeContent = (TextView) view.findViewById(R.id.map_route_plan_content);
                TextView routeDistance = (TextView) view.findViewById(R.id.map_route_plan_distance);
                
                // Labels are 1-based: position 0 shows the plan text followed by "1:".
                routePlan.setText(res.getString(R.string.plan) + (position + 1) + ":");
                routeContent.setText(rp.routedesc);
                // The distance is divided by 1000.0 for the kilometre label, e.g. 2350 becomes
                // 2.35.
                routeDistance.setText(rp.distance /1000.0 + res.getString(R.string.kilometer));
                views[position] = view;
            }
            
            return views[position];
        }
        
    }
    
}
