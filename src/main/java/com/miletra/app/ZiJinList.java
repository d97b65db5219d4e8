/*
 * Shows a server-supplied list of groups, each with a "riqi" value, a "heji" total, a checkbox and
 * a nested list of line items. getZiJinList posts the current page number. It then replaces or
 * extends mListData from the JSON array reply and refreshes MyAdapter. Pull-to-refresh empties the
 * data and reloads from page 0. MyAdapter binds each group and gives its inner RecyclerView a
 * MyItemAdapter over that group's "list" array. Ticking or unticking a group's checkbox calls
 * setFuKuanState, which posts the new state with the group's riqi and reports the server's answer
 * in a toast.
 */
package com.miletra.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.ToastUtils;

import java.text.DecimalFormat;

public class ZiJinList extends Activity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    /**
     * The groups MyAdapter shows. getZiJinList may swap this reference for a new array, so the
     * adapter reads the field on every call instead of keeping its own copy.
     */
    private JSONArray mListData;
    private int page ;
    /**
     * Made visible only when the server replies with the literal text null; hidden again once a
     * reply parses as an array.
     */
    private LinearLayout notDataView;
	private DecimalFormat moneyFormat;

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		Window window = getWindow();
		window.setStatusBarColor(Color.TRANSPARENT);
		moneyFormat = new DecimalFormat("0.00");
        setContentView(R.layout.zijin_list);
	
		mRecyclerView = findViewById(R.id.listView);
		notDataView = findViewById(R.id.notDataLayout);
		notDataView.setVisibility(View.GONE);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(ZiJinList.this));
		mListData = new JSONArray();
		mAdapter = new MyAdapter();
		mRecyclerView.setAdapter(mAdapter);	
		// page 0 tells getZiJinList to replace the list rather than append to it.
		page = 0;
		//-----------------------------------------------------------------
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
		//设置SwipeRefreshLayout的颜色主题，后面是代码的十六进制颜色
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The rows are cleared and the adapter notified before the request, so old rows
				// vanish while the spinner shows.
				if (mListData!=null) {
					mListData.clear();//数据
				}
				if (mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}
				page = 0;
				getZiJinList();
			}
		});
        getZiJinList();
    }
	
	/**
	 * st is 1 for checked and 0 for unchecked, and riqi is put into the body as it is. The
	 * checkbox already shows the new state before the reply, and a failing reply only shows a
	 * toast; the box is not set back.
	 */
	public void setFuKuanState(int st,String riqi){
		HttpUitls mHttpUitls = new HttpUitls();
		String PostData = "go=tanzhu_setFanHuan&state="+st+"&riqi="+riqi;
		mHttpUitls.Post(ZiJinList.this,PostData);
		mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener(){
			@Override
			public void success(String json) {
				try{
					JSONObject outj = JSON.parseObject(json);				
					// getIntValue yields 0 when state is absent, so such a reply is shown as a
					// failure with its text.
					if (outj.getIntValue("state")==1){
						ToastUtils.showToast("已处理！");
					}else{
						ToastUtils.showToast(outj.getString("text"));
					}
				}catch (Exception e){
					e.printStackTrace();
					ToastUtils.showToast(getString(R.string.error));
				}
			}
			@Override
			public void error(String err) {
				ToastUtils.showToast(err);
			}
		});
	}
 
     /**
      * Rows are read straight from mListData by position, and getItemCount is 0 while the array is
      * null or empty.
      */
     class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;
 
        @Override
        public int getItemViewType(int position) {
            if (position >= mListData.size()) {
                return TYPE_FOOT;
            } else {
                return TYPE_NORMAL;
            }
        }
 
        @Override
        public int getItemCount() {
            if (mListData != null && mListData.size()>0){
				return mListData.size();
			}
			return 0;
        }
 
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOT) {
                // 最后一个item设置为footerView
                return new MyViewHolder(LayoutInflater.from(ZiJinList.this).inflate(R.layout.load_more, parent, false));
            } else {
                return new MyViewHolder(LayoutInflater.from(ZiJinList.this).inflate(R.layout.zijin_list_item, parent, false));
            }
        }
 
        @Override
        public void onBindViewHolder(final MyViewHolder viewHolder, int position) {
           if (viewHolder.getItemViewType() == TYPE_NORMAL) {						
					final JSONObject bean = mListData.getJSONObject(position);
					viewHolder.riqiTV.setText(bean.getString("riqi"));
					viewHolder.hejiTV.setText(bean.getString("heji"));
					// ck 0 leaves the box clear and any other value ticks it. A missing ck reads
					// as 0.
					int ck = bean.getIntValue("ck");
					if(ck==0){
						viewHolder.checkBox.setChecked(false);
					}else{
						viewHolder.checkBox.setChecked(true);
					}
					final JSONArray bean2 = bean.getJSONArray("list");
					// A new layout manager and MyItemAdapter are made on each bind, so a recycled
					// row never keeps the previous group's items.
					viewHolder.listView.setLayoutManager(new LinearLayoutManager(ZiJinList.this));
					viewHolder.listView.setAdapter(new MyItemAdapter(bean2));
             		// The listener is replaced on every bind and captures this row's bean, so a
             		// recycled holder posts the riqi of the group it now shows. isChecked() is
             		// read after the click has toggled the box, so it gives the new state.
             		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int st = 0;
							if (viewHolder.checkBox.isChecked()){
								st = 1;
							}
							setFuKuanState(st,bean.getString("riqi"));
						}
					});
            }
        }
 
        class MyViewHolder  extends RecyclerView.ViewHolder {
			public TextView riqiTV ;
            public CheckBox checkBox;
			public TextView hejiTV ;
            public RecyclerView listView;

            public MyViewHolder (View convertView) {
                super(convertView);
				riqiTV = convertView.findViewById(R.id.riqiTV);				
				checkBox = convertView.findViewById(R.id.checkBox);
				hejiTV = convertView.findViewById(R.id.hejiTV);
				listView = convertView.findViewById(R.id.listView);			
            }
        }
    }
	
	
	/**
	 * Binds one group's line items from the array MyAdapter passes in, and keeps that reference
	 * instead of a copy.
	 */
	class MyItemAdapter extends RecyclerView.Adapter<MyItemAdapter.MyItemViewHolder> {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;
 
		private final JSONArray mList; 
		 
		public MyItemAdapter(JSONArray itemList) {
			this.mList = itemList;
		}
		
         @Override
        public int getItemCount() {
           if (mList!=null && mList.size()>0){
				return mList.size();
			}
			return 0;
        }
 
        @Override
        public MyItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MyItemViewHolder(LayoutInflater.from(ZiJinList.this).inflate(R.layout.zijin_item_list_item, parent, false));
        }
 
        @Override
        public void onBindViewHolder(final MyItemViewHolder viewHolder, int position) {
           // getItemViewType is not overridden here, so every row reports type 0 and always passes
           // this check.
           if (viewHolder.getItemViewType() == TYPE_NORMAL) {						
				JSONObject jsonObject = mList.getJSONObject(position);
					viewHolder.danjiaTV.setText(jsonObject.getString("danjia"));
					viewHolder.nameTV.setText(jsonObject.getString("name"));
					viewHolder.numTV.setText(jsonObject.getString("num"));
					String heji = jsonObject.getString("heji");
					viewHolder.hejiTV.setText(heji);
            }
        }
		
        class MyItemViewHolder extends RecyclerView.ViewHolder {
			 public TextView danjiaTV ;
			 public TextView hejiTV ;
			 public TextView nameTV ;
			 public TextView numTV ;
            public MyItemViewHolder(View convertView) {
                super(convertView);
				danjiaTV  = convertView.findViewById(R.id.danjiaTV);
				hejiTV = convertView.findViewById(R.id.hejiTV);
				nameTV = convertView.findViewById(R.id.nameTV);
				numTV = convertView.findViewById(R.id.numTV);
            }
        }
    }
	
 
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    /**
     * Posts the page number and handles four kinds of reply. A reply that is null or shorter than
     * 2 characters shows an error. The literal text null means no records. A JSON array replaces
     * or extends the list. Anything that fails to parse shows an error. Every path in both
     * callbacks stops the refresh spinner.
     */
    private void getZiJinList() {
		HttpUitls mHttpUitls = new HttpUitls();
	
		String PostData = "go=tanzhu_zijinList&page="+page;
		mHttpUitls.Post(ZiJinList.this,PostData);
		mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener(){
			@Override
			public void success(String json) {
			Log.e("Main",PostData+"=="+json);
				// A one-character reply such as "[" is rejected here before any parsing is tried.
				if (json==null || json.length()<2){
					Toast.makeText(ZiJinList.this,getString(R.string.error), Toast.LENGTH_SHORT).show();
					mAdapter.notifyDataSetChanged();
					if (swipeRefreshLayout!=null){
					if (swipeRefreshLayout.isRefreshing()){			
						swipeRefreshLayout.setRefreshing(false);
						}
					}
					return;
				}
	
				if (json.equals("null")){
					// On page 0 the list is cleared. On a later page the rows already loaded stay
					// while the empty view is also made visible.
					if (page==0){
						mListData.clear();
					}
					mAdapter.notifyDataSetChanged();
					if (swipeRefreshLayout!=null){
						if (swipeRefreshLayout.isRefreshing()){			
							swipeRefreshLayout.setRefreshing(false);
						}
					}
					Toast.makeText(ZiJinList.this,getString(R.string.not_data), Toast.LENGTH_SHORT).show();
					notDataView.setVisibility(View.VISIBLE);
					return;
				}
							
				try{
					
					// A reply that fails to parse as an array goes to the catch, and mListData is
					// left as it was.
					JSONArray outj = JSONArray.parseArray(json);
					notDataView.setVisibility(View.GONE);
					// A fresh array replaces the list when nothing is loaded yet or the page is 0;
					// otherwise its items are appended after the existing rows.
					if (mListData==null || mListData.size()==0 || page==0){
						mListData = outj;
							mAdapter.notifyDataSetChanged();
					}else{
						   for(int i=0;i<outj.size();i++){
							// Each element is cast to JSONObject, so an item that is not an object
							// throws into the catch, and items appended before it stay in the
							// list.
							JSONObject outjA = (JSONObject)outj.get(i);
							   mListData.add(outjA);
						   }
						   mAdapter.notifyDataSetChanged();
					}
					if (swipeRefreshLayout!=null){
					if (swipeRefreshLayout.isRefreshing()){			
						swipeRefreshLayout.setRefreshing(false);
						}
					}
				}catch (Exception e){													
					if (swipeRefreshLayout!=null){
					if (swipeRefreshLayout.isRefreshing()){			
						swipeRefreshLayout.setRefreshing(false);
						}
					}
					mAdapter.notifyDataSetChanged();
					Toast.makeText(ZiJinList.this,getString(R.string.error), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}																		
			}
			@Override
			public void error(String err) {
				if (swipeRefreshLayout!=null){
					if (swipeRefreshLayout.isRefreshing()){			
						swipeRefreshLayout.setRefreshing(false);
					}
				}
				Toast.makeText(ZiJinList.this,err, Toast.LENGTH_SHORT).show();
			}
		});
    }
  
    public void goFanhui(View view){
        finish();
    }

}
