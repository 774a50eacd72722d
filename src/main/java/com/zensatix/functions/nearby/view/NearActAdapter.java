/*
 * Binds a list of nearby activity entries (NearAct) to a ListView and sends taps on a row to other
 * screens. The adapter owns the data list, which is filled through getData(). Rows show changes
 * only after notifyDataSetChanged. Each row view carries a ViewHolder in its tag, so getView can
 * reuse a recycled row and have updateUI rebind it. The holder remembers the bound position, so
 * its click handler opens the profile, the large image or the detail screen for the right item.
 */
package com.zensatix.functions.nearby.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ShowBigImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zensatix.functions.nearby.model.NearAct;
import com.zensatix.functions.nearby.ui.ActDetailActivity;
import com.zensatix.functions.personalcenter.PersonalInfoActivity;
import com.zensatix.functions.personalcenter.SelfInfoActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.model.UserInfo;
import com.zensatix.tools.ToastUtil;
import com.zensatix.yundong.R;

import java.util.ArrayList;

/**
 * 活动列表ListAdapter
 */
public class NearActAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Exposed through getData(); getCount and getItem read it directly, so a change made through
     * getData() shows only after notifyDataSetChanged.
     */
    private ArrayList<NearAct> data = new ArrayList<NearAct>();
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions options;

    /**
     * Registers itself on the given ListView, so constructing the adapter also attaches it. The
     * image options cache in memory and on disk, honour EXIF orientation and round corners with a
     * 10 pixel radius; the portrait and the activity picture share them.
     */
    public NearActAdapter(Activity activity, ListView listView) {
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView.setAdapter(this);
        this.activity = activity;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    public ArrayList<NearAct> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public NearAct getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.updateUI(position);
        return holder.view;
    }

    /**
     * Holds one row's child views and is the click listener for the row container, the portrait
     * and the activity picture. The position field is rewritten on each bind, so a click on a
     * recycled row reads the item it now shows.
     */
    public class ViewHolder implements View.OnClickListener {
        View view;
        int position;
        ImageView portrait;
        ImageView gender;
        ImageView actImg;
        TextView nickname, typeName, intro, age, free, time, club, company, distance, viewTotal, joinTotal, commentTotal;

        public ViewHolder() {
            // Inflated without a parent; the tag set next is what getView casts back to a holder
            // when the row is recycled.
            view = mLayoutInflater.inflate(R.layout.fragment_nearby_tabpage0_list_item, null);
            view.setTag(this);
            view.findViewById(R.id.container).setOnClickListener(this);
            portrait = (ImageView) view.findViewById(R.id.portrait);
            portrait.setOnClickListener(this);
            gender = (ImageView) view.findViewById(R.id.gender);
            actImg = (ImageView) view.findViewById(R.id.act_img);
            actImg.setOnClickListener(this);
            nickname = (TextView) view.findViewById(R.id.nickname);
            typeName = (TextView) view.findViewById(R.id.type_name);
            intro = (TextView) view.findViewById(R.id.intro);
            age = (TextView) view.findViewById(R.id.age);
            free = (TextView) view.findViewById(R.id.free);
            time = (TextView) view.findViewById(R.id.time);
            club = (TextView) view.findViewById(R.id.club);
            company = (TextView) view.findViewById(R.id.company);
            distance = (TextView) view.findViewById(R.id.distance);
            viewTotal = (TextView) view.findViewById(R.id.view_total);
            joinTotal = (TextView) view.findViewById(R.id.join_total);
            commentTotal = (TextView) view.findViewById(R.id.comment_total);
        }

        public void updateUI(int position) {
            this.position = position;
            NearAct nearAct = getItem(position);
            // An item without a user is bound as an empty one, so a recycled row keeps nothing of
            // the item it showed before, and a tap on the portrait gives the retry message.
            if (nearAct.user == null) {
                nearAct.user = new UserInfo();
            }
            if (nearAct.user != null){
                ImageLoader.getInstance().displayImage(nearAct.user.uicon, portrait, options);

                // A sex of 0 shows the male icon; any other value shows the female one.
                gender.setImageResource(nearAct.user.sex == 0 ? R.drawable.icon_male: R.drawable.icon_female);

                // GONE rather than hidden, so rows without a picture take no space for it; the
                // VISIBLE branch is needed because a recycled row may have hidden the view
                // earlier.
                if (TextUtils.isEmpty(nearAct.act.act_pic)) {
                    actImg.setVisibility(View.GONE);
                }else{
                    actImg.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(nearAct.act.act_pic, actImg, options);
                }

                nickname.setText(nearAct.user.nickname);
                typeName.setText(nearAct.act.title);
                intro.setText(nearAct.user.intro);
                age.setText(nearAct.user.older);
                // Joins head count and fee, e.g. person_total 5 and fee "免费" give "5位·免费".
                free.setText(nearAct.act.person_total + "位·" + nearAct.act.fee);
                time.setText(nearAct.act.act_time);
                club.setText(nearAct.act.shop_name);
                // An empty or null activity intro falls back to the fixed "喜欢你就来~" text.
                company.setText(TextUtils.isEmpty(nearAct.act.intro) ? "喜欢你就来~" : nearAct.act.intro);
                distance.setText(nearAct.distance);
                viewTotal.setText(nearAct.act.view_total);
                joinTotal.setText(nearAct.act.join_total);
                commentTotal.setText(nearAct.act.comment_total);
            }
        }

        @Override
        public void onClick(View v) {
            // Reads the item at the last bound position; user is non-null here because updateUI
            // replaces a null user before the row is returned to the list.
            NearAct nearAct = getItem(position);
            switch (v.getId()) {
                case R.id.portrait:
                    if (TextUtils.isEmpty(nearAct.user.uid)){
                        ToastUtil.showMessage("服务器正忙，请稍后重试！");
                        return;
                    }
                    // The signed-in user's own portrait opens SelfInfoActivity instead of another
                    // user's profile.
                    if(TextUtils.equals(PersonalInfo.getid(), nearAct.user.uid)){
                        activity.startActivity(new Intent(activity, SelfInfoActivity.class).putExtra("uid", PersonalInfo.getid()));
                        return;
                    }
                    Intent intent = new Intent(activity, PersonalInfoActivity.class);
                    intent.putExtra("uid", nearAct.user.uid);
                    intent.putExtra("nickname", nearAct.user.nickname);
                    activity.startActivity(intent);
                    break;
                case R.id.act_img:
                    gotoShowImg(nearAct.act.act_pic);
                    break;
                // Reached by the row container, the only other view given this listener; it opens
                // the detail screen with the activity, its owner and ua_status.
                default:
                    Intent inten = new Intent(activity, ActDetailActivity.class);
                    inten.putExtra("act", nearAct.act);
                    inten.putExtra("userinfo", nearAct.user);
                    inten.putExtra("ua_status", nearAct.ua_status);
                    activity.startActivity(inten);
                    break;
            }
        }

        /**
         * Hands the picture URL to ShowBigImage under the "remotepath" extra.
         */
        private void gotoShowImg(String uri) {
            Intent intent = new Intent(activity, ShowBigImage.class);
            intent.putExtra("remotepath", uri);
            activity.startActivity(intent);
        }
    }
}
