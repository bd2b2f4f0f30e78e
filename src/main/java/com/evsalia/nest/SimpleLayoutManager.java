/*
 * Builds a full-screen RelativeLayout with a vertical container pinned to the top and one pinned
 * to the bottom, and places a caller-supplied content view between them. Callers set the content,
 * header and footer views, then call init once to attach them. clearHeader, clearFooter and update
 * change the containers later by posting work to the root view.
 */
package com.evsalia.nest;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravetec.board.R;

@TargetApi(Build.VERSION_CODES.FROYO) 
public class SimpleLayoutManager {
	private Context context;
	private RelativeLayout rootLayout;
	private View headerView;
	private View contentView;
	private LinearLayout headerLayout;
	private View footerView;
	private LinearLayout footerLayout;
	private View bannerView;
	
	public static final int BANNER_STATE_NONE = 0;
	public static final int BANNER_STATE_LOADING = 1;
	public static final int BANNER_STATE_OK = 2;
	public static final int BANNER_STATE_ERROR = 3;
	private volatile int bannerState = BANNER_STATE_NONE;
	
	/**
	 * Ids of the header and footer containers; init uses them in the BELOW and ABOVE rules that
	 * put the content view between the two.
	 */
	private final int HEADER_ID = 0x7f070002;
	private final int FOOTER_ID = R.menu.splash;
	
	

	public SimpleLayoutManager(Context context) {
		this.context = context;
		
		this.rootLayout = new RelativeLayout(context);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		
		createHeaderArea();
		createFooterArea();
	}
	
	/**
	 * The header container spans the full width, is as tall as its children and is aligned to the
	 * root's top edge. It stays empty until init or update adds the header view.
	 */
	private void createHeaderArea() {
		headerLayout = new LinearLayout(context);
		headerLayout.setId(HEADER_ID);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT); 
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		headerLayout.setLayoutParams(layoutParam);
		rootLayout.addView(headerLayout,layoutParam);
	}
	
	private void createFooterArea() {
		footerLayout = new LinearLayout(context);
		footerLayout.setId(FOOTER_ID);
		footerLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT); 
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		footerLayout.setLayoutParams(layoutParam);
		rootLayout.addView(footerLayout,layoutParam);
	}
	

	public RelativeLayout getLayoutContent(){
		return rootLayout;
	}
	
	
	public View getContentView() {
		return contentView;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	public View getFooterView() {
		return footerView;
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	public View getBannerView() {
		return bannerView;
	}

	public void setBannerView(View bannerView) {
		this.bannerView = bannerView;
	}

	public int getBannerState() {
		return bannerState;
	}

	public void setBannerState(int bannerState) {
		this.bannerState = bannerState;
	}

	/**
	 * contentView must be set first, or setLayoutParams throws NullPointerException; the header
	 * and footer views may be null. A second call throws, because the content view already has a
	 * parent.
	 */
	public void init(){
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(layoutParam);		
		rootLayout.addView(contentView);
		// These rules go onto the params object the content view already holds, so they still
		// apply at its next layout even though the view was added first.
		layoutParam.addRule(RelativeLayout.BELOW,HEADER_ID);
		layoutParam.addRule(RelativeLayout.ABOVE,FOOTER_ID);
		if(headerView!=null)
			headerLayout.addView(headerView);
		if(footerView!=null)
			footerLayout.addView(footerView);
	}
	
	/**
	 * Runs on the UI thread. It empties the container, makes the old header visible again and
	 * drops the reference, so update adds nothing until setHeaderView is called again.
	 */
	public void clearHeader(){
		runInUIThread(new Runnable(){
			@Override
			public void run() {
				headerLayout.removeAllViews();
				if(headerView!=null)
					headerView.setVisibility(View.VISIBLE);
				headerView = null;
			}});
	}
	
	public void clearFooter(){
		
		runInUIThread(new Runnable(){
			@Override
			public void run() {
				footerLayout.removeAllViews();
				if(footerView!=null)
					footerView.setVisibility(View.VISIBLE);
				footerView = null;
			}});
	}
	
	/**
	 * A view is attached only when its container has no children. If the container still holds an
	 * old view, a newly set one is not swapped in until the clear method runs.
	 */
	public void update() {
		runInUIThread(new Runnable(){
			@Override
			public void run() {
				if(footerView!=null){
					if(footerLayout.getChildCount()==0){
						footerLayout.addView(footerView);
						footerView.setVisibility(View.VISIBLE);
					}
				}
				if(headerView!=null){
					if(headerLayout.getChildCount()==0){
						headerLayout.addView(headerView);
						headerView.setVisibility(View.VISIBLE);
					}
				}
			}});
	}
	
	/**
	 * View.post queues the runnable on the UI thread, so the container changes happen there
	 * whichever thread calls the public methods.
	 */
	private void runInUIThread(Runnable r){
		rootLayout.post(r);
	}
}
