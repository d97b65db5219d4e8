/*
 * Shows a pull-to-refresh list of products loaded from the server as a JSON array, with edit and
 * delete buttons on each row. getMallList posts the page request. Its callback either replaces
 * mListData (on page 0 or when the list is empty) or appends to it, then tells MyAdapter to
 * redraw. MyAdapter reads mListData directly, so that field must always point at the array being
 * shown. The list reloads in onResume, on pull-down, and after a delete confirmed in a dialog
 * succeeds.
 */
package com.miletra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.miletra.Inc.mAlert;

import java.text.DecimalFormat;

public class MallList extends Activity {
    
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
	 * Pattern "0.00" always gives two decimals, e.g. 3.5 becomes "3.50".
	 */
	private DecimalFormat moneyFormat;
	
	/**
	 * Zero-based page index sent with each list request. It decides whether a reply replaces the
	 * list (0) or is appended.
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
		
        setContentView(R.layout.mall_list);
		mRecyclerView = findViewById(R.id.listView);
		
		//暂无信息
		notDataView = findViewById(R.id.notDataLayout);
		// Stays hidden until a reply of "null" reports that there are no rows.
		notDataView.setVisibility(View.GONE);
        
		mRecyclerView.setLayoutManager(new LinearLayoutManager(MallList.this));
		
		// Starts empty, so getItemCount returns 0 until the first reply arrives.
		mListData = new JSONArray();
		mAdapter = new MyAdapter();
		mRecyclerView.setAdapter(mAdapter);
		
		page =0;
		
		//下拉刷新
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
		
		// Clearing and redrawing before the request removes stale rows while loading. Resetting
		// page to 0 makes the reply replace the list.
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
				
					getMallList();

			}
		});
    }
	
	
	@Override
	protected void onResume(){
		// Runs after onCreate and again on each return to this screen, e.g. from MallEdit or
		// MallAdd, so changes made there show without a manual refresh.
		super.onResume();
		
		//获取数据
		getMallList();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	//获取list列表
	private void getMallList(){
		
		HttpUitls httpu = new HttpUitls();
		// Form-style body, e.g. page 0 gives "go=tanzhu_mallList&page=0".
		String data = "go=tanzhu_mallList&page="+page;
		
		httpu.Post(this,data);
		
        httpu.setOnHttpGetListener(new  HttpUitls.HttpGetListener(){
			
            @Override
            public void success(final String jsons){
				
				Log.e("Main",data+"=="+jsons);
				
				//返回数据为null 【null】
				if(jsons==null || jsons.length()<2){
					
					// A null reply, or one shorter than two characters (too short even for "[]"),
					// leaves the list unchanged, shows the error toast and stops the spinner.
					Toast.makeText(MallList.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
					
					mAdapter.notifyDataSetChanged();
					if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
						swipeRefreshLayout.setRefreshing(false);
					}
					return;
				}
				
				// The literal body "null" means there are no rows for this page. Only on page 0 is
				// the list emptied, but the empty-state layout is shown either way.
				if(jsons.equals("null")){
					//如果是第一页 清空列表，
					if(page==0){
						mListData.clear();
					}	
					mAdapter.notifyDataSetChanged();
					
					if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
						swipeRefreshLayout.setRefreshing(false);
					}
						
					Toast.makeText(MallList.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
					notDataView.setVisibility(View.VISIBLE);
					return;
				}
				
				try{
					
					DecimalFormat moneyFormat=new DecimalFormat("0.00");
						
					// Any body that is not a JSON array throws here and ends in the catch below,
					// which keeps the current rows.
					JSONArray resArray = JSONArray.parseArray(jsons);
					
					notDataView.setVisibility(View.GONE);
						
					//数据列表 第一次设置值
					if(mListData==null || mListData.size()==0 || page==0){
						// Pointing the field at the parsed array is enough, because the adapter
						// always reads mListData.
						mListData = resArray;
						mAdapter.notifyDataSetChanged();
					}
					else
					{
						//刷新后，添加到尾部，并通知更新
						for(int i=0; i<resArray.size(); i++){
							// Each element must be a JSON object. Any other element throws
							// ClassCastException, and the rows appended before it stay in the
							// list.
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
						
					Toast.makeText(MallList.this,getString(R.string.error), Toast.LENGTH_SHORT).show();
						
					e.printStackTrace();
				}
			}
			
            @Override
            public void error(String s){
               
				// Transport failures only stop the spinner and show the message. The list is left
				// untouched.
				if(swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
					swipeRefreshLayout.setRefreshing(false);
				}
				Toast.makeText(MallList.this, s, Toast.LENGTH_SHORT).show();
			}
        });

	}
	
	//删除
	private void goDelMall(String id){
		
		HttpUitls httpu = new HttpUitls();
		// For example, id 12 gives "go=tanzhu_mallDel&id=12".
		String data = "go=tanzhu_mallDel&id="+id;

		httpu.Post(this,data);

		httpu.setOnHttpGetListener(new  HttpUitls.HttpGetListener(){
	
            @Override
            public void success(final String jsons){
			
				//转换json
				try{
					JSONObject resJSON =JSON.parseObject(jsons);

					// state 1 means the delete succeeded, and the list reloads at the current
					// page. Any other state shows the server's "text", and a reply that is no
					// JSON the error toast.
					if(resJSON.getIntValue("state")==1){
						ToastUtils.showToast("删除成功！");
						
						//重新获取商品列表
						getMallList();
						
					} 
					else 
					{
						ToastUtils.showToast(resJSON.getString("text"));
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showToast(getString(R.string.error));
				}

			}
		
            @Override
            public void error(String s){
			
				ToastUtils.showToast(s);
			}
		});
	}
	
	/**
	 * Holds no data of its own. Every count and row comes from the outer mListData at the moment
	 * of the call.
	 */
	class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{

		
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;

		@Override
        public int getItemViewType(int position){
			
			// 最后一个item设置为footerView
			if (position >= mListData.size()){
				// Positions at or past the list size get the load_more layout. All others get a
				// product row.
				return TYPE_FOOT;
			} else {
				return TYPE_NORMAL;
			}
		}
		
		@Override
		public int getItemCount(){
			// Returns 0 for a null or empty list, so nothing is drawn before data arrives.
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
				View foot = LayoutInflater.from(MallList.this).inflate(R.layout.load_more, parent, false);
				holder = new MyViewHolder(foot);
				return holder;
				
			} else{

				View contentView = LayoutInflater.from(MallList.this).inflate(R.layout.mall_list_item, parent, false);
				holder = new MyViewHolder(contentView);
				return holder;
			}
		}
		

		@Override
		public void onBindViewHolder(MyViewHolder h, int pos){
			if(h.getItemViewType() == TYPE_NORMAL)
			{
				
				// The row object is captured here, so both click listeners act on this row's id.
				// Rebinding a recycled holder replaces both listeners.
				final JSONObject  bean = mListData.getJSONObject(pos);
				
				h.nameTV.setText(bean.getString("name"));
				// A state of 0 shows the "on" label. Any other value shows the "off" label. Both
				// visibilities are set each time because recycled holders keep their earlier
				// state.
				if(bean.getIntValue("state")==0){
					h.stateOffTV.setVisibility(View.GONE);
					h.stateOnTV.setVisibility(View.VISIBLE);
				} else {
					h.stateOnTV.setVisibility(View.GONE);
					h.stateOffTV.setVisibility(View.VISIBLE);
				}
				
				//编辑
				h.editBtn.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View p1){
						
						// MallEdit receives the product id as the "id" extra. On return, onResume
						// reloads the list.
						Intent it = new Intent(MallList.this,MallEdit.class);
						it.putExtra("id",bean.getString("id"));
						
						startActivity(it);
						
					}
				});
				
				//删除
				h.delBtn.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View p1){
						
						// The delete request is sent only from onYes, after the user confirms the
						// dialog.
						new mAlert(MallList.this,"确定删除该商品吗？",true){
							@Override
							public void onYes(){
								goDelMall(bean.getString("id"));
							}
						};
					}
				});

			}
		}
		
		/**
		 * onBindViewHolder reads these fields only for normal rows, so the footer layout need not
		 * contain these ids.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {

			public TextView nameTV;
			public TextView stateOnTV;
			public TextView stateOffTV;
			public Button editBtn;
			public Button delBtn;
			
			public MyViewHolder(View view){
				super(view);

				nameTV=view.findViewById(R.id.nameTV);
				stateOnTV=view.findViewById(R.id.stateOnTV);
				stateOffTV=view.findViewById(R.id.stateOffTV);
				
				editBtn=view.findViewById(R.id.editBtn);
				delBtn=view.findViewById(R.id.delBtn);
			}
		}
	}
	
	//添加
	public void goAdd(View s){

		// The public (View) signature fits a click handler named in a layout. The new product
		// appears through onResume's reload.
		Intent it = new Intent(MallList.this,MallAdd.class);
		startActivity(it);
		
	}
	
	//返回
	public void goFanhui(View s){
		
		finish();
		
	} 
}
