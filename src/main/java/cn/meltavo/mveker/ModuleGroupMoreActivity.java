package cn.meltavo.mveker;

import static cn.meltavo.mveker.comp.CommImageFetcher.Crc64Long;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommAsyncTask.TaskFinishedListener;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.CommImageFetcher.OnImageFetchedListener;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductMenu;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Vector;

public class ModuleGroupMoreActivity extends Activity implements Callback, OnSharedPreferenceChangeListener
{
    private final static int SET_REQUEST = 0;
    private final static int MORE_REQUEST = 1;
    private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();
    private ListView tabMoreLv;
    private TextView msgInfo;
    private ModuleGroupMoreAdapter adapter;
    private Handler handler;
    private ArrayList<Integer> diyIconList = new ArrayList<Integer>();
    private ModuleGroup currentModuleGroup;
    private AppInfo appInfo;
    private String srcUrl = "";
    private Resources res = null;
    private ProgressBar loadingBar;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.module_group_more);
        res = this.getResources();
        Bundle b = this.getIntent().getExtras();
        tabMoreModuleGroupList = (ArrayList<Parcelable>)b.getParcelableArrayList("tabMoreModuleGroupList");
        appInfo = (AppInfo)b.get("appInfo");
        this.handler = new Handler(this);
        ShareDataLocal.getInstance(this).register(this);
        
        loadingBar = (ProgressBar) this.findViewById(R.id.loading_progressbar);
        
        tabMoreLv = (ListView)findViewById(R.id.module_group_more_list);
        adapter = new ModuleGroupMoreAdapter(this,tabMoreModuleGroupList);
        tabMoreLv.setAdapter(adapter);
        tabMoreLv.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ModuleGroup moduleGroup = (ModuleGroup)tabMoreModuleGroupList.get(position);
                currentModuleGroup = moduleGroup;
                // Group ids -1 and -9 are local entries with no server modules, so a Module is
                // built here with matching negative ids instead of going through intentTurn.
                if(moduleGroup.id == -1)  // 个人中心
                {
                    Module m = new Module();
                    m.id = -1;m.moduletypeid = -1;
                    m.name = res.getString(R.string.personal_center);
                    m.moduleTypeName = res.getString(R.string.personal_center);
                    Intent it = new Intent(ModuleGroupMoreActivity.this,SetActivity.class);
                    boolean haveFavor = false,haveProduct=false;
                    it.putExtra("haveFavor", haveFavor);
                    it.putExtra("haveProduct", haveProduct);
                    it.putExtra("tabModule", m);
                    startActivityForResult(it, SET_REQUEST);
                }else if(moduleGroup.id == -9)
                {
                    
                    Module m = new Module();
                    m.id = -9;m.moduletypeid = -9;
                    m.name = res.getString(R.string.verification);
                    m.moduleTypeName = res.getString(R.string.verification);
                    Intent it = new Intent(ModuleGroupMoreActivity.this,VerificationActivity.class);
                    it.putExtra("tabModule", m);
                    startActivity(it);
                }else
                {
                    intentTurn();
                }
            }
        });
    }
    
    private void loadProductData(final Module currentModule)
    {
        ParamMap params = new ParamMap();
        params.put("moduleid", currentModule.id);
        String cacheKey = "datakey_"+ShareDataLocal.getInstance(ModuleGroupMoreActivity.this).getAppInfoId()+"—"+currentModule.id+"_product_menu_data";
        // The cache key joins the app-info id and the module id, so each app and module pair has
        // its own cached product tree. The same key string is rebuilt in both network callbacks,
        // and all three must stay identical or a fetch will write to an entry that is never read.
        byte[] contactsData = CacheService.sDataCache.get(Crc64Long(cacheKey), 0);
        if(contactsData != null)
        {
            Parcel p = Parcel.obtain();
            p.unmarshall(contactsData, 0, contactsData.length);
            // Unmarshall leaves the read position at the end of the data, so it must be rewound
            // before readParcelable or nothing is read.
            p.setDataPosition(0);
            // The activity's class loader is passed so that ParamMap and the values nested in it
            // can be recreated from the parcel.
            ParamMap param = (ParamMap)p.readParcelable(this.getClassLoader());
            p.recycle();
            onLoadProductFinish(currentModule, param);
            // On a cache hit the cached tree opens the next screen at once, and the same request
            // is then sent again in the background only to refresh the cache. The refreshed data
            // is shown the next time this module is opened, not now.
            loadProductDataBack( currentModule);
        }else
        {
            if(loadingBar != null)
                loadingBar.setVisibility(View.VISIBLE);
            TaskFinishedListener tl = new TaskFinishedListener()
            {
                public void onFinished(ParamMap param)
                {
                    String cacheKey = "datakey_"+ShareDataLocal.getInstance(ModuleGroupMoreActivity.this).getAppInfoId()+"—"+currentModule.id+"_product_menu_data";
                    CacheService.sDataCache.get(Crc64Long(cacheKey), 0);
                    if(param != null &&Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null)
                    {
                        // The old entry is deleted and flushed before the new bytes are written,
                        // so a lookup never returns a mix of old and new data for this key.
                        CacheService.sDataCache.delete(Crc64Long(cacheKey));
                        CacheService.sDataCache.flush();
                        Parcel p = Parcel.obtain();
                        p.writeParcelable(param,0);
                        byte[] bytes = p.marshall();
                        // An empty result is not stored, so a later cache hit always has bytes to
                        // unmarshall.
                        if(bytes != null && bytes.length > 0)
                        {
                            CacheService.sDataCache.put(Crc64Long(cacheKey), bytes, 0);
                            CacheService.sDataCache.flush();
                        }
                        p.recycle();
                    }
                    // This runs even when the response was not cached. A null param reaches
                    // onLoadProductFinish unchanged.
                    onLoadProductFinish(currentModule, param);
                }
                public void onError(String err)
                {
                    if(loadingBar != null)
                        loadingBar.setVisibility(8);
                    // A blank error message hides the loading bar without showing a toast.
                    if(err == null || err.trim().length() == 0)
                        return;
                    Toast.makeText(ModuleGroupMoreActivity.this,err, Toast.LENGTH_SHORT).show();
                }
            };
            
            CommAsyncTask task = new CommAsyncTask(this, "getProductByModuleidNew", tl);
            task.execute(params);
        }
    }

    private void loadProductDataBack(final Module currentModule)
    {
        ParamMap params = new ParamMap();
        params.put("moduleid", currentModule.id);
        TaskFinishedListener tl = new TaskFinishedListener()
        {
            public void onFinished(ParamMap param)
            {
                String cacheKey = "datakey_"+ShareDataLocal.getInstance(ModuleGroupMoreActivity.this).getAppInfoId()+"—"+currentModule.id+"_product_menu_data";
                CacheService.sDataCache.get(Crc64Long(cacheKey), 0);
                if(param != null &&Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null)
                {
                    CacheService.sDataCache.delete(Crc64Long(cacheKey));
                    CacheService.sDataCache.flush();
                    Parcel p = Parcel.obtain();
                    p.writeParcelable(param,0);
                    byte[] bytes = p.marshall();
                    if(bytes != null && bytes.length > 0)
                    {
                        CacheService.sDataCache.put(Crc64Long(cacheKey), bytes, 0);
                        CacheService.sDataCache.flush();
                    }
                    p.recycle();
                }
               
            }
            // Background refresh failures are ignored on purpose, because the cached data has
            // already been shown.
            public void onError(String err)
            {
            }
        };
        
        CommAsyncTask task = new CommAsyncTask(this, "getProductByModuleidNew", tl);
        task.execute(params);
    }

    /**
     * Builds the product menu tree from the server reply, then opens the catalog screen when
     * haveTree is true, or the module's tab screen when it is false. A missing "result" key or a
     * non-zero result opens EmptyActivity, using the server's "resultinfo" text or a default
     * message.
     */
    @SuppressWarnings("unchecked")
    private void onLoadProductFinish(Module currentModule, ParamMap param)
    {
        if(loadingBar != null)
            loadingBar.setVisibility(8);
        if (param.containsKey("result"))
        {
            int result = param.getInt("result");
            if (result != 0)
            {
                Intent exit = new Intent(this, EmptyActivity.class);
                exit.putExtra("moduleGroup", currentModuleGroup);
                if (param.containsKey("resultinfo"))
                    exit.putExtra("emptyInfo", param.getString("resultinfo"));
                else
                    exit.putExtra("emptyInfo", res.getString(R.string.no_product_info));
                startActivity(exit);
            } else
            {
                // Unboxing assumes "haveTree" is always present when result is 0. If the key is
                // absent this line throws.
                boolean haveTree = (Boolean) param.get("haveTree");
                if (haveTree)
                {
                    ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();
                 // get treeInfo 
                    // 目录信息可能是 Vector 或 ArrayList
                    Object obj = param.get("treeInfo");
                    // The server list may be decoded as either a Vector or an ArrayList, so both
                    // branches must build identical ProductMenu entries. Any change has to be made
                    // in both.
                    if(obj != null && obj instanceof Vector)
                    {
                        Vector<ParamMap> treeInfoArr = (Vector<ParamMap>) param.get("treeInfo");
                        if (treeInfoArr != null && treeInfoArr.size() != 0)
                        {
                            for (int i = 0; i < treeInfoArr.size(); i++)
                            {
                                ProductMenu tmp = new ProductMenu();
                                
                                ParamMap treeInfoPm = (ParamMap) treeInfoArr.get(i);
                                tmp.name = treeInfoPm.getString("name");
                                
                                // A leaf node holds products under "productInfo", and any other
                                // node holds child nodes under "subTree". Only the key that
                                // matches isleaf is read.
                                boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
                                if (isleaf)
                                {
                                    tmp.isleaf = 1;
                                    Vector<ParamMap> productInfo = (Vector<ParamMap>) treeInfoPm.get("productInfo");
                                    
                                    Product product;
                                    for (ParamMap paramMap : productInfo)
                                    {
                                        product = new Product();
                                        product.loadFromServerMapData(paramMap);
                                        tmp.productList.add(product);
                                    }
                                } else
                                {
                                    tmp.isleaf = 0;
                                    Vector<ParamMap> subTree = (Vector<ParamMap>) treeInfoPm.get("subTree");
                                    for (ParamMap paramMap : subTree)
                                    {
                                        // Child nodes are kept as raw ParamMaps, so deeper levels
                                        // are decoded later by the catalog screen.
                                        tmp.subTreeList.add(paramMap);
                                    }
                                }
                                
                                treeInfoDataList.add(tmp);
                            }
                        }
                    }
                    else
                    {
                        ArrayList<ParamMap> treeInfoArr = (ArrayList<ParamMap>) param.get("treeInfo");
                        if (treeInfoArr != null && treeInfoArr.size() != 0)
                        {
                            for (int i = 0; i < treeInfoArr.size(); i++)
                            {
                                ProductMenu tmp = new ProductMenu();
                                
                                ParamMap treeInfoPm = (ParamMap) treeInfoArr.get(i);
                                tmp.name = treeInfoPm.getString("name");
                                
                                boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
                                if (isleaf)
                                {
                                    tmp.isleaf = 1;
                                    ArrayList<ParamMap> productInfo = (ArrayList<ParamMap>) treeInfoPm.get("productInfo");
                                    
                                    Product product;
                                    for (ParamMap paramMap : productInfo)
                                    {
                                        product = new Product();
                                        product.loadFromServerMapData(paramMap);
                                        tmp.productList.add(product);
                                    }
                                } else
                                {
                                    tmp.isleaf = 0;
                                    ArrayList<ParamMap> subTree = (ArrayList<ParamMap>) treeInfoPm.get("subTree");
                                    for (ParamMap paramMap : subTree)
                                    {
                                        tmp.subTreeList.add(paramMap);
                                    }
                                }
                                
                                treeInfoDataList.add(tmp);
                            }
                        }
                    }
                    
                    Intent it = new Intent(this, ProductCatalogMoreDirectoryActivity.class);
                    it.putExtra("moduleGroup", currentModuleGroup);
                    it.putExtra("module", currentModule);
                    it.putExtra("treeInfoDataList", treeInfoDataList);
                    startActivity(it);
                } else
                {
                    Intent it = CheckUtil.getTabIntent(this,currentModule);
                    if(it != null)
                        startActivity(it);
                }

            }
        } else
        {
            Intent exit = new Intent(this, EmptyActivity.class);
            exit.putExtra("moduleGroup", currentModuleGroup);
            if (param.containsKey("resultinfo"))
                exit.putExtra("emptyInfo", param.getString("resultinfo"));
            else
                exit.putExtra("emptyInfo", res.getString(R.string.no_product_info));
            startActivity(exit);
        }
    }
    
    /**
     * Decides the target screen from the number of modules in the group. With exactly one module,
     * a product module (type 3) goes through loadProductData and any other type opens its tab
     * intent. With no modules, the empty screen opens. With two or more, ContainerActivity hosts
     * them all.
     */
    private void intentTurn()
    {
        if(currentModuleGroup.moduleList.size() == 1)
        {
            Module currentModule = (Module)currentModuleGroup.moduleList.get(0);
            if(currentModule.moduletypeid == 3) // product
            {
                loadProductData(currentModule);
            }else
            {
                Intent it = CheckUtil.getTabIntent(this,currentModule);
                if(it != null)
                    startActivityForResult(it,MORE_REQUEST);
            }
        }else if(currentModuleGroup.moduleList.size() == 0)
        {
            Intent exit = new Intent(ModuleGroupMoreActivity.this, EmptyActivity.class);
            exit.putExtra("moduleGroup", currentModuleGroup);
            startActivity(exit);
        }else
        {
            Intent it = new Intent(ModuleGroupMoreActivity.this,ContainerActivity.class);
            it.putExtra("moduleGroup",currentModuleGroup);
            it.putExtra("moduleList", currentModuleGroup.moduleList);
            it.putExtra("appInfo",appInfo);
            it.putExtra("isMoreTurn", true);
            startActivity(it);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the personal centre (SET_REQUEST) is acted on. Its login flag is
        // passed up only when this screen runs inside a BaseActivityGroup.
        switch (resultCode)
        {
        case Activity.RESULT_OK:
            switch (requestCode)
            {
            case SET_REQUEST:
                if (getParent() instanceof BaseActivityGroup)
                {
                    BaseActivityGroup parent = (BaseActivityGroup) getParent();
                    parent.onLoadedSubActivity(data.getBooleanExtra("isLoginOk", false));
                }
                break;
            }
            break;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the register call in onCreate, so preference changes stop reaching this
        // activity after it is destroyed.
        ShareDataLocal.getInstance(this).unregister(this);
    }
    
    @Override
    public void onBackPressed()
    {
       // Back opens the exit dialog instead of closing this screen.
       CheckUtil.exitDialog(this);
    }
    
    public class ModuleGroupMoreAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<Parcelable> mList;
        public ModuleGroupMoreAdapter(Context c, ArrayList<Parcelable> list)
        {
            mContext = c;
            mList = list;
            
        }
        public int getCount()
        {
            return mList.size();
        }

        public Object getItem(int position)
        {
            return mList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = LayoutInflater.from(ModuleGroupMoreActivity.this).inflate(R.layout.module_group_more_item, null);
            }
            
            View contentLayout = convertView.findViewById(R.id.more_item_content_layout);
            ImageView lineIv = (ImageView)convertView.findViewById(R.id.split_line_iv);
            // Rows are recycled, so the split line is shown again here before the last row hides
            // it.
            lineIv.setVisibility(View.VISIBLE);
            // The first row gets the top background and the last row gets the bottom background
            // with no split line. With a single row only the top style applies, because position 0
            // is checked first.
            if(position == 0)
            {
                contentLayout.setBackgroundResource(R.drawable.item_bg_more_top_selector);
            }else if(position == mList.size() - 1)
            {
                lineIv.setVisibility(View.GONE);
                contentLayout.setBackgroundResource(R.drawable.item_bg_more_bottom_selector);
            }else
            {
                contentLayout.setBackgroundResource(R.drawable.item_bg_more_middle_selector);
            }
            final ModuleGroup moduleGroup = (ModuleGroup) mList.get(position);
            final ImageView iv = (ImageView) convertView.findViewById(R.id.module_group_icon);
            TextView tv = (TextView) convertView.findViewById(R.id.module_group_name);
            tv.setText(moduleGroup.groupname);
            
            // The badge is hidden by default and only the message module (type 6) makes it
            // visible, through the handler. msgInfo holds the most recent such row's TextView, so
            // only one badge is updated.
            convertView.findViewById(R.id.tab_module_msg).setVisibility(View.GONE);
            for(int i = 0;i<moduleGroup.moduleList.size();i++)
            {
                final Module module = (Module)moduleGroup.moduleList.get(i);
                if(module.moduletypeid == 6)
                {
                    msgInfo = (TextView) convertView.findViewById(R.id.tab_module_msg);
                    if(handler != null)
                        handler.sendEmptyMessage(0);
                }else
                    convertView.findViewById(R.id.tab_module_msg).setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
            // The icon is drawn at 80% of the shared module icon size. For example, a 60×60 icon
            // gives 48×48.
            lp.width = (int) (App.moduleIcon.getWidth()*0.8);
            lp.height = (int) (App.moduleIcon.getHeight()*0.8);
            iv.setLayoutParams(lp);
            if (moduleGroup.iconUrl != null && moduleGroup.iconUrl.length()!=0)
            {
                srcUrl = moduleGroup.iconUrl;
                // The bundled black variant is looked up by the URL with ".png" replaced by
                // "_black". The fixed groups -1 and -9 always use their own resource names.
                srcUrl = srcUrl.replace(".png", "_black");
                if(moduleGroup.id == -1)
                {
                    moduleGroup.groupname = res.getString(R.string.personal_center);
                    srcUrl = "icon_set_black";
                }
                if(moduleGroup.id == -9)
                {
                    moduleGroup.groupname = res.getString(R.string.verification);
                    srcUrl = "icon_verification_black";
                }
                int id = CheckUtil.getModuleIconId(srcUrl, mContext);
                // When no bundled icon matches, the image is fetched from iconUrl. If that fails,
                // the fallback icon is drawn.
                if (id <= 0)
                    CommImageFetcher.loadPngImageFromResUri(ModuleGroupMoreActivity.this, moduleGroup.iconUrl,lp.width ,lp.height, new OnImageFetchedListener(){
                        public void onImageFetched(String imageUrl, Bitmap bitmap)
                        {
                            if(bitmap != null)
                            {
                                iv.setImageBitmap(CheckUtil.createRGBImage2(bitmap));
                            }
                            else
                            {
                                iv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), CheckUtil.getModuleIconId("icon_14_black", mContext)));
                            }
                        }});
                else
                    iv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), id));
            } else
            {
                iv.setImageResource(R.drawable.icon_magazine_black);
            }
            
            return convertView;
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Any preference change refreshes the unread badge, posting the update to this activity's
        // handler.
        if(handler != null)
            handler.sendEmptyMessage(0);
    }
    @Override
    public boolean handleMessage(Message msg)
    {
        if(msg.what == 0)
        {
            if(msgInfo != null)
            {
                // A count of zero or less hides the badge, and any positive count is shown as a
                // number.
                int newCount = ShareDataLocal.getInstance(this).getNewMessageCount();
                if(newCount > 0)
                {
                    msgInfo.setText(newCount+"");
                    msgInfo.setVisibility(View.VISIBLE);                
                } else
                {
                    msgInfo.setVisibility(View.GONE);
                }
            }
        }
        // Returning false reports that the message was not consumed by this callback.
        return false;
    }
}
