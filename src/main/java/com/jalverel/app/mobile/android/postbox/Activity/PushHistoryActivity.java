/*
 * Shows the push notification history stored in the local database for the current member as a
 * pull-to-refresh list. onCreate reads the member sequence from DBHelper once, and loadPushList
 * builds a fresh adapter from selectListPushHistory, then switches between the list and an
 * empty-state layout depending on the row count. Each row is a map of string columns that the
 * adapter binds through a view holder kept in the row's tag. Tapping a row opens its WEB_LINK in a
 * browser when one is present. The DBHelper opened in onCreate is closed in onDestroy.
 */
package com.jalverel.app.mobile.android.postbox.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalverel.app.mobile.android.postbox.DataBase.DBHelper;
import com.jalverel.app.mobile.android.postbox.R;
import com.jalverel.app.mobile.android.postbox.Util.Common.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushHistoryActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Opened in onCreate and closed and nulled in onDestroy, so loadPushList must only run between
     * those two callbacks.
     */
    private DBHelper dbHelper;
    private SwipeRefreshLayout refreshLayout;
    private ListView pushHistoryLv;
    private PushHistoryListAdapter historyListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_history);

        dbHelper = new DBHelper(this);

        refreshLayout = findViewById(R.id.swipRefreshLayout);
        pushHistoryLv = findViewById(R.id.pushHistoryLv);

        // Read once and captured as final by the refresh listener, so a pull-to-refresh reloads
        // the history of the same member.
        final int memberSeq = dbHelper.getMemberSeq();
        loadPushList(memberSeq);

        pushHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the column maps returned by selectListPushHistory; an absent or empty
                // WEB_LINK makes the tap do nothing.
                Map<String,String> map = (Map<String,String>)parent.getAdapter().getItem(position);
                String webLink = map.get("WEB_LINK");
                if( webLink != null && webLink.length() != 0){
                    CommonUtil.openBrowser(PushHistoryActivity.this, webLink);
                }
            }
        });

        findViewById(R.id.backImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        findViewById(R.id.config_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushHistoryLv.smoothScrollToPosition(0);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload runs synchronously on the UI thread, so the spinner can be hidden as
                // soon as it returns.
                loadPushList(memberSeq);
                refreshLayout.setRefreshing(false);
            }
        });


    }


    @Override
    protected void onDestroy() {
        dbHelper.close();
        dbHelper = null;
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        view.getId();
    }


    /**
     * Builds a new adapter on every call rather than updating the existing list; the old adapter
     * is detached before the new query result is attached.
     */
    private void loadPushList(int memberSeq){
        pushHistoryLv.setAdapter(null);
        historyListAdapter = new PushHistoryListAdapter(dbHelper.selectListPushHistory(memberSeq));
        pushHistoryLv.setAdapter(historyListAdapter);

        historyListAdapter.notifyDataSetChanged();
        // With zero rows the swipe layout, with the list inside it, is hidden and the empty-state
        // layout is shown in its place.
        if(historyListAdapter.getCount() == 0){
            findViewById(R.id.pushEmptyLayout).setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }else{
            findViewById(R.id.pushEmptyLayout).setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }


    public class PushHistoryListAdapter extends BaseAdapter {
        /**
         * The constructor overwrites this initializer; each row map holds string columns under
         * keys such as TITLE, MESSAGE and RECEIVE_TIME.
         */
        private List<Map<String,String>> pushHistoryList  = new ArrayList<Map<String,String>>();

        public PushHistoryListAdapter(List<Map<String,String>> pushHistoryList ){
            super();
            this.pushHistoryList = pushHistoryList;
        }


        @Override
        public int getCount() {
            return pushHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return pushHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView passes back a recycled row when one is available, and its tag already holds
            // the holder, so findViewById runs only once per inflated row.
            View view = convertView;
            final PushHistoryHolder holder ;
            if( view == null){
                // 보이는 부분을 한번만 생성하면 , 뷰를 재사용
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_push_history_item, parent, false);
                holder = new PushHistoryHolder();
                holder.idxTv = view.findViewById(R.id.idxTv);
                holder.flagTv = view.findViewById(R.id.flagTv);
                holder.receiveDtTv = view.findViewById(R.id.receiveDtTv);
                holder.titleTv = view.findViewById(R.id.titleTv);
                holder.messageTv = view.findViewById(R.id.messageTv);
                holder.bannerImg = view.findViewById(R.id.bannerImg);

                view.setTag(holder);
            }else{
                holder = (PushHistoryHolder)view.getTag();
            }

            // Every field, visibility included, is set again on each bind, because a recycled row
            // still shows the values of the previous item.
            Map<String, String> map = pushHistoryList.get(position);
            holder.idxTv.setText(map.get("QUEUE_IDX"));

            // A PUSH_CODE of "1" gets the marketing label and background; any other value gets the
            // personalized label and background.
            if( map.get("PUSH_CODE").equals("1")){
                holder.flagTv.setText("마케팅");
                holder.flagTv.setBackground(getDrawable(R.drawable.push_noti_marketing));
            }else{
                holder.flagTv.setText("개인화");
                holder.flagTv.setBackground(getDrawable(R.drawable.push_noti_individual));
            }

            // Keeps the first ten characters, so a value shaped like yyyy-MM-dd HH:mm:ss shows as
            // yyyy-MM-dd; a null or shorter value throws, and the catch shows the raw value
            // instead.
            try{
                holder.receiveDtTv.setText( map.get("RECEIVE_TIME").substring(0,10));
            }catch(Exception e){
                holder.receiveDtTv.setText(map.get("RECEIVE_TIME"));
            }
            holder.titleTv.setText(map.get("TITLE").trim());
            String messageStr = map.get("MESSAGE");
            // Trimming first means a message made only of whitespace counts as empty below.
            if( messageStr != null ){
                messageStr = messageStr.trim();
            }
            // A null, empty or blank message hides the view, so the row is left without an empty
            // line.
            if( messageStr != null && messageStr.length() != 0 ){
                holder.messageTv.setVisibility(View.VISIBLE);
                holder.messageTv.setText(messageStr);
            }else{
                holder.messageTv.setVisibility(View.GONE);
            }

            // The banner loads only when IMG_STATUS is exactly "1". Glide scales it to fit and
            // then rounds its corners with a 30-pixel radius.
            if( "1".equals(map.get("IMG_STATUS"))) {
                holder.bannerImg.setVisibility(View.VISIBLE);
                Glide.with(PushHistoryActivity.this)
                        .load( map.get("IMG_URL"))
                        .apply(new RequestOptions().transforms(new FitCenter(), new RoundedCorners(30)))
                        .into(holder.bannerImg);
            }else{
                holder.bannerImg.setVisibility(View.GONE);
            }

            return view;
        }


    }

    /**
     * Holds the child views of one row so that getView can rebind them without looking them up
     * again.
     */
    public class PushHistoryHolder {
        public TextView idxTv;
        public TextView flagTv;
        public TextView receiveDtTv;
        public TextView titleTv;
        public TextView messageTv;
        public ImageView bannerImg;
    }

}
