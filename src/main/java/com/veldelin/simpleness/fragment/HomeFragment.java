/*
 * Builds the home tab from a server-defined list of modules. If the user is logged in, it fetches
 * the home JSON for the stored school id and parses it with Gson. For each recognised module name
 * it inflates a section, appends it to root_layout in server order, and binds an adapter whose
 * item clicks open detail, search or browser screens. The banner pager advances every 3000 ms
 * through a Handler, with a red dot that tracks the scroll. A separate request loads the user's
 * school list to correct the title and to show the switch-school button. Pull-to-refresh and a
 * return from the school picker both call initData(true), which clears and rebuilds every section.
 */
package com.veldelin.simpleness.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.simpleness.activity.BrowerActivity;
import com.veldelin.simpleness.activity.CaptureActivity;
import com.veldelin.simpleness.activity.CourseDetailActivity_New;
import com.veldelin.simpleness.activity.MainActivity;
import com.veldelin.simpleness.activity.MyNetSchoolActivity;
import com.veldelin.simpleness.activity.NewsInfoListActivity;
import com.veldelin.simpleness.activity.NewsInfoListDetailActivity;
import com.veldelin.simpleness.activity.R;
import com.veldelin.simpleness.activity.SearchResultActivity;
import com.veldelin.simpleness.activity.StudyRecordActivity;
import com.veldelin.simpleness.adapter.FreeDefineAdapter;
import com.veldelin.simpleness.adapter.HomeBaoBanAdapter;
import com.veldelin.simpleness.adapter.HomeCategoryAdapter;
import com.veldelin.simpleness.adapter.HomeHotCourseAdapter;
import com.veldelin.simpleness.adapter.HomeNewsAdapter;
import com.veldelin.simpleness.adapter.SendCourseAdapter;
import com.veldelin.simpleness.app.AppContext;
import com.veldelin.simpleness.entity.HomePageDetail;
import com.veldelin.simpleness.entity.HomePageDetail.Result.Modle;
import com.veldelin.simpleness.entity.HomePageDetail.Result.Modle.HomeList.Datail;
import com.veldelin.simpleness.entity.MyNetSchoolInfo;
import com.veldelin.simpleness.http.HttpHelper;
import com.veldelin.simpleness.http.JsonParse;
import com.veldelin.simpleness.http.UrlHelper;
import com.veldelin.simpleness.utils.AppLog;
import com.veldelin.simpleness.utils.DialogUtils;
import com.veldelin.simpleness.utils.SpUtils;
import com.veldelin.simpleness.utils.StringUtils;
import com.veldelin.simpleness.utils.ToastUtils;
import com.veldelin.simpleness.utils.UIUtils;
import com.veldelin.simpleness.view.GridViewInScrollView;
import com.veldelin.simpleness.view.ListViewInScrollView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 底部Tab 首页
 *
 */
public class HomeFragment extends Fragment implements OnClickListener{
	protected static final String TAG = "HomeFragment" ;

	private View mHomeView;
	private LinearLayout root_layout;
	private LinearLayout saoyisao,mycourse,history,download;
	private TextView org_title;
	
	
	/**
	 * Current school id, read again from SpUtils on every initData. It is used both to build the
	 * home URL and to find the matching entry in the school list.
	 */
	private String netschoolId ;
	private Context context;
	private MainActivity mainActivity;
	/**
	 * Cached school name from SpUtils, shown as the title until getOrgListCount finds a different
	 * name for the same id.
	 */
	private String companyName;
	private AppContext appContext;
	
	private HomePageDetail homeDetailData;
	private ArrayList<Modle> allHomeDataList;//首页一级模块的数据列表
	/**
	 * Request code for the school picker, matched in onActivityResult to trigger a full reload.
	 */
	protected static final int REQUEST_ORG_AGAIN = 1;
	
	//首页顶部的轮播
	private View banner_layout;
	private ViewPager mViewPager;//轮播的图片
	private ArrayList<Datail> mBannerlist;//轮播的图片列表
	/**
	 * Pixel distance between the left edges of the first two dots, measured after layout in
	 * initRedPoint. It stays 0 until then, so the red dot sits at the left edge until the first
	 * measure.
	 */
	private int mPointWidth;//广告小红点相隔view的边距距离
	private LinearLayout llPointGroup;//装点的容器
	private View viewRedPoint;//跟随滑动的小红点
    /**
     * Created at most once per view lifetime in setBannerData. Each message is what 0, and
     * onDestroyView clears the queue and nulls the field.
     */
    private Handler mHandler;//实现轮播的消息
    
    /**
     * 快速入口
     */
    private View layout_fast_enter;
	
    /**
     * 自定义
     */
    private View fast_layout;
    /**
     * Flag passed to SearchResultActivity when a banner or custom item of type course is not
     * final.
     */
    protected static final int HOME_BANNER_FAST = 16;
    private FreeDefineAdapter freeDefineAdapter;//自定义
    private GridViewInScrollView gridView_free_define;//自定义
    private ArrayList<Datail> freeDefineList;
    
    /**
     * 课程分类
     */
    private TextView title_course;
    private View category_layout;
    private HomeCategoryAdapter courseCategoryAdapter;
    private GridViewInScrollView gridView_course_category;
    /**
     * Starts as an empty list but is replaced by the server list whenever a courseCategory module
     * is shown.
     */
    private ArrayList<Datail> courseCategoryDatalist = new ArrayList<HomePageDetail.Result.Modle.HomeList.Datail>(); 
    /**
     * Flag sent to SearchResultActivity for a course category item click.
     */
    protected static final int HOME_CATEGORY = 11;
    private String kcflshowName;
    
    /**
     * 推荐课程
     */
    private View recommend_layout;
    private TextView title_recommand;
    private SendCourseAdapter sendCourseAdapter;
    private GridViewInScrollView gridView_guess;
    private ArrayList<Datail> sendCourselist;
    /**
     * Flag sent to SearchResultActivity from the recommended-course header or its more link.
     */
    protected static final int HOME_RECOMMEND_COURSE = 12;
    private String tjkcshowName;
    
    /**
     * 资讯公告
     */
    private View news_layout;
    private TextView title_news;
    private HomeNewsAdapter homeNewsAdapter;
    private ListViewInScrollView listView_news;
    private ArrayList<Datail> homeNewsList;  
    private String zxggshowName;
    
    /**
     * 推荐报班
     */
    private View class_layout;
    private TextView title_class;
    private GridViewInScrollView gridView_recommend;
    private HomeBaoBanAdapter homeBaoBanAdapter;
    private ArrayList<Datail> baoBanlist;	
    /**
     * Flag sent to SearchResultActivity from the recommended-class header or its more link.
     */
    protected static final int HOME_SEN_CLASS = 15;
    private String tjbbshowName;//推荐报办模块名字
    
    /**
     * 热门课程
     */
    private View hot_layout;
    private TextView title_hot;
    private GridViewInScrollView gridView_hot;  
    private HomeHotCourseAdapter homeHotCourseAdapter;
    private ArrayList<Datail> hotCourselist;
	private SwipeRefreshLayout swipeRefreshLayout;
	private String rmkcshowName; 
	/**
	 * Flag sent to SearchResultActivity from the hot-course header or its more link.
	 */
	protected static final int HOME_HOT_COURSE = 13;
	private BannerAdapter bannerAdapter;

    
	
	/**
	 * When there is no network, the request is skipped, so the spinner is stopped here; otherwise
	 * it would keep spinning. When online, initData(true) rebuilds the page, and ParseData stops
	 * the spinner.
	 */
	private final OnRefreshListener mOnRefresh = new OnRefreshListener() {	
		@Override
		public void onRefresh() {
			if(!UIUtils.isNetworkAvailable()){
				ToastUtils.makeText(context ,getResources().getString( R.string.network_not_connected ) ,Toast.LENGTH_SHORT);
				swipeRefreshLayout.setRefreshing(false);
			}else{
				initData( true );
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHomeView = inflater.inflate(R.layout.home_fragment, container, false);
		// Both casts assume the host is MainActivity and the application is AppContext; any other
		// host throws ClassCastException here.
		context = getActivity();
		mainActivity = (MainActivity) getActivity();
		appContext = (AppContext) getActivity().getApplication();
		// initView must run before initData, because initData uses swipeRefreshLayout and
		// org_title straight away.
		initView();
		initData( false );
		return mHomeView;
	}
	
	private ImageView change_org;
	/**
	 * Binds only the views that exist in the base layout. Module sections are inflated later in
	 * ParseData, once the server says which modules exist.
	 */
	private void initView() {
		root_layout = (LinearLayout) mHomeView.findViewById(R.id.root_layout);
		change_org = (ImageView) mHomeView.findViewById(R.id.change_org);
		change_org.setOnClickListener(this);
		org_title = (TextView) mHomeView.findViewById(R.id.home_title);

		swipeRefreshLayout = (SwipeRefreshLayout) mHomeView.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener( mOnRefresh );
		swipeRefreshLayout.setColorSchemeResources( R.color.theme_blue );
		
	}

	//拉取网络
	 private void initData(final boolean isRefresh ) {
		// Logged-out and guest users get no content. The spinner is stopped so a pull-to-refresh
		// does not hang.
		if(!appContext.isLogin()  || "guest".equalsIgnoreCase(appContext.userInfo.username)){
			swipeRefreshLayout.setRefreshing(false);
			return ;
		}
		/**
		 * 获取数据,加载页面
		 */
		netschoolId = SpUtils.getInstance(context).get("netschoolId", "");
		companyName = SpUtils.getInstance(context).get("companyName", "");
		
		// Runs as its own AsyncTask alongside the home request, so its title update may arrive
		// before or after the modules are built.
		getOrgListCount();
		
		// Shows the cached name at once; getOrgListCount may overwrite it when the server name for
		// this id differs.
		org_title.setText(companyName);
		if(!UIUtils.isNetworkAvailable()){
			ToastUtils.makeText(context ,getResources().getString( R.string.no_net ) ,Toast.LENGTH_SHORT );
			return ;
		}
		// The loading dialog is dismissed in onPostExecute before parsing, so it closes whether
		// the response parses or not.
		DialogUtils.loading(context, "加载中");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				// Runs off the UI thread. Whatever string comes back, including a failed or
				// malformed one, is handed to ParseData, which checks it.
				return HttpHelper.doCookieGet(context, UrlHelper.getHomeUrl(netschoolId));
			}

			// Runs on the UI thread, so ParseData can touch views directly.
			protected void onPostExecute(String result) {
				if(!DialogUtils.isDissMissLoading()){
					DialogUtils.dismissLoading();
				}
				AppLog.d(TAG, UrlHelper.getHomeUrl(netschoolId)) ;
				ParseData(result,isRefresh);
				super.onPostExecute(result);
			};
		}.execute();
	}

	 /**
	  * Posts the username (only when userInfo is set) and isFromNetSchool=true to get the schools
	  * this user belongs to. It uses the result in two ways: it fixes the title and sets the
	  * visibility of change_org.
	  */
	 private void getOrgListCount() {
		 if(UIUtils.isNetworkAvailable()){
			 
			 new AsyncTask<Void, Void, String>() {
				 
				 @Override
				 protected String doInBackground(Void... arg0) {
					 HashMap<String, String> params = new HashMap<String, String>();
					 if(appContext.userInfo != null ){
						 params.put("username", appContext.userInfo.username );
					 }
					 params.put("isFromNetSchool", "true");
					 return HttpHelper.doCookiePost(context, UrlHelper.netSchoolListUrl, params);
				 }
				 
				 @Override
				 protected void onPostExecute(String result) {
					 // Each school whose id matches the stored netschoolId but whose name differs
					 // from the cached companyName replaces the title text.
					 List<MyNetSchoolInfo> data = JsonParse.getNetSchoolList(result);
					 for(int i = 0 ; i < data.size() ; i++){
						 MyNetSchoolInfo object = data.get(i);
						 // The id is concatenated with an empty string so it can be compared with
						 // the stored id string, whatever its numeric type.
						 if(netschoolId.equals(object.getId() +"") && !companyName.equals(object.getCompanyName()) ){
							 org_title.setText(object.getCompanyName());
							 AppLog.d(TAG, "......." + i);
						 }
						 AppLog.d(TAG, "school" + object.getId() + "   " + object.getCompanyName());
					 }
					 if(data != null ){
						 // The switch button appears only when there is something to switch to.
						 // For example, with 1 school it is INVISIBLE (the space is kept), and
						 // with 3 schools it is VISIBLE.
						 if(data.size() <= 1 ){
							 change_org.setVisibility(View.INVISIBLE);
						 }else{
							 change_org.setVisibility(View.VISIBLE);
						 }
					 }
				 }
			 }.execute();
		 }else{
			 ToastUtils.makeText(context ,getResources().getString( R.string.no_net ) ,Toast.LENGTH_SHORT );
		 }
	}

	/**
	 * Rebuilds the whole module area from one response. Views are cleared first, then the JSON is
	 * parsed, then each module is inflated and bound in list order.
	 */
	protected void ParseData(String result,boolean isRefresh ) {
		//加载数据，先移除缓动所有的子布局
		root_layout.removeAllViews();
		// On refresh, references to the previous adapters are dropped. Each module that is shown
		// again gets a new adapter below.
		if(isRefresh){
			homeDetailData = null;
			if(bannerAdapter != null){
				bannerAdapter = null;
			}
			if(freeDefineAdapter != null){
				freeDefineAdapter = null;
			}
			if(courseCategoryAdapter != null){
				courseCategoryAdapter = null;
			}
			if(sendCourseAdapter != null){
				sendCourseAdapter = null;
			}
			if(homeNewsAdapter != null){
				homeNewsAdapter = null;
			}
			if(homeBaoBanAdapter != null){
				homeBaoBanAdapter = null;
			}
			if(homeHotCourseAdapter != null){
				homeHotCourseAdapter = null;
			}
		}
		
		// Malformed JSON throws here. The spinner stops and the page stays empty, because
		// root_layout was already cleared above.
		try {
			homeDetailData = new Gson().fromJson(result, HomePageDetail.class);
		} catch (Exception e) {
			swipeRefreshLayout.setRefreshing(false);
			return ;
		}
		// A null body, result or module list, or an empty list, leaves the page empty and stops
		// the spinner.
		if(	homeDetailData == null || homeDetailData.result == null || homeDetailData.result.list==null ||homeDetailData.result.list.size() <= 0 ){
			swipeRefreshLayout.setRefreshing(false);
			return ;
		}
		allHomeDataList = homeDetailData.result.list;//获取首页数据
		
		
		// Sections are added in the server's list order. Unrecognised names are skipped. A name
		// that appears twice adds two sections, and the shared fields end up pointing at the later
		// one.
		for (int i = 0; i < allHomeDataList.size(); i++) {
			
			String jsonName = allHomeDataList.get(i).name;
			AppLog.d(TAG, "jsonName  i=" + i +allHomeDataList.get(i).isShow);
			
			if("bigPicture".equals(jsonName)){//大图轮播
				// Each module inflates a fresh layout on every parse. It is added only when isShow
				// is true and (for list modules) homeList.list is non-empty, so homeList and its
				// list must not be null here.
				banner_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_datulunbo, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					mViewPager = (ViewPager) banner_layout.findViewById(R.id.vp_news);
					DisplayMetrics dm = new DisplayMetrics();
					mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The banner is sized to the screen width with a 2:1 ratio. For example, a
					// 1080 px wide screen gives a 1080 x 540 pager.
					int screenWidth = dm.widthPixels;
					ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
					params.width = screenWidth;
					params.height = screenWidth / 2;
					mViewPager.setLayoutParams(params);
					llPointGroup = (LinearLayout) banner_layout.findViewById(R.id.ll_point_group);
					viewRedPoint = banner_layout.findViewById(R.id.view_red_point);
					root_layout.addView(banner_layout);
					// mBannerlist must be set before setBannerData, because the adapter, the dots
					// and the auto-scroll handler all read this field.
					mBannerlist = allHomeDataList.get(i).homeList.list;
					setBannerData( isRefresh );
				}else{
					root_layout.removeView(banner_layout);
				}
			}else if("fast_track".equals(jsonName)){ //快速入口
				layout_fast_enter = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_kuaisurukou, null);
				// Quick entry has four fixed buttons, so only isShow is checked and the item list
				// is not used.
				if(allHomeDataList.get(i).isShow ){
					saoyisao = (LinearLayout) layout_fast_enter.findViewById(R.id.saoyisao);
					saoyisao.setOnClickListener(this);
					mycourse = (LinearLayout) layout_fast_enter.findViewById(R.id.mycourse);
					mycourse.setOnClickListener(this);
					history = (LinearLayout) layout_fast_enter.findViewById(R.id.history);
					history.setOnClickListener(this);
					download = (LinearLayout) layout_fast_enter.findViewById(R.id.download);
					download.setOnClickListener(this);
					root_layout.addView(layout_fast_enter);
				}else{
					root_layout.removeView(layout_fast_enter);
				}
			}else if("customTrack".equals(jsonName)){//自定义
				fast_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_zidingyi, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					gridView_free_define = (GridViewInScrollView) fast_layout.findViewById(R.id.gridView_free_define);
					gridView_free_define.setFocusable(false);
					root_layout.addView(fast_layout);
					freeDefineList = allHomeDataList.get(i).homeList.list;
					setFreeDefine( isRefresh );
				}else{
					root_layout.removeView(fast_layout);
				}
			}else if("courseCategory".equals(jsonName)){//课程分类
				category_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_kechenfenglei, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					gridView_course_category = (GridViewInScrollView) category_layout.findViewById(R.id.gridView_course_category);
					gridView_course_category.setFocusable(false);
					title_course = (TextView) category_layout.findViewById(R.id.title_course);
					title_course.setOnClickListener(this);
					TextView more_course = (TextView) category_layout.findViewById(R.id.more_course);
					more_course.setOnClickListener(this);
					root_layout.addView(category_layout);
					// Keeps the server's display name for the module, which the header text shows.
					kcflshowName = allHomeDataList.get(i).showName;
					title_course.setText(allHomeDataList.get(i).showName);
					courseCategoryDatalist = allHomeDataList.get(i).homeList.list;
					initCourseCategoryData( isRefresh );
					
				}else{
					root_layout.removeView(category_layout);
				}
				
				
			}else if("recommendCourse".equals(jsonName)){//推荐课程
				recommend_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_tuijiankecheng, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					gridView_guess = (GridViewInScrollView) recommend_layout.findViewById(R.id.gridView_guess);
					gridView_guess.setFocusable(false);
					title_recommand = (TextView) recommend_layout.findViewById(R.id.title_recommand);
					title_recommand.setOnClickListener(this);
					TextView recommend_course = (TextView) recommend_layout.findViewById(R.id.recommend_course);
					recommend_course.setOnClickListener(this);
					root_layout.addView(recommend_layout);
					tjkcshowName = allHomeDataList.get(i).showName;
					title_recommand.setText(allHomeDataList.get(i).showName);
					sendCourselist = allHomeDataList.get(i).homeList.list;
					initSendCourse( isRefresh );
				}else{
					root_layout.removeView(recommend_layout);
				}
				
			}else if("information".equals(jsonName)){//资讯公告
				news_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_zixungonggao, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					listView_news = (ListViewInScrollView) news_layout.findViewById(R.id.home_news);
					listView_news.setFocusable(false);
					title_news = (TextView) news_layout.findViewById(R.id.title_news);
					title_news.setOnClickListener(this);
					 TextView moreList = (TextView) news_layout.findViewById(R.id.more_news_infor);
					moreList.setOnClickListener(this);
					root_layout.addView(news_layout);
					zxggshowName = allHomeDataList.get(i).showName;
					title_news.setText(allHomeDataList.get(i).showName);
					// Saves the news module's display name in preferences under the key newstitle.
					SpUtils.getInstance(context).put("newstitle", allHomeDataList.get(i).showName);
					homeNewsList = allHomeDataList.get(i).homeList.list;
					initHomeNews( isRefresh );
				}else{
					root_layout.removeView(news_layout);
				}
			}else if("recommendClass".equals(jsonName)){//推荐报班
				class_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_tuijianbaoban, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					TextView recommend_class = (TextView) class_layout.findViewById(R.id.recommend_class);
					recommend_class.setOnClickListener(this);
					title_class = (TextView) class_layout.findViewById(R.id.title_class);
					title_class.setOnClickListener(this);
					gridView_recommend = (GridViewInScrollView) class_layout.findViewById(R.id.gridView_recommend);
					gridView_recommend.setFocusable(false);
					root_layout.addView(class_layout);
					// The recommended-class display name is passed as showName when its header or
					// more link is clicked.
					tjbbshowName = allHomeDataList.get(i).showName;
					title_class.setText(allHomeDataList.get(i).showName);
					baoBanlist = allHomeDataList.get(i).homeList.list;
					initBaoBan( isRefresh );
				}else{
					root_layout.removeView(class_layout);
				}
				
				
			}else if("hotCourse".equals(jsonName)){//热门课程
				hot_layout = LayoutInflater.from(context).inflate(R.layout.home_fragment_module_remengkecheng, null);
				if(allHomeDataList.get(i).isShow && allHomeDataList.get(i).homeList.list.size() > 0){
					TextView hot_hot = (TextView) hot_layout.findViewById(R.id.hot_hot);
					hot_hot.setOnClickListener(this);
					title_hot = (TextView) hot_layout.findViewById(R.id.title_hot);
					title_hot.setOnClickListener(this);
					gridView_hot = (GridViewInScrollView) hot_layout.findViewById(R.id.gridView_hot);
					gridView_hot.setFocusable(false);
					root_layout.addView(hot_layout);
					// The hot-course display name is passed as showName when its header or more
					// link is clicked.
					rmkcshowName = allHomeDataList.get(i).showName;
					title_hot.setText(allHomeDataList.get(i).showName);
					hotCourselist = allHomeDataList.get(i).homeList.list;
					initHotCourse( isRefresh );
				}else{
					root_layout.removeView(hot_layout);
				}
			}
		}
		
		// The pull-to-refresh spinner is stopped on the refresh path after all modules are built;
		// the early returns above stop it themselves.
		if(isRefresh){
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Binds recommended classes. A click uses the item's id as the course id, while hot and
	 * recommended courses use serviceId. position indexes baoBanlist, the same list given to the
	 * adapter.
	 */
	private void initBaoBan(boolean isRefresh) {
		homeBaoBanAdapter = new HomeBaoBanAdapter(context, baoBanlist);
		gridView_recommend.setAdapter(homeBaoBanAdapter);
		gridView_recommend.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				String id = baoBanlist.get(position).id;
				jumpToCourseDetail(id);
			}
		});
		
		
	}

	/**
	 * 热门课程
	 * @param isRefresh 
	 */
	private void initHotCourse(boolean isRefresh) {
		// Hot course clicks open the course detail screen with the item's serviceId.
		homeHotCourseAdapter = new HomeHotCourseAdapter(context, hotCourselist);
		gridView_hot.setAdapter(homeHotCourseAdapter);
		gridView_hot.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String serviceId = hotCourselist.get(position).serviceId;
				jumpToCourseDetail(serviceId);
			}
		});
		
	}

	/**
	 * A news click opens the detail screen with the item's id as postId.
	 */
	private void initHomeNews(boolean isRefresh) {
		homeNewsAdapter = new HomeNewsAdapter(context, homeNewsList);
		listView_news.setAdapter(homeNewsAdapter);
		listView_news.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent( context ,NewsInfoListDetailActivity.class );
				String postId = homeNewsList.get(position).id;
				intent.putExtra("postId", postId);
				startActivity( intent);
				
			}
		});
		
	}

	private void initSendCourse(boolean isRefresh) {
		// Recommended course clicks open the course detail screen with the item's serviceId.
		sendCourseAdapter = new SendCourseAdapter(context, sendCourselist);
		gridView_guess.setAdapter(sendCourseAdapter);
		gridView_guess.setOnItemClickListener( new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String course_id = sendCourselist.get( position ).serviceId ;
				jumpToCourseDetail(course_id);
			}
		}) ;
	}



	@SuppressLint("HandlerLeak")
	protected void setBannerData(final boolean isRefresh) {
		if(mBannerlist != null){
			bannerAdapter = new BannerAdapter();
			mViewPager.setAdapter(bannerAdapter);
			initRedPoint(mBannerlist); //初始化小红点位置
			//Viewpager滚动监听
			mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
				}
				@Override//当页面滚动一点点，小红点就跟着移动一点点
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// 更新红色点的位置
					int len = (int) (mPointWidth * positionOffset) + position * mPointWidth;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewRedPoint.getLayoutParams();
					params.leftMargin = len;// 更新左边距
					viewRedPoint.setLayoutParams(params);
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			//对广告条目的触摸事件监听
			mViewPager.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					// On touch down, the parent is told not to intercept, so horizontal drags
					// reach the pager instead of the refresh or scroll container. Returning false
					// lets the pager still handle the event.
					case MotionEvent.ACTION_DOWN:// 获取父控件不要拦截子控件的触摸事件
						mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_CANCEL:// 获取父控件拦截子控件的触摸事件
						mViewPager.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
					}
					return false;
				}
			});
		}

		
		
		//实现自己轮播的效果
		if(mHandler == null){
			mHandler = new Handler(){
				@Override
				public void handleMessage(android.os.Message msg) {
					int currentItem = mViewPager.getCurrentItem();
					// Advances one page and wraps to 0 after the last. With 3 images the sequence
					// is 0, 1, 2, 0; with 1 image it stays on 0.
					if(currentItem < (mBannerlist.size() - 1)){
						currentItem++;
					} else {
						currentItem = 0;
					}
					mViewPager.setCurrentItem(currentItem);
					// Each tick reposts itself, so auto-scrolling continues every 3000 ms until
					// TopTouchListener or onDestroyView clears the queue.
					mHandler.sendEmptyMessageDelayed(0, 3000);

				};
			};
			mHandler.sendEmptyMessageDelayed(0, 3000);
		}

		
	}

	/**
	 * 初始化轮播图点，只有一张或没有图片时隐藏小红点，不添加点
	 * @param bannerList 
	 */
	private void initRedPoint(ArrayList<Datail> bannerList) {
		if (llPointGroup!=null)
		{
			llPointGroup.removeAllViews();
		}

		// Dots are drawn only for two or more images. Each dot is a dp10 square, and every dot
		// after the first gets a dp10 left margin. For example, if dp10 resolves to 30 px, the
		// lefts are 0, 60 and 120, so mPointWidth becomes 60.
		if (bannerList.size() >= 2) {
			viewRedPoint.setVisibility(View.VISIBLE);

			for (int i = 0; i < bannerList.size(); i++) {
				View point = new View(context);
				point.setBackgroundResource(R.drawable.shape_point_gray);
				int pwidth =  (int) context.getResources().getDimension(R.dimen.dp10);
				int pheigh =  (int) context.getResources().getDimension(R.dimen.dp10);
				// 初始化宽高
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pwidth , pheigh);

				// 初始化左边距
				if (i > 0) {
					params.leftMargin = pheigh;
				}
				point.setLayoutParams(params);// 设置点的宽高
				llPointGroup.addView(point);// 给容器添加点
			}
			//获取视图树,对layout结束事件进行监听
			llPointGroup.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				// 当layout执行结束后执行此方法
				@Override
				public void onGlobalLayout() {
					if (llPointGroup != null) {
						// The listener removes itself on its first call, so the spacing is
						// measured once per build.
						llPointGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						if(llPointGroup.getChildCount() >= 2){//如果没有点，说明没有banner
							mPointWidth = llPointGroup.getChildAt(1).getLeft()- llPointGroup.getChildAt(0).getLeft();// 两个圆点的距离
						}
					}
				}
			});
		} else {
			// With zero or one image, the red dot is hidden and mPointWidth is not updated.
			viewRedPoint.setVisibility(View.GONE);
		}

	}

	
	/**
	 * 课程分类
	 * @param isRefresh 
	 */
	private void initCourseCategoryData( boolean isRefresh ) {
		
		// A category click opens SearchResultActivity with flag HOME_CATEGORY and the item's
		// categoryId and categoryName.
		courseCategoryAdapter = new HomeCategoryAdapter(context, courseCategoryDatalist);
		gridView_course_category.setAdapter(courseCategoryAdapter);
		gridView_course_category.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(context, SearchResultActivity.class);
				Datail object = courseCategoryDatalist.get(position);
				String categoryId = object.categoryId;//分类id
				intent.putExtra("flag", HOME_CATEGORY);
				intent.putExtra("categoryId",categoryId);
				intent.putExtra("categoryName", object.categoryName);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * 自定义
	 * @param isRefresh 
	 */
	private void setFreeDefine(boolean isRefresh) {
		// Custom items route by linkType. "http" opens BrowerActivity with linkUrl, or does
		// nothing if the URL is empty. "app" routes by linkContentType and finaled, passing
		// levelDict as the id: course goes to detail or search, classReport goes to detail or
		// class search, and post goes to news detail or the news list. Any other type is ignored.
		// Banner clicks use the same rules.
		freeDefineAdapter = new FreeDefineAdapter(context, freeDefineList);
		gridView_free_define.setAdapter(freeDefineAdapter);
		gridView_free_define.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Datail object = freeDefineList.get(position);
				String cType = object.linkType ;
				if("http".equals(cType)){
					String linkUrl = object.linkUrl;
					if(StringUtils.isEmpty(linkUrl)){
						return ;
					}
					Intent intent = new Intent(context, BrowerActivity.class);
					intent.putExtra("URL", linkUrl);
					startActivity(intent);
				}else if("app".equals(cType)){
					String linkContentType = object.linkContentType ;
					if(StringUtils.isEmpty(linkContentType)){
						return ;
					}
					boolean finaled = object.finaled;
					if(linkContentType.equals("course")  ){
						if(finaled){
							String levelDict = object.levelDict;
							jumpToCourseDetail(levelDict);
						}else{
							String levelDict = object.levelDict;
							jumpToSearchResult(levelDict);
						}
					}else if(linkContentType.equals("classReport")){
						if(finaled){
							String levelDict = object.levelDict;
							jumpToCourseDetail(levelDict);
						}else{
							String levelDict = object.levelDict;
							jumpToClassSearchResult(levelDict);
						}
					}else if(linkContentType.equals("post")){
						if(finaled){
							String levelDict = object.levelDict;
							jumpToNewsDetail(levelDict);
						}else{
							String levelDict = object.levelDict;
							jumpToNewsResult(levelDict);
						}
					}
				}
				
			}
		});
		
	}

	
	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		
		case R.id.change_org :
			intent = new Intent( context ,MyNetSchoolActivity.class);
			intent.putExtra("fromHome", true);
			// The result is handled in onActivityResult, which reloads the page for the newly
			// chosen school.
			startActivityForResult( intent , REQUEST_ORG_AGAIN);
			break ;
			
		case R.id.title_course :
		case R.id.more_course :
			// The header and more link both call moveFragment(1) on the host and then send the
			// move broadcast.
			mainActivity.moveFragment( 1 );
			sendMoveToCourseBroadcast();
			break ;
		case R.id.saoyisao:
			Intent intentCapture = new Intent(getActivity(), CaptureActivity.class);
			startActivity(intentCapture);
			break;
		case R.id.mycourse:
			mainActivity.moveFragment( 3 );
			break;
		case R.id.history:
			intent = new Intent(context, StudyRecordActivity.class);
			startActivity(intent);
			break;
		case R.id.download:
			mainActivity.moveFragment( 2 );
			break;
			
		case R.id.hot_hot:
		case R.id.title_hot :
			intent = new Intent(context, SearchResultActivity.class);
			// Opens the hot-course search with the module's display name.
			intent.putExtra("flag", HOME_HOT_COURSE);
			intent.putExtra("showName", rmkcshowName );
			startActivity(intent);
			break;
			
		case R.id.recommend_class :
		case R.id.title_class:
			intent = new Intent(context, SearchResultActivity.class);
			intent.putExtra("flag", HOME_SEN_CLASS);
			intent.putExtra("showName", tjbbshowName );
			startActivity(intent);
			break;
			
		case R.id.recommend_course :
		case R.id.title_recommand:	
			intent = new Intent(context, SearchResultActivity.class);
			intent.putExtra("flag", HOME_RECOMMEND_COURSE);
			intent.putExtra("showName", tjkcshowName );
			startActivity(intent);
			break;
			
		case R.id.more_news_infor :
		case R.id.title_news:
			// Opens the news list with the news module's display name.
			intent = new Intent(context, NewsInfoListActivity.class);
			intent.putExtra("showName", zxggshowName );
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Sends an implicit broadcast with only the action set and no extras.
	 */
	private void sendMoveToCourseBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.veldelin.netSchool.move");
		context.sendBroadcast(intent);
	}
	
	
	protected void jumpToNewsResult(String id) {//资讯公告
		// Opens the news list screen with no extras.
		Intent intent = new Intent(context, NewsInfoListActivity.class);
		startActivity(intent);
		
	}
	
	protected void jumpToNewsDetail(String id) {//资讯公告
		// Passes the id as postId, the same key used by the news list click.
		Intent intent = new Intent(context, NewsInfoListDetailActivity.class);
		intent.putExtra("postId", id);
		startActivity(intent);
		
	}

	protected void jumpToSearchResult(String id) {//课程id
		// Opens the search screen with flag HOME_BANNER_FAST and the given id as categoryId.
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("flag", HOME_BANNER_FAST);
		intent.putExtra("categoryId", id);
		startActivity(intent);
	}
	
	protected void jumpToClassSearchResult( String id ) {//报办
		// Same as jumpToSearchResult except that the flag is 18 instead of HOME_BANNER_FAST.
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("flag", 18);
		intent.putExtra("categoryId", id);
		startActivity(intent);
	}
	
	protected void jumpToCourseDetail(String id) {//课程
		// Every course jump passes its id under the single key course_id.
		Intent intent = new Intent(context, CourseDetailActivity_New.class);
		intent.putExtra("course_id", id);
		startActivity(intent);
	}
	
	@Override
	public void onDestroyView() {
		// Removing all messages stops the auto-scroll chain before the pager is detached. Nulling
		// the field lets the next onCreateView start a fresh chain in setBannerData.
		if(mHandler != null){
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for this request, cancelled or not, reloads the page. initData reads
		// netschoolId from preferences again, then the refresh broadcast is sent.
		if(requestCode == REQUEST_ORG_AGAIN) {
			initData( true );
			sendRefreshOrgBroadcast();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void sendRefreshOrgBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.veldelin.netSchool.refreshOrg");
		context.sendBroadcast(intent);
	}
	
	/**首页顶部的轮播*/
	class BannerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return mBannerlist.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public ImageView instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(context);
			image.setScaleType(ScaleType.FIT_XY);
			 
			 // Placeholder, empty-URI and failure images are all the default course image, and
			 // results are cached in memory and on disk.
			 DisplayImageOptions options = new DisplayImageOptions.Builder()
			 .showStubImage(R.drawable.img_default_load_course)
			 .showImageForEmptyUri(R.drawable.img_default_load_course)
			 .showImageOnFail(R.drawable.img_default_load_course)
			 .cacheInMemory(true).cacheOnDisc(true)
			 .build();
			 
			 ImageLoader imageLoader = ImageLoader.getInstance();
			 
			 // ImageLoader needs init before displayImage, so the default configuration is applied
			 // once if nothing set one up before.
			 if(!imageLoader.isInited()){
				 imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			 }
			 
			 ImageLoader.getInstance().displayImage(mBannerlist.get( position ).photoUrl, image,options);
			 

			container.addView(image);
			// The touch listener pauses auto-scroll while a finger is down on the image. It
			// returns false, so the click listener below still fires.
			image.setOnTouchListener(new TopTouchListener());
			image.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// position is the page index, which is the same index into mBannerlist that
					// loaded this image.
					Datail object = mBannerlist.get(position);
					String cType = object.linkType ;
					if("http".equals(cType)){
						String linkUrl = object.linkUrl;
						if(StringUtils.isEmpty(linkUrl)){
							return ;
						}
						Intent intent = new Intent(context, BrowerActivity.class);
						intent.putExtra("URL", linkUrl);
						startActivity(intent);
					}else if("app".equals(cType)){
						String linkContentType = object.linkContentType ;
						if(StringUtils.isEmpty(linkContentType)){
							return ;
						}
						
						boolean finaled = object.finaled;
						if(linkContentType.equals("course")  ){
							if(finaled){
								String levelDict = object.levelDict;
								jumpToCourseDetail(levelDict);
							}else{
								String levelDict = object.levelDict;
								jumpToSearchResult(levelDict);
							}
						}else if(linkContentType.equals("classReport")){
							if(finaled){
								String levelDict = object.levelDict;
								jumpToCourseDetail(levelDict);
							}else{
								String levelDict = object.levelDict;
								jumpToClassSearchResult(levelDict);
							}
						}else if(linkContentType.equals("post")){
							if(finaled){
								String levelDict = object.levelDict;
								jumpToNewsDetail(levelDict);
							}else{
								String levelDict = object.levelDict;
								jumpToNewsResult(levelDict);
							}
						}
					}

				}
			});
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	 /**
     * @ClassName: TopTouchListener
     * @Description: 首页轮播图的触摸监听
     */
    class TopTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("按下");
                // 删除所有的消息
                mHandler.removeCallbacksAndMessages(null);
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("抬起");
                //开启轮播效果
                mHandler.sendEmptyMessageDelayed(0, 3000);
                break;
            case MotionEvent.ACTION_CANCEL:
                System.out.println("事件取消");
                //开启轮播效果
                mHandler.sendEmptyMessageDelayed(0, 3000);
                break;
            default:
                break;
            }

            return false;
        }
    }
}
