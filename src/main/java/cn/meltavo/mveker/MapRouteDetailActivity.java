/*
 * Lists the text steps of one route plan supplied by the caller and, when the route-map button is
 * pressed, returns that plan's id. The top-bar next and previous buttons are hidden and only the
 * route-map button is shown. The return button goes through onBackPressed, which this class does
 * not override, so only the route-map button produces the RESULT_OK with planid.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MapRouteDetailActivity extends BaseActivity {

    private ListView listView;
    /**
     * Replaced in onCreate by the routeDetailList extra, which the caller must supply because the
     * adapter reads its size at once.
     */
    private ArrayList<String> routeDetailList = new ArrayList<String>();
    private int planid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        setContentView(R.layout.map_route_detail);
        
        setModuleStyle();
        
        btnNext.setVisibility(View.GONE);
        btnPre.setVisibility(View.GONE);
        btnRouteMap.setVisibility(View.VISIBLE);
        
        Bundle bundle = getIntent().getExtras();
        routeDetailList = bundle.getStringArrayList("routeDetailList");
        // The id defaults to 0 and is only echoed back by pageTurn.
        planid = bundle.getInt("planid", 0);
        listView = (ListView)findViewById(R.id.map_route_plan_detail_list);
        listView.setAdapter(new RoutePlanAdapter(this, routeDetailList));
    }

    private void pageTurn(){
        Intent intent = new Intent();
        intent.putExtra("planid", planid);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_return:
            onBackPressed();
            break;   
        case R.id.btn_route_map:
            pageTurn();
            break;
        default:
            break;        
        }
    }
    
    @Override
    public String getTopBarTitle() {
        return res.getString(R.string.bus_route_detail);//线路详情
    }
    /**
     * 简单的routeplan适配器
     */
    private class RoutePlanAdapter extends BaseAdapter {

        // 列表引用
        private ArrayList<String> mList = new ArrayList<String>();
        // 上下文
        private Context mContext;
        /**
         * Holds one cached row per position; the array is sized once from the list in the
         * constructor, so the list must not grow afterwards.
         */
        private View[] views;
        /**
         * 构造函数传递参数
         * 
         * @param context
         * @param list
         */
        public RoutePlanAdapter(Context context, ArrayList<String> list) {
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String routeDetail = mList.get(position);
                
            // convertView is ignored: each row is inflated once on first display and then served
            // from views, so rows are never reused across positions and all of them stay in
            // memory.
            if (views[position] == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.map_route_detail_item, null);
                TextView routeDetailView= (TextView) view.findViewById(R.id.map_route_detail_item_content);

                routeDetailView.setText(routeDetail);
                views[position] = view;
            }
            
            return views[position];
        }
        
    }

}
