/*
 * A support-library fragment that shows two grids filled from one network call: a category grid
 * and a "guess you like" course grid. initData reads the stored netschoolId and fetches JSON on an
 * AsyncTask. ParseData then puts result.list index 0 into the category grid and index 1 into the
 * recommendation grid, hiding any section that comes back empty. Tapping a category opens
 * SearchResultActivity with flag 17 and that categoryId, and tapping a course opens the course
 * detail screen. A receiver registered in onCreate and unregistered in onDestroy reloads
 * everything when the refreshOrg broadcast arrives.
 */
package com.veldelin.simpleness.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.veldelin.simpleness.activity.CourseDetailActivity_New;
import com.veldelin.simpleness.activity.MainActivity;
import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.activity.SearchResultActivity;
import com.veldelin.simpleness.adapter.FindClassCategoryAdapter;
import com.veldelin.simpleness.adapter.FindLikeClassAdapter;
import com.veldelin.simpleness.adapter.SelectCategoryExpandAdapter;
import com.veldelin.simpleness.entity.OtherFSubCategory;
import com.veldelin.simpleness.entity.SearchFindClass;
import com.veldelin.simpleness.entity.ThirdF;
import com.veldelin.simpleness.entity.ThirdFDetail;
import com.veldelin.simpleness.http.HttpHelper;
import com.veldelin.simpleness.http.UrlHelper;
import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.SpUtils;
import com.veldelin.simpleness.utils.ToastUtils;
import com.veldelin.simpleness.utils.UIUtils;
import com.veldelin.simpleness.view.GridViewInScrollView;
import com.google.gson.Gson;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class SearchClassesFragment extends Fragment implements View.OnClickListener{
	protected static final String TAG = "SearchClassesFragment";

	private View searchClassView;
	private GridViewInScrollView gridView_course_category,gridView_guess;//精品分类，猜你喜欢
	private Context context;
	private FindClassCategoryAdapter findClassCategoryAdapter;
	/**
	 * Category list from the latest parse; onClick reads its size to decide whether expanding
	 * applies.
	 */
	private ArrayList<SearchFindClass.Result.Total.SubFindClass> cateList;
	private ImageView expand;
	/**
	 * Expand state, flipped on each tap of the expand icon and passed to the category adapter's
	 * setExpand.
	 */
	private boolean isClick =false;//判断gridView

	private View subCategoryView;//二级三级分类popupWindow
	/**
	 * Created lazily by initSubCategoryPupupWindow and then reused for later popups.
	 */
	private PopupWindow subCategoryPopupWindow;
	private SelectCategoryExpandAdapter selectCategoryExpandAdapter;
	private ExpandableListView category_exlv;
	private FindLikeClassAdapter findLikeClassAdapter;
	/**
	 * Dimming overlay owned by MainActivity, shown with an enter animation when the popup opens
	 * and hidden when it is dismissed.
	 */
	private View darkView;

	private LinearLayout layout_class,layout_guess;
	private View view1;
	/**
	 * 广播接收者(切换机构时)
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			// Must match the action added to the filter in onCreate, or refreshes never arrive.
			if ("com.veldelin.netSchool.refreshOrg".equals(action)) {
				//刷新数据
				initData(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//动态注册广播接受者  
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.veldelin.netSchool.refreshOrg");
		// Registered on the host activity, so onDestroy must unregister on that same activity.
		getActivity().registerReceiver(receiver, intentFilter);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		searchClassView = inflater.inflate(R.layout.search_class_fragment, container,false);
		// Set before initView and initData because both read it.
		context = getActivity();
		initView();

		// First load, so there are no old adapters to drop.
		initData(false);

		return searchClassView;
	}

	/**
	 * 加载数据(首页分类，为你推荐)
	 * @param isRefresh 是否为刷新
	 */
	private void initData(boolean isRefresh) {
		// With no stored netschoolId (empty default), nothing is requested and the views stay as
		// inflated.
		final String netschoolId = SpUtils.getInstance(context).get("netschoolId", "");
		if (TextUtils.isEmpty(netschoolId)) {
			return;
		}
		// When offline, a toast is shown and the category section, divider and recommendation
		// section are all hidden.
		if (!UIUtils.isNetworkAvailable()) {
			ToastUtils.makeText(context, getResources().getString(R.string.no_net), Toast.LENGTH_SHORT);
			hideAllModel();
		}else{
			// On refresh the old adapter references are dropped; ParseData builds new ones from
			// the fresh response.
			if (isRefresh) {
				if (findClassCategoryAdapter != null) {
					findClassCategoryAdapter = null;
				}
				if (findLikeClassAdapter != null) {
					findLikeClassAdapter = null;
				}
			}
			new AsyncTask<Void, Void, String>() {


				@Override
				protected String doInBackground(Void... arg0) {
					// Runs off the main thread; the response string is handed to onPostExecute on
					// the main thread.
					return HttpHelper.doCookieGet(context,UrlHelper.getFindclassUrl(netschoolId));
				}


				@Override
				protected void onPostExecute(String result) {
					AppLog.d(TAG, UrlHelper.getFindclassUrl(netschoolId));
					// Parsing happens on the UI thread because it changes view visibility and sets
					// adapters.
					ParseData(result);

					super.onPostExecute(result);
				}

			}.execute();
		}
	}

	/**
	 * 隐藏所有布局
	 */
	protected void hideAllModel() {
		layout_class.setVisibility(View.GONE);
		view1.setVisibility(View.GONE);
		layout_guess.setVisibility(View.GONE);

	}



	/**
	 * 解析数据
	 * @param result
	 */
	protected void ParseData(String result) {
		SearchFindClass searchData;
		// Malformed JSON ends the parse silently and leaves the views as they were.
		try {
			searchData = new Gson().fromJson(result,SearchFindClass.class);
		} catch (Exception e) {
			return;
		}
		//得到分类列表
		if(searchData!=null && searchData.result!=null){
			// Index 0 of result.list is the category block; index 1, read below, is the
			// recommendation block.
			if(searchData.result.list.get(0).list!=null && searchData.result.list.get(0).list.size()>0){
				layout_class.setVisibility(View.VISIBLE);
				cateList = searchData.result.list.get(0).list;
				initCategoryData(cateList);
			}else{
				layout_class.setVisibility(View.GONE);
			}

			//得到猜你喜欢数据
			if(searchData.result.list.get(1).list!=null && searchData.result.list.get(1).list.size()>0){
				// The view1 divider is shown and hidden together with the recommendation layout.
				view1.setVisibility(View.VISIBLE);
				layout_guess.setVisibility(View.VISIBLE);
				final ArrayList<SearchFindClass.Result.Total.SubFindClass> list = searchData.result.list.get(1).list;
				initGuessData(list);

			}else{
				view1.setVisibility(View.GONE);
				layout_guess.setVisibility(View.GONE);
			}



		}

	}

	/**
	 * 猜你喜欢数据
	 * @param list
	 */
	private void initGuessData(final ArrayList<SearchFindClass.Result.Total.SubFindClass> list) {

		// A new adapter is built on each load, and the click listener captures this same list so
		// that position maps straight into it.
		findLikeClassAdapter = new FindLikeClassAdapter(context, list);
		gridView_guess.setAdapter(findLikeClassAdapter);

		gridView_guess.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

					jumpToCourseDetail(list.get(position).id);
			}

		});
	}

	/**
	 * Passes the course id as the "course_id" extra.
	 */
	protected void jumpToCourseDetail(String id) {
		Intent intent = new Intent(context, CourseDetailActivity_New.class);
		intent.putExtra("course_id", id);
		startActivity(intent);
	}
	/**
	 * 首页分类
	 * @param list
	 */
	private void initCategoryData(final ArrayList<SearchFindClass.Result.Total.SubFindClass> list) {
		// With 6 or fewer categories the expand icon is hidden; with 7 it shows. onClick uses the
		// same threshold of more than 6.
		if (list.size()<=6) {
			expand.setVisibility(View.GONE);
		}else{
			expand.setVisibility(View.VISIBLE);
		}
		findClassCategoryAdapter = new FindClassCategoryAdapter(context, list);
		gridView_course_category.setAdapter(findClassCategoryAdapter);

		gridView_course_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				SearchFindClass.Result.Total.SubFindClass subFindClass = list.get(position);
				// Goes directly to the search screen for this category rather than through the
				// subcategory popup.
				loadSubcategoryData(subFindClass.categoryId);
			}

		});
	}

	protected void loadSubcategoryData(String categoryId) {

		// When offline, only a toast is shown and there is no navigation.
		if (!UIUtils.isNetworkAvailable()) {

			ToastUtils.makeText(context, getResources().getString(R.string.no_net), Toast.LENGTH_SHORT);
		}else{
			//跳转界面
			Intent intent = new Intent(context, SearchResultActivity.class);
			// Flag 17 plus categoryId is the extra pair used by every search-result jump in this
			// fragment.
			intent.putExtra("flag", 17);
			intent.putExtra("categoryId", categoryId);

			startActivity(intent);

		}
	}

	/**
	 * 加载二级三级分类popupwindow
	 * @param result
	 * @param categoryId 
	 */
	protected void loadPopupWindow(String result, final String categoryId) {

		// If parsing fails, the method returns without showing anything. A missing or empty list
		// falls through to the else branch, which opens search with the parent categoryId.
		OtherFSubCategory subdata;
		try {
			subdata = new Gson().fromJson(result,OtherFSubCategory.class);
		} catch (Exception e) {
			return;
		}

		if(subdata!=null && subdata.dtos!=null && subdata.dtos.list != null && subdata.dtos.list.size()>0){
			
			
			// The parsed list is changed in place. A "全部" group with id "0" and no children goes
			// in front, so group 0 always means the whole parent category.
			final ArrayList<ThirdF> expandlistdata = subdata.dtos.list;
			//添加一个全部
			ThirdF thirdF = new ThirdF();
			thirdF.setId(String.valueOf(0));
			thirdF.setCategoryName("全部");
			thirdF.setHasChild(false);
			expandlistdata.add(0, thirdF);
			
			// Each group that has children gets its own "全部" child at index 0. Example: groups
			// [A(hasChild), B] become [全部, A, B], and A's children [x, y] become [全部, x, y].
			for (int i = 0; i < expandlistdata.size(); i++) {
				boolean hasChild = expandlistdata.get(i).hasChild;
				if(hasChild){
					//给二级添加一个全部
					ThirdFDetail thirdFDetail = new ThirdFDetail();
					thirdFDetail.setId(String.valueOf(0));
					thirdFDetail.setCategoryName("全部");
					thirdFDetail.setHasChild(false);
					expandlistdata.get(i).children.list.add(0, thirdFDetail);
				}
			}


			// Builds the popup only the first time; later calls reuse it.
			initSubCategoryPupupWindow();

			ExpandableListView expandableListView = (ExpandableListView) subCategoryView.findViewById(R.id.category_exlv);

			if(selectCategoryExpandAdapter!=null){

				selectCategoryExpandAdapter.notifyDataSetChanged();
			}else{

				selectCategoryExpandAdapter = new SelectCategoryExpandAdapter(context, expandlistdata,expandableListView);
				expandableListView.setAdapter(selectCategoryExpandAdapter);

			}
			//点击二级item展开
			expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					if (!UIUtils.isNetworkAvailable()) {
						ToastUtils.makeText(context, "网络异常，请检查网络", Toast.LENGTH_LONG);
					}else{
						// Group 0 searches the parent categoryId passed in. A group without
						// children searches its own id. A group with children only expands to show
						// them.
						if (groupPosition==0) {
							subCategoryPopupWindow.dismiss();
							
							Intent intent = new Intent(context, SearchResultActivity.class);
							intent.putExtra("flag", 17);
							intent.putExtra("categoryId", categoryId);
							startActivity(intent);
						}else{
							if (expandlistdata.get(groupPosition).hasChild==false) {
								subCategoryPopupWindow.dismiss();
								Intent intent = new Intent(context, SearchResultActivity.class);
								intent.putExtra("flag", 17);
								// This local variable shadows the categoryId parameter and holds
								// the tapped group's id.
								String categoryId = expandlistdata.get(groupPosition).id;
								intent.putExtra("categoryId", categoryId);
								startActivity(intent);
							}
						}
						
					}
				}
			});

			//二级和三级条目点击事件
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){


						@Override
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition,
								long id) {
							// The popup is dismissed before the network check, so it closes even
							// when offline.
							subCategoryPopupWindow.dismiss();
							if(!UIUtils.isNetworkAvailable()){
								ToastUtils.makeText(context, "网络异常，请检查网络", Toast.LENGTH_LONG);
							}else{
								// Child 0 is the injected "全部" and searches the group's own id;
								// any other child searches its own id. Example: A's child 2
								// searches y's id.
								if (childPosition==0) {
									subCategoryPopupWindow.dismiss();
									Intent intent = new Intent(context, SearchResultActivity.class);
									intent.putExtra("flag", 17);
									String categoryId = expandlistdata.get(groupPosition).id;
									intent.putExtra("categoryId", categoryId);
									startActivity(intent);
								}else {
								if(expandlistdata.get(groupPosition).hasChild){
									subCategoryPopupWindow.dismiss();
									Intent intent = new Intent(context, SearchResultActivity.class);
									intent.putExtra("flag", 17);
									String categoryId = expandlistdata.get(groupPosition).children.list.get(childPosition).id;
									intent.putExtra("categoryId", categoryId);
									startActivity(intent);

								}
								}

							}

							// Returning true marks the child click as handled.
							return true;
						}

					});

			subCategoryPopupWindow.showAtLocation(subCategoryView, Gravity.CENTER, 0, 0);

			// Dismissing the popup hides the overlay with its exit animation.
			subCategoryPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					darkView.setVisibility(View.GONE);// 隐藏阴影
					darkView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.popupwindow_bg_exit));
				}
			});
			darkView.setVisibility(View.VISIBLE);
			darkView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.popupwindow_bg_enter));

		}else{

			// With no subcategories, the jump goes straight to search with the parent category.
			Intent intent = new Intent(context, SearchResultActivity.class);
			intent.putExtra("flag", 17);
			intent.putExtra("categoryId", categoryId);

			startActivity(intent);
		}
	}

	/**
	 * 二级三级分类popupWindow
	 */
	protected void initSubCategoryPupupWindow() {
		// The null check means the view and window are built once. Focusable, outside-touchable
		// and a background drawable let taps outside the popup or the back key close it.
		if (subCategoryPopupWindow==null) {
			subCategoryView = LayoutInflater.from(context).inflate(R.layout.popupwindow_subcategory, null);
			category_exlv = (ExpandableListView) subCategoryView.findViewById(R.id.category_exlv);
			subCategoryPopupWindow = new PopupWindow(subCategoryView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			subCategoryPopupWindow.setFocusable(true);  
			subCategoryPopupWindow.setOutsideTouchable(true);  
			subCategoryPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE)); 

		}

	}

	private void initView() {
		// The cast requires the fragment to be hosted by MainActivity.
		MainActivity mainActivity = (MainActivity)getActivity();
		darkView = mainActivity.getDarkView();

		gridView_course_category = (GridViewInScrollView) searchClassView.findViewById(R.id.gridView_course_category);//精品分类
		gridView_guess = (GridViewInScrollView) searchClassView.findViewById(R.id.gridView_guess);//为你推荐列表
		// Both grids are made non-focusable so they do not take focus inside the scrolling layout.
		gridView_guess.setFocusable(false);
		gridView_course_category.setFocusable(false);
		expand = (ImageView) searchClassView.findViewById(R.id.expand);
		expand.setOnClickListener(this);

		layout_class = (LinearLayout) searchClassView.findViewById(R.id.layout_class);
		layout_guess = (LinearLayout) searchClassView.findViewById(R.id.layout_guess);
		view1 = searchClassView.findViewById(R.id.view1);


	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expand:

			// Before the first successful parse, or after a refresh clears the adapter, the tap is
			// ignored.
			if (findClassCategoryAdapter!=null) {
				if (cateList.size()>6) {
					// A true state shows the down-arrow icon and a false state shows the collapse
					// icon.
					isClick = !isClick;
					if (isClick) {
						expand.setImageResource(R.drawable.expand_list_expand_down);
					}else{
						expand.setImageResource(R.drawable.packup);
					}

					findClassCategoryAdapter.setExpand(isClick);
				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
	/**
	 * 重新计算GridView的高度 
	 *  
	 */  
	public static void setListViewHeightBasedOnChildren(GridViewInScrollView gridView_guess) { 
		// Returns without changes if the grid or its adapter is null.
		if (gridView_guess ==null) { 
			return;  
		}  

		FindLikeClassAdapter listAdapter = (FindLikeClassAdapter) gridView_guess.getAdapter();  
		if (listAdapter == null) {  
			return;  
		}  


		int totalHeight = 0;  
		// Each item view is inflated and measured without constraints, and the measured heights
		// are summed.
		for (int i = 0; i < listAdapter.getCount(); i++) { //listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, gridView_guess);  
			listItem.measure(0, 0); //计算子项View 的宽高 
			totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度 

		}  

		ViewGroup.LayoutParams params = gridView_guess.getLayoutParams();  

		// 两列显示，总高度取一半再加上行间距
		params.height =(totalHeight/2)+gridView_guess.getVerticalSpacing()*(listAdapter.getCount()-1);
		gridView_guess.setLayoutParams(params);  
	} 

}
