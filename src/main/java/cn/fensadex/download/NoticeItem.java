/*
 * One scheduled notification: its due time in minutes since the epoch, plus its text, title and
 * optional URL.
 */
package cn.fensadex.download;

class NoticeItem
{
	final NoticeScheduler owner;
	public int time;
	public String text;
    public String title;
    public String url;
	
	NoticeItem(NoticeScheduler host)
	{
		owner = host;
	}
}
