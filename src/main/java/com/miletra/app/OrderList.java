/*
 * Shows a read-only, pull-to-refresh list of orders loaded from the server as a JSON array.
 * getOrderList posts the page request. Its callback replaces mListData on page 0 or when the list
 * is empty, and appends otherwise, then redraws MyAdapter, which reads that field directly. The
 * list loads once at the end of onCreate and again only on pull-down. Each row combines order
 * fields with fields from a nested "item" object.
 */
package com.miletra.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.HttpUitls;

import java.text.DecimalFormat;

public class OrderList extends Activity {
    
	private RecyclerView mRecyclerView;
	private LinearLayout notDataView;
	private MyAdapter mAdapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Shared by the request callbacks and the adapter. On page 0 it is replaced by the parsed
	 * reply array rather than copied into.
	 */
	private JSONArray mListData;
	/**
	 * Pattern "0.00" always gives two decimals, e.g. 12 becomes "12.00".
	 */
	private DecimalFormat moneyFormat;
	
	/**
	 * Zero-based page index sent with each request. It decides replace (0) versus append.
	 */
	private int page;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		// Content draws under the status bar, which is fully transparent.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		
		moneyFormat = new DecimalFormat("0.00");
		
        setContentView(R.layout.order_list);
		mRecyclerView = findViewById(R.id.listView);
		
		//暂无信息
		notDataView = findViewById(R.id.notDataLayout);
		// Stays hidden until a reply of "null" reports that there are no orders.
		notDataView.setVisibility(View.GONE);
        
		mRecyclerView.setLayoutManager(new LinearLayoutManager(OrderList.this));
		
		// Must be non-null before the first load, because getItemViewType reads its size without a
		// null check.
		mListData = new JSONArray();
		mAdapter = new MyAdapter();
		mRecyclerView.setAdapter(mAdapter);
		
		//第一页
		page =0;
		
		//下拉刷新
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
		
		// Clearing and redrawing first removes stale rows while loading. Resetting page to 0 makes
		// the reply replace the list.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			    @Override
			    public void onRefresh() {	
					
					if(mListData!=null){
						mListData.clear();
					}
					if(mAdapter!=null){
						mAdapter.notifyDataSetChanged();
					}
					//第一页
					page=0;
					
					getOrderList();

			}
		});
		
		//获取数据
		getOrderList();
		
    }
	
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	//获取list列表
	private void getOrderList(){
		
		HttpUitls httpu = new HttpUitls();
		// For example, page 0 gives "go=tanzhu_orderList&page=0".
		String data = "go=tanzhu_orderList&page="+page;
		
		httpu.Post(this,data);
		
        httpu.setOnHttpGetListener(new  HttpUitls.HttpGetListener(){
			
            @Override
            public void success(final String jsons){
				
				Log.e("Main",data+"=="+jsons);
				
				//返回数据为null 【null】
				if(jsons==null || jsons.length()<2){
					
					// A null reply, or one shorter than two characters, leaves the list as it was
					// and only reports an error.
					Toast.makeText(OrderList.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
					
					mAdapter.notifyDataSetChanged();
					if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
						swipeRefreshLayout.setRefreshing(false);
					}
					return;
				}
				
				// The body "null" means there are no orders for this page. The list is cleared
				// only on page 0, while the empty-state layout shows in both cases.
				if(jsons.equals("null")){
					//如果是第一页 清空列表，
					if(page==0){
						mListData.clear();
					}	
					mAdapter.notifyDataSetChanged();
					
					if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
						swipeRefreshLayout.setRefreshing(false);
					}
						
					Toast.makeText(OrderList.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
					notDataView.setVisibility(View.VISIBLE);
					return;
				}
				
				try{
						
					// A body that is not a JSON array throws, and the catch keeps the current
					// rows.
					JSONArray resArray = JSONArray.parseArray(jsons);
					
					notDataView.setVisibility(View.GONE);
						
					//数据列表 第一次设置值
					if(mListData==null || mListData.size()==0 || page==0){
						// The adapter always reads mListData, so reassigning the field is enough
						// to show the new rows.
						mListData = resArray;
						mAdapter.notifyDataSetChanged();
					}
					else
					{
						//刷新后，添加到尾部，并通知更新
						for(int i=0; i<resArray.size(); i++){
							// A non-object element throws ClassCastException. Rows appended before
							// it remain.
							JSONObject addarray = (JSONObject)resArray.get(i);
							mListData.add(addarray);
						}
						mAdapter.notifyDataSetChanged();
					}
						
					if(swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
						swipeRefreshLayout.setRefreshing(false);
					}

				}
				catch(Exception e){
						
					if(swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
						swipeRefreshLayout.setRefreshing(false);
					}
					mAdapter.notifyDataSetChanged();
						
					Toast.makeText(OrderList.this,getString(R.string.error), Toast.LENGTH_SHORT).show();
						
					e.printStackTrace();
				}
			}
			
            @Override
            public void error(String s){
               
				// Network failures stop the spinner and show the message without touching the
				// list.
				if(swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
					swipeRefreshLayout.setRefreshing(false);
				}
				Toast.makeText(OrderList.this, s, Toast.LENGTH_SHORT).show();
			}
        });

	}
		
	class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{

		
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;

		@Override
        public int getItemViewType(int position){
			
			// 最后一个item设置为footerView
			if (position >= mListData.size()){
				// Positions at or past the list size use the load_more layout. All others use an
				// order row.
				return TYPE_FOOT;
			} else {
				return TYPE_NORMAL;
			}
		}
		
		@Override
		public int getItemCount(){
			// Returns 0 when the list is null or empty.
			int cc=0;
			if(mListData!=null && mListData.size()>0){
				cc = mListData.size();
			}
			return cc;
		}
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

			MyViewHolder holder;
			// 进行判断显示类型，来创建返回不同的View
			if (viewType == TYPE_FOOT){
				View foot = LayoutInflater.from(OrderList.this).inflate(R.layout.load_more, parent, false);
				holder = new MyViewHolder(foot);
				return holder;
				
			} else{

				View contentView = LayoutInflater.from(OrderList.this).inflate(R.layout.order_list_item, parent, false);
				holder = new MyViewHolder(contentView);
				return holder;
			}
		}
		

		@Override
		public void onBindViewHolder(MyViewHolder h, int pos){
			if(h.getItemViewType() == TYPE_NORMAL)
			{
				
				// Order-level fields (bianhao, state, jine, addtime) come straight from the row
				// object and are shown as given.
				final JSONObject  bean = mListData.getJSONObject(pos);
				
				h.bianhaoTV.setText(bean.getString("bianhao"));
				h.stateTV.setText(bean.getString("state"));
				h.jineTV.setText(bean.getString("jine"));
				// cname, num and this addtime are read from the nested "item" object. The row's
				// own addtime goes to timeTV.
				h.itemTimeTV.setText(bean.getJSONObject("item").getString("addtime"));
				h.nameTV.setText(bean.getJSONObject("item").getString("cname"));
				h.numTV.setText(bean.getJSONObject("item").getString("num"));
				h.timeTV.setText(bean.getString("addtime"));
				
			}
		}
		
		/**
		 * Fields are read only when binding normal rows, so the footer layout need not contain
		 * these ids.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {

			public TextView bianhaoTV;
			public TextView stateTV;
			public TextView jineTV;
			public TextView timeTV;
			public TextView nameTV;
			public TextView numTV;
			public TextView itemTimeTV;

			public MyViewHolder(View view){
				super(view);

				bianhaoTV=view.findViewById(R.id.bianhaoTV);
				stateTV=view.findViewById(R.id.stateTV);
				jineTV=view.findViewById(R.id.jineTV);
				timeTV=view.findViewById(R.id.timeTV);
				nameTV=view.findViewById(R.id.nameTV);
				numTV=view.findViewById(R.id.numTV);
				itemTimeTV=view.findViewById(R.id.itemTimeTV);

			}
		}
	}
	
	
	//返回
	public void goFanhui(View s){
		
		// Closes this screen and returns to the one below it.
		finish();
		
	} 
}
