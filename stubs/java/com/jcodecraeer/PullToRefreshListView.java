/*
 * A ListView with a header hidden by negative top padding, and a footer. Drags made while the
 * first row is shown open the header by a third of the finger travel, and setState moves it
 * through pull, release and refreshing. Lifting or cancelling the touch once the pull exceeds the
 * header's height calls onRefresh, and the header stays open until onRefreshComplete. Reaching the
 * list's end calls onLoadingMore once per load, but only after onLoadingMoreComplete(true), since
 * canLoadMore starts false.
 */
package com.jcodecraeer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jcodecraeer.pulltorefreshlistview.R;

/**
 * Stand-in for the jcodecraeer pull-to-refresh list view, which no registry serves: a ListView
 * whose header (listview_header) is pulled down and released to ask for a refresh and then shows
 * the last refresh time, and whose footer (listview_footer) asks for more rows when the end of
 * the list is reached while more are said to exist.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadingMore();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** Finger travel per pixel the header opens. */
	private static final int RATIO = 3;

	private final View header;
	private final ImageView arrow;
	private final ProgressBar headerProgress;
	private final TextView hint;
	private final TextView time;
	private final ProgressBar footerProgress;
	private final TextView footerMore;
	private final int headerHeight;

	private OnRefreshListener listener;
	private int state = DONE;
	private boolean refreshing;
	private float startY = -1;
	private boolean canLoadMore;
	private boolean loadingMore;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.listview_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.listview_header_arrow);
		headerProgress = (ProgressBar) header.findViewById(R.id.listview_header_progressbar);
		hint = (TextView) header.findViewById(R.id.listview_header_hint_textview);
		time = (TextView) header.findViewById(R.id.listview_header_time);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.listview_footer, this, false);
		footerProgress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
		footerMore = (TextView) footer.findViewById(R.id.listview_foot_more);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			if (startY >= 0) {
				int pull = (int) (ev.getY() - startY) / RATIO;
				if (pull > 0) {
					setState(pull > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					header.setPadding(0, pull - headerHeight, 0, 0);
				} else if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					setState(refreshing ? REFRESHING : DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE_TO_REFRESH) {
				refreshing = true;
				setState(REFRESHING);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(refreshing ? REFRESHING : DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		state = newState;
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case DONE:
			header.setPadding(0, -headerHeight, 0, 0);
			hint.setText(R.string.listview_header_hint_normal);
			break;
		case PULL_TO_REFRESH:
			hint.setText(R.string.listview_header_hint_normal);
			break;
		case RELEASE_TO_REFRESH:
			hint.setText(R.string.listview_header_hint_release);
			break;
		case REFRESHING:
			header.setPadding(0, 0, 0, 0);
			hint.setText(R.string.listview_header_hint_loading);
			break;
		}
	}

	/**
	 * Closes the header after a refresh and shows when it happened.
	 */
	public void onRefreshComplete(String lastUpdated) {
		refreshing = false;
		time.setText(lastUpdated);
		setState(DONE);
	}

	/**
	 * Ends a load of more rows; the footer stays offered while more exist.
	 */
	public void onLoadingMoreComplete(boolean hasMore) {
		loadingMore = false;
		canLoadMore = hasMore;
		footerProgress.setVisibility(View.GONE);
		footerMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (canLoadMore && !loadingMore && listener != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadingMore = true;
			footerMore.setVisibility(View.GONE);
			footerProgress.setVisibility(View.VISIBLE);
			listener.onLoadingMore();
		}
	}
}
