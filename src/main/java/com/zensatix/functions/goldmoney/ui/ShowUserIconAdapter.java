/*
 * Supplies one round icon per bidder to a list, loading each icon URL through the shared image
 * loader with memory and disk caching. Count and items are read from the caller's list each time
 * they are asked for.
 */
package com.zensatix.functions.goldmoney.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.functions.goldmoney.model.Users;

import java.util.List;

/**
 * 出价用户头像条：每一项是一个小头像。
 * The list is used as given, not copied: callers change it and call notifyDataSetChanged.
 */
public class ShowUserIconAdapter extends BaseAdapter {

	/** Icon side in dp, and the gap around it. */
	private static final int ICON_DP = 32;
	private static final int GAP_DP = 3;

	private Context context;
	private List<Users> users;
	private DisplayImageOptions options;

	public ShowUserIconAdapter(Context context, List<Users> users) {
		this.context = context;
		this.users = users;
		// A radius past half the bitmap side is clamped, so the icons come out round.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(100)).build();
	}

	@Override
	public int getCount() {
		// users must not be null. An empty list gives no items.
		return users.size();
	}

	@Override
	public Users getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView icon;
		// Only an ImageView is reused. Any other convertView, including the null that
		// HorizontalListView always passes, gets a new view.
		if (convertView instanceof ImageView) {
			icon = (ImageView) convertView;
		} else {
			float density = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before the cast rounds to the nearest pixel. At density 1.5 the 3dp gap
			// is 4.5+0.5=5px and the 32dp icon is 48px, so the view side is 48+2×5=58px.
			int gap = (int) (GAP_DP * density + 0.5f);
			int side = (int) (ICON_DP * density + 0.5f) + 2 * gap;
			icon = new ImageView(context);
			icon.setLayoutParams(new ViewGroup.LayoutParams(side, side));
			// Padding on every side shrinks the image to the icon size and leaves the gap around
			// it.
			icon.setPadding(gap, gap, gap, gap);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// This also runs for reused views, so the loader replaces the icon left over from the
		// previous position.
		ImageLoader.getInstance().displayImage(getItem(position).getUicon(), icon, options);
		return icon;
	}
}
