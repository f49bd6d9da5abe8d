package net.cynerel.base.sort;

/**
 * One row of the list file as the order screen edits it: title, site URL, feed URL and "show" or
 * "hide" (column 4, as SiteList reads it).
 */
public class DragListItem {
	private final String mTitle;
	private final String mSubTitle;
	private final String mRssAddress;
	private String mShow;

	public DragListItem(String title, String subTitle, String rssAddress, String show) {
		mTitle = title;
		mSubTitle = subTitle;
		mRssAddress = rssAddress;
		mShow = show;
	}

	public String getmTitleToSave() {
		return mTitle;
	}

	public String getmSubTitle() {
		return mSubTitle;
	}

	public String getmRssAddress() {
		return mRssAddress;
	}

	public String getmShow() {
		return mShow;
	}

	public boolean isHidden() {
		// This is a substring test: any value containing "hide" is hidden. Anything else, a
		// missing column written as "show" included, counts as shown.
		return mShow.contains("hide");
	}

	/** 表示・非表示を切り替える */
	public void toggleShow() {
		// Only "show" or "hide" is written back, whatever the row held before.
		mShow = isHidden() ? "show" : "hide";
	}
}
