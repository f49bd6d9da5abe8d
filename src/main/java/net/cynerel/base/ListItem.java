/*
 * Holds one article for display: title, description, dates, article and site addresses, a points
 * string, and read and bookmark flags. Most setters ignore null and keep the earlier value, while
 * setTitle, setArticleUrl and setPubDate also rewrite what they are given.
 */
package net.cynerel.base;

import android.net.ParseException;
import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 記事のオブジェクトクラス アイテム
 */
public class ListItem {
	private CharSequence mTitle      ;// 記事のタイトル
	private CharSequence mDescription;// 記事の説明文
	private CharSequence mDate       ;// 記事の日時
	private CharSequence mPubDate    ;// 記事の投稿日時
	private String mArticleUrl       ;// 記事のURL
	private String mSiteName         ;// サイト名
    private String mPoint			 ;// 支持数
	private String mSiteUrl          ;// サイトのURL
	private boolean isRead           ;// 既読・未読
	private boolean isInBookmark     ;// ブックマークされているか

	public String getmSiteUrl() {
		return mSiteUrl;
	}

	public void setmSiteUrl(String mSiteUrl) {
		this.mSiteUrl = mSiteUrl;
	}

	/**
	 * コンストラクタ - 各メンバを初期化します。
	 */
	public ListItem() {
		// mSiteUrl is not set here, so getmSiteUrl returns null for an item built this way.
		mTitle          = "";
		mDescription    = "";
		mDate           = "";
		mPubDate        = "";
		mArticleUrl     = "";
		mSiteName       = "";
		mPoint          = "";
		isRead          = false;
		isInBookmark    = false;
	}

	/**
	 * コンストラクタ - タイトルをセットします
	 * @param title 記事のタイトルを指定します
	 */
	public ListItem(CharSequence title) {
		// The title is stored raw, without the HTML decoding that setTitle applies; mPubDate,
		// mArticleUrl and mSiteUrl stay null.
		mTitle          = title;
		mDescription    = "";
		mDate           = "";
		mSiteName       = "";
		mPoint          = "";
		isRead          = false;
		isInBookmark    = false;
	}

	/**
	 * コンストラクタ - タイトル / サイトのURL をセットします
	 * @param title 記事のタイトルを指定します
	 * @param url サイトのURLを指定します
	 */
	public ListItem(CharSequence title, CharSequence url) {
		mTitle          = title;
		mDescription    = "";
		mDate           = "";
		// Because of the cast, url must be a String at runtime; mSiteName, mPoint, mPubDate and
		// mArticleUrl stay null.
		if (url != null && !url.equals("")) {
			mSiteUrl = (String) url;
		} else {
			mSiteUrl = "";
		}
		isRead          = false;
		isInBookmark    = false;
	}

	public String getArticleUrl() {
		return mArticleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		if (articleUrl != null && !articleUrl.equals("")) {
			this.mArticleUrl = articleUrl;

			if (articleUrl.indexOf("news.google.com") > 0) {

				mArticleUrl = mArticleUrl.replaceAll("http.+=http", "http");
				try {
					mArticleUrl = URLDecoder.decode(mArticleUrl, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Swaps one site's www host prefix for its sp form.
			if (mArticleUrl.indexOf("http://www.yomiuri") >= 0) {
				mArticleUrl = mArticleUrl.replace("http://www.yomiuri", "http://sp.yomiuri");
			}

		} else {
			// A null or empty address is stored as xx.
			this.mArticleUrl = "xx";
		}

	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isInBookmark() {
		return isInBookmark;
	}

	public void setIsInBookmark(boolean isInBookmark) {
		this.isInBookmark = isInBookmark;
	}

	public CharSequence getDescription() {
		return mDescription;
	}

	public void setDescription(CharSequence description) {
		if (description != null) {
			this.mDescription = description;
		}
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public void setTitle(CharSequence title) {
		if (title != null) {
			// fromHtml with flags 0 strips tags and decodes entities, and then a space is put
			// before each full-width opening parenthesis, so A（B） becomes A （B）.
			mTitle = Html.fromHtml(title.toString().trim(), 0).toString().replaceAll("（", " （");

		}
	}

	public CharSequence getDate() {
		return mDate;
	}

	public void setDate(CharSequence date) {
		if (date != null) {
			this.mDate = date;
		}
	}

	@Override
	public String toString() {
		return "Item [mTitle=" + mTitle + ", mDescription=" + mDescription + ", mDate=" + mDate + ", mArticleUrl=" + mArticleUrl + "]";
	}

	public void setPubDate(CharSequence pubDate) {
		if (pubDate != null) {
			mPubDate = pubDate;
			try {
				// Parses an RFC 822 style date in English and rewrites mDate as
				// yyyy-MM-ddTHH:mm:ss in the default time zone; mPubDate keeps the original text.
				// If parsing fails, mDate keeps its earlier value.
				Date compDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(pubDate.toString());
				SimpleDateFormat bf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				mDate = bf.format(compDate);
			} catch (ParseException e) {
				// 例外処理
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				// 例外処理
				e.printStackTrace();
			}
		}
	}

	public CharSequence getPubDate() {
		return mPubDate;
	}

	public void setSiteName(String string) {
		setmSiteName(string);
	}

	public String getmSiteName() {
		return mSiteName;
	}

	public void setmSiteName(String mSiteName) {
		if (mSiteName != null) {
			this.mSiteName = mSiteName;
		}
	}

	public String getmPoint() {
		return mPoint;
	}

	public void setmPoint(String mPoint) {
		if (mPoint != null) {
			this.mPoint = mPoint;
		}
	}

}
