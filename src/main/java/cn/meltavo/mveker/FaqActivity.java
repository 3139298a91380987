/*
 * Shows a pull-to-refresh list of FAQ question and answer pairs for the module passed in the
 * intent extras. onCreate binds FaqAdapter to dataList and, when a module is present, asks a
 * FaqDAO for the first page of 30. The DAO reports back through loadListener, which swaps in the
 * new list and calls updateMsgView to refresh the adapter and decide whether the load-more footer
 * stays. A pull-down resets the start id to 0 and reloads, while scrolling to the bottom calls
 * loadMore, which uses the last item's id as the next start id. isLoadMoreFinish is shared state:
 * onScroll clears it before a page request and updateMsgView sets it again, so scroll-triggered
 * loads do not overlap.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.FaqDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.FAQ;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;

/**
 * FAQ列表
 */
public class FaqActivity extends BaseActivity {
    private User user;
    private cn.meltavo.mveker.vo.Module module;
    private View pageLoadView;
    private TextView moreTextView;
    private LinearLayout loadProgressBar;
    /**
     * True when no scroll-triggered page load is pending; onScroll only starts a new load while
     * this is true.
     */
    private boolean isLoadMoreFinish = true;
    private PullToRefreshListView mListView;
    private FaqDAO dao;
    /**
     * Replaced as a whole by each load result rather than appended to, so the adapter's mList must
     * be reassigned after every load, as updateMsgView does.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private FaqAdapter adpter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置布局文件
        setContentView(R.layout.faq);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // The module comes from the "tabModule" extra; without it no DAO is created and
            // nothing is loaded.
            module = (cn.meltavo.mveker.vo.Module) bundle.get("tabModule");
        }
        setModuleStyle();
        // 隐藏菜单按钮
        btnNext.setVisibility(View.GONE);
        btnPre.setVisibility(View.GONE);
        btnMineCoupon.setVisibility(View.GONE);
        btnShopingChat.setVisibility(View.GONE);
        if (btnCardExpend != null) {
            btnCardExpend.setVisibility(View.GONE);
        }
        user = ShareDataLocal.getInstance(this).getUserInfo();
        mListView = (PullToRefreshListView) this.findViewById(R.id.faq_list);
        adpter = new FaqAdapter(this, dataList);
        mListView.setAdapter(adpter);
        // Selecting position 1 skips the header row at position 0, the same offset the click
        // handler subtracts.
        mListView.setSelection(1);

        if (module != null) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            // The key combines the app info id and the module id, e.g. app id 5 and module 12 give
            // "datakey_5_12", so each module gets its own key.
            String moduleChacheKeyStr = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId() + "_" + module.id;
            dao = new FaqDAO(this, module, moduleChacheKeyStr, loadListener);
            dao.setLimit(30);
            dao.setStartid(0);
            dao.loadDataList(false);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // 列表头占第一个位置
                int i = position - 1;
                // A value of i equal to the list size is the footer row, which has no FAQ behind
                // it.
                if (i != dataList.size()) {
                    FAQ faq = (FAQ) dataList.get(i);
                }
            }
        });

        mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh flag tells onLoadDataListFinished and onError to end the
                // pull-to-refresh state; the start id 0 requests the list from the beginning.
                dao.setIsRefresh(true);
                dao.setStartid(0);
                dao.setIsCallback(true);
                dao.loadDataList(true);
            }
        });
        mListView.setOnScrollListener(new MyOnScrollListener());
        if (parent != null) {
            // Tells the hosting parent that this sub-activity has finished its setup.
            parent.onLoadedSubActivity(false);
        }
    }

    private void loadMore() {
        // Switches the footer to its progress state before the request goes out.
        isLoadDataProbar(true);
        long id = 0;
        // Paging works by id, not by offset: if the last shown FAQ has id 87, the next request
        // starts at 87; an empty list starts again at 0.
        if (dataList != null && dataList.size() != 0) {
            FAQ faq = (FAQ) dataList.get(dataList.size() - 1);
            id = faq.id;
            dao.setStartid(id);
        } else {
            dao.setStartid(0);
        }
        // The load-more flag makes the listener restore the footer's "more" text when the result
        // or error arrives.
        dao.setIsLoadMore(true);
        dao.loadMoreDataList();
    }

    // 添加点击加载更多布局
    private void addListFooterMore() {
        pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_magazine_page_load, null);
        moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
        loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
        // The footer starts in its loading state, with the text hidden and the progress shown.
        moreTextView.setVisibility(View.GONE);
        loadProgressBar.setVisibility(View.VISIBLE);
        mListView.addFooterView(pageLoadView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateMsgView() {
        isLoadMoreFinish = true;
        adpter.mList = this.dataList;
        adpter.notifyDataSetChanged();
        TextView tv = (TextView) this.findViewById(R.id.list_empty_text);
        mListView.setEmptyView(tv);
        // The footer stays only when the last response filled a whole page and not everything is
        // loaded; e.g. a count of 30 with limit 30 and 30 of 75 loaded keeps it, while a count of
        // 12 removes it.
        if (dao.count >= dao.getLimit() && dataList.size() != dao.getAllSize()) {
            // Checking the footer count first keeps the footer from being added twice.
            if (mListView.getFooterViewsCount() == 0) {
                addListFooterMore();
            }
        } else {
            mListView.removeFooterView(pageLoadView);
        }
    }

    private void isLoadDataProbar(boolean flag) {
        // Creates the footer views lazily, so this works even before addListFooterMore has
        // attached them; true shows progress, false shows the "more" text.
        if (pageLoadView == null) {
            pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_magazine_page_load, null);
        }
        if (moreTextView == null) {
            moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
        }
        if (loadProgressBar == null) {
            loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
        }
        if (flag) {
            // 加载数据时
            moreTextView.setVisibility(View.GONE);
            loadProgressBar.setVisibility(View.VISIBLE);
        } else {
            // 显示加载更多
            moreTextView.setVisibility(View.VISIBLE);
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    private void pageTurn() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no parent, Back finishes the activity with RESULT_OK; in both branches the method
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (parent == null) {
                pageTurn();
            }
            return false;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_return:
            pageTurn();
            break;

        case R.id.btn_left_menu:
        case R.id.btn_left_web_menu:
            if (parent != null) {
                if (parent instanceof SlidingMenuMainActivity) {
                    SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity) parent;
                    // The menu toggles on the static isMenuOpen flag, hiding it when open and
                    // showing it when closed.
                    if (SlidingMenuMainActivity.isMenuOpen) {
                        menuAct.hideMenu();
                    } else {
                        menuAct.showMenu();
                    }
                }
            }
            break;
        }
    }

    public final class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Keeps the list's firstItemIndex in step with scrolling.
            mListView.firstItemIndex = firstVisibleItem;
            if (dao != null && dataList.size() < dao.getAllSize()) {
                // totalItem equal to totalItemCount means the last row, footer included, is
                // visible.
                int totalItem = firstVisibleItem + visibleItemCount;
                // The page number comes from the raw row count, e.g. 31 rows with limit 30 give
                // page 1, so nextPage is 2, which is then compared with getAllSize.
                int currenPage = totalItemCount / dao.getLimit();
                int nextPage = currenPage + 1;
                if (totalItem == totalItemCount && nextPage < dao.getAllSize() && isLoadMoreFinish) {
                    isLoadMoreFinish = false;
                    // A last response shorter than the limit means no further page is expected, so
                    // the footer is removed; otherwise it is made sure to exist before loading.
                    if (dao.count < dao.getLimit()) {
                        mListView.removeFooterView(pageLoadView);
                    } else {
                        if (mListView.getFooterViewsCount() == 0) {
                            addListFooterMore();
                        }
                    }
                    loadMore();
                }
            }
        }
    }// end MyOnScrollListener()

    private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {
        @Override
        public void onLoadDataFinished(ParamMap result) {
        }

        @Override
        public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            // Null results become an empty list so that the size checks in onScroll and
            // updateMsgView keep working.
            dataList = datalist;
            if (dataList == null) {
                dataList = new ArrayList<Parcelable>();
            }
            // Only a pull-down refresh sets this flag, so only then does the refresh header get
            // completed and the flag reset.
            if (dao.getIsRefresh()) {
                mListView.onRefreshComplete();
                dao.setIsRefresh(false);
            }
            if (dao.getIsLoadMore()) {
                isLoadDataProbar(false);
            }
            // After the first successful load, later errors no longer notify the parent.
            dao.setIsFirstLoad(false);
            updateMsgView();
        }

        @Override
        public void onError(String err) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            if (dao.getIsRefresh()) {
                mListView.onRefreshComplete();
                dao.setIsRefresh(false);
            }
            if (dao.getIsLoadMore()) {
                isLoadDataProbar(false);
            }
            // An error on the very first load still tells the parent that loading ended, as
            // onCreate does.
            if (dao.isFirstLoad()) {
                if (parent != null) {
                    parent.onLoadedSubActivity(false);
                }
            }
            // 超时、失败等处理
            if (err != null && err.trim().length() != 0) {
                Toast.makeText(FaqActivity.this, err, Toast.LENGTH_SHORT).show();
            }
            // updateMsgView runs on errors too, which sets isLoadMoreFinish again so scrolling can
            // retry the page.
            updateMsgView();
        }
    };

    // FAQ列表适配器
    private class FaqAdapter extends BaseAdapter {
        private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
        private Context mContext;

        public FaqAdapter(Context context, ArrayList<Parcelable> list) {
            mContext = context;
            // The adapter holds the same list object it was given, not a copy; updateMsgView
            // reassigns it after each load.
            mList = list;
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to click listeners does not tell rows
            // apart.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final FAQ faq = (FAQ) mList.get(position);
            // Recycled rows are reused and only their texts are replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.faq_item, null);
            }
            TextView question = (TextView) convertView.findViewById(R.id.faq_question);
            TextView answer = (TextView) convertView.findViewById(R.id.faq_answer);

            question.setText(faq.ask);
            answer.setText(faq.answer);
            return convertView;
        }
    }

    @Override
    public String getTopBarTitle() {
        // Inside a BaseActivityGroup the title is empty; otherwise the module name is used, with
        // "FAQ" as the fallback.
        Activity parent = getParent();
        if (parent instanceof BaseActivityGroup) {
            return "";
        }
        if (module != null && module.name != null) {
            return module.name;
        }
        return "FAQ";
    }
}
