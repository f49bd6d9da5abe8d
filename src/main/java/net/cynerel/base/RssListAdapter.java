/*
 * Adapter that builds the rows of an article list that mixes ListItem entries with string ad
 * markers. Display settings and ad ratios are read from the default SharedPreferences once, in the
 * constructor. getView chooses a layout from the item's type: article rows show the title, a date
 * followed by how long ago it was, the site name, a bookmark mark and read state, while ad rows
 * turn their marker into an index and fill an A8 ad from a shuffled JSON list. getViewTypeCount
 * and getItemViewType keep recycled views apart by type, so an article row is only ever handed an
 * article view to reuse.
 */
package net.cynerel.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are either ListItem objects (article rows) or Strings such as "3end" (ad rows); any other
 * type would fail the String cast in getView.
 */
public class RssListAdapter extends ArrayAdapter<Object> {
    private LayoutInflater mInflater;
    private Context context;
    private boolean showIsRead;
    private boolean isBookmarkShow;
    private int mTitleFontSize;
    private int mSubTitleFontSize;
    boolean isFirstView;
    boolean isAnimOn;
    int sizeA8Ad;
    int adRandomNumber;
    int listA8Ratio;
    int listNendRatio;
    int listImobileRatio;
    private View a8View;
    private String a8Title,a8Subtitle,a8Url;
    /**
     * A8 ad entries from preferences, shuffled once per initializeA8NativeAd call; each entry is
     * read for "title", "link" and "subtitle".
     */
    private List<JSONObject> a8JsonList;
    private int a8index;
    private View imobileView;

    public final static int NORMAL = 0;
    public final static int AD = 1;

    /**
     * Font sizes fall back to 15 when the stored value is not a number, and subtitles are drawn 2
     * points smaller. For example, "18" gives 18 and 16, while "abc" gives 15 and 13.
     */
    public RssListAdapter(Context context, List<Object> items) {
        super(context, 0, items);
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        String fontSize = sp.getString("font_size", "15");
        showIsRead = sp.getBoolean("isReadShow", true);
        isBookmarkShow = sp.getBoolean("isBookmarkShow", true);
        try{
            mTitleFontSize = Integer.parseInt(fontSize);
        }catch (NumberFormatException e){
            mTitleFontSize=15;
        }
        mSubTitleFontSize = mTitleFontSize - 2;
        isFirstView = true;
        isAnimOn=false;

        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences( this.context );
        listA8Ratio = settings.getInt( "listA8Ratio", 10 );
        // Must run before the size check below, because sizeA8Ad is only set here.
        initializeA8NativeAd();
        if(sizeA8Ad<=0){
            // With no A8 entries, a ratio of 0 makes every ad index fail the range test in
            // getView, so ad rows show the plain ad layout instead.
            listA8Ratio = 0;
        }
        listNendRatio = settings.getInt("listNendRatio", 10);
        listImobileRatio = settings.getInt( "listImobileRatio", 0 );
        listImobileRatio = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Object obj = getItem(position);
        // ListItem
        if(obj instanceof ListItem) {
            ViewHolder holder;
            if (convertView == null) {
                v = mInflater.inflate(R.layout.item_row, null);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.item_title);
                holder.date = (TextView) v.findViewById(R.id.item_date);
                holder.bookmark = (TextView) v.findViewById(R.id.item_bookmark);
                holder.notRead = (TextView) v.findViewById(R.id.item_not_read);
                holder.read = (TextView) v.findViewById(R.id.item_read);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
                isFirstView=false;
            }

            ListItem item = (ListItem) obj;
            if (item != null) {
                String title = item.getTitle().toString();
                holder.title.setTextSize(mTitleFontSize);
                holder.title.setText(title);
                holder.title.setTag("title");

                // The date is expected as yyyy-MM-dd'T'HH:mm:ss. If it cannot be parsed, the raw
                // string is shown as it is.
                String description = item.getDate().toString();
                if (!TextUtils.isEmpty(description)) {
                    try {
                        SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date date = srcFormat.parse(description);
                        long now = new Date().getTime();
                        // Integer division truncates. For example, 2h59m ago gives diffHour 2 and
                        // shows "(2時間前)".
                        long diffHour = (now - date.getTime()) / (60 * 60 * 1000);

                        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                        if (now - date.getTime() < 0) {
                            // 未来日時
                            description = df.format(date);
                        } else if (1 > diffHour) {
                            // 1時間以内
                            long min = (now - date.getTime()) / (60 * 1000);
                            // For example, 90 seconds ago gives min 1 and "(1分前)", while 30
                            // seconds ago gives min 0 and "Just Right Now!".
                            if (min > 0) {
                                description = df.format(date) + " (" + String.valueOf(min) + "分前)";
                            } else {
                                description = df.format(date) + " (Just Right Now!)";
                            }

                        } else if (24 > diffHour) {
                            // 1日(24時間)以内
                            description = df.format(date) + " (" + String.valueOf(diffHour) + "時間前)";
                        }else{
                            // 1日以上
                            diffHour = (now - date.getTime()) / (60 * 60 * 1000 * 24);
                            // For example, 50 hours ago gives 2 days and shows "(2日前)".
                            description = df.format(date) + " (" + String.valueOf(diffHour) + "日前)";
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Google Playの記事は日時の代わりに説明を表示
                if (item.getArticleUrl().indexOf("play.google.com")>-1){
                    // A recycled row that later shows a non-Play item gets its padding back to 0.
                    holder.date.setPadding(0, 0, 20, 20);
                    description = item.getDescription().toString();
                } else {
                    holder.date.setPadding(0, 0, 0, 0);
                }
                // サイト名がある場合
                String descriptionSite = item.getmSiteName();
                if (!TextUtils.isEmpty(descriptionSite)) {
                    description = descriptionSite + "\n" + description;
                }

                // ブックマーク表示
                if (isBookmarkShow) {
                    if (item.isInBookmark()) {
                        holder.bookmark.setText("BM");
                        holder.bookmark.setVisibility(View.VISIBLE);
                    } else {
                        holder.bookmark.setVisibility(View.GONE);
                    }
                } else {
                    holder.bookmark.setVisibility(View.GONE);
                }

                holder.bookmark.setTag("bookmark");

                // 既読状態を表示
                if (showIsRead) {
                    // The placeholder row for an empty list leaves both read marks exactly as the
                    // reused view had them.
                    if (title.equals(context.getString(R.string.noItem))) {
                        // 記事一覧なし
                    } else if (item.isRead()) {
                        holder.notRead.setVisibility(View.GONE);
                        holder.read.setVisibility(View.VISIBLE);
                    } else {
                        holder.notRead.setVisibility(View.VISIBLE);
                        holder.read.setVisibility(View.GONE);
                    }
                } else {
                    holder.notRead.setVisibility(View.GONE);
                    holder.read.setVisibility(View.GONE);
                }
                holder.notRead.setTextSize(mSubTitleFontSize);
                holder.read.setTextSize(mSubTitleFontSize);

                holder.notRead.setTag("notRead");
                holder.read.setTag("read");

                // When there is no date, Play description or site name, the row shows the article
                // URL and hides both read marks, overriding the choice made above.
                if (TextUtils.isEmpty(description)) {
                    description = item.getArticleUrl();
                    holder.read.setVisibility(View.GONE);
                    holder.notRead.setVisibility(View.GONE);
                }

                holder.date.setTextSize(mSubTitleFontSize);
                holder.date.setText(description);

            }
        }else{
            // Strips "end" from the marker to get the ad index, so "3end" becomes 3. A marker
            // without a number throws NumberFormatException.
            int index = Integer.parseInt( ((String) getItem(position)).replace("end","").trim());
            // Ad rows are always inflated fresh and convertView is ignored, so each ad row gets
            // its own view and click target.
            v = mInflater.inflate(R.layout.item_row_ad,null);
            adRandomNumber = index;

            //A8の場合
            if(0<=index &&index < listA8Ratio){
                makeA8NativeAd(adRandomNumber);
                v = a8View;
            }
        }


        // Only the first six positions animate, and later ones finish sooner. For example,
        // position 0 takes 500 ms, position 3 takes 200 ms and position 5 takes 0 ms.
        if (position <6 && isAnimOn) {
            Animation am = AnimationUtils.loadAnimation(context, R.anim.item_enter_anim);
            am.setDuration(Math.max((5 - position) * 100, 0));
            v.startAnimation(am);
        }
        return v;
    }
    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of values getItemViewType returns (NORMAL and AD), so the
        // list never passes a view of the wrong type to getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(getItem(position) instanceof ListItem) {                 // ListItem?
            return NORMAL;
        }else{
            return AD;
        }
    }

    // A8アドの初期化
    public void initializeA8NativeAd(){
        a8index=0;
        // SharedPreferenceからA8広告情報を読み込む
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences( this.context );

        String jsonString =  settings.getString( "a8JsonList", "" );
        // An empty stored string makes this null, and the else branch below replaces it with an
        // empty list, so a8JsonList is never null afterwards.
        a8JsonList = new Gson().fromJson(jsonString,new TypeToken<ArrayList<JSONObject>>(){}.getType());

        if(a8JsonList != null && a8JsonList.size()>0){
            // The order is shuffled again on each call, so the same ad index can show a different
            // entry after the adapter is rebuilt.
            Collections.shuffle( a8JsonList );
        }else{
            a8JsonList = new ArrayList<JSONObject>();
        }
        sizeA8Ad = a8JsonList.size();
    }

    // A8ネイティブ広告情報の作成
    public void makeA8NativeAd(int index){
        // Sets the a8View, a8Title, a8Subtitle and a8Url fields, and getView reads a8View right
        // after this call. The defaults stay in place when the list is empty or a JSON key is
        // missing.
        a8View = mInflater.inflate(R.layout.item_row_ad,null);
        a8Title = "新しいまとめのまとめ - 2chまとめアプリ";
        a8Subtitle = "Google Play";

        try {
            int sizea8 = a8JsonList.size();
            a8Url = "https://play.google.com/store/apps/details?id=com.example.newsreader";
            if (sizea8 > 0) {
                // The ad index wraps around the list size. For example, index 7 with 5 entries
                // picks entry 2.
                index = index % sizea8;
                JSONObject a8Json = a8JsonList.get(index);
                a8Title = a8Json.getString("title");
                a8Url = a8Json.getString("link");
                a8Subtitle = a8Json.getString("subtitle");
            }
        }catch(JSONException e){
            // JSON Load 失敗
        }

        // The listener keeps this ad's own link, so a later makeA8NativeAd call does not change
        // where earlier ad views open.
        final String url = a8Url;
        a8View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent bIntent = new Intent();
                bIntent.setAction(Intent.ACTION_VIEW);
                bIntent.setData(Uri.parse(url));
                context.startActivity(bIntent);
            }
        });
        TextView title = (TextView) a8View.findViewById( R.id.ad_title);
        TextView subTitle = (TextView) a8View.findViewById(R.id.ad_sub_title);
        title.setText( a8Title );
        subTitle.setText( a8Subtitle);
        title.setTextSize( mTitleFontSize);
        subTitle.setTextSize(mSubTitleFontSize);
    }


    /**
     * Only affects rows built by later getView calls. Rows already on screen are not animated
     * again.
     */
    public void setIsAnimOn(boolean isOn){
        isAnimOn=isOn;
    }

    // 表示エンティティ分のViewHolder
    static class ViewHolder {
        TextView title;
        TextView date;
        TextView bookmark;
        TextView notRead;
        TextView read;

    }


}
