/*
 * Keeps a list of timed notifications, stores it as a JSON array in the app's shared preferences,
 * and checks it on the system's once-a-minute time-tick broadcast. register must run first: it
 * subscribes to the ticks, keeps the context and reloads saved items. addNotice and cancelNotices
 * change the list and save it. On each tick, due items are posted and dropped, and the push
 * service is started if it is not already running.
 */
package cn.fensadex.download;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import cn.fensadex.landlord.BrowserActivity;
import cn.fensadex.landlord.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeScheduler extends BroadcastReceiver
{
	/**
	 * The shared instance returned by getInstance, created when the class loads.
	 */
	private static NoticeScheduler instance = new NoticeScheduler();
	
	private ArrayList<NoticeItem> notices;
	private SharedPreferences prefs;
    /**
     * Null until register runs; showNotification needs it, and save does nothing while prefs is
     * still null.
     */
    private Context context;
    private String defaultTitle;
	
	public NoticeScheduler()
	{
		notices = new ArrayList<NoticeItem>();
		prefs = null;
		context = null;
		defaultTitle = "Notice";
	}
	
	public static NoticeScheduler getInstance()
	{
		return instance;
	}
	
	/**
	 * Posts the item under the given id. With a URL, tapping opens BrowserActivity with the URL
	 * and the name "notice" as extras. Without one, it launches BrowserActivity the way the
	 * launcher icon would.
	 */
	private void showNotification(NoticeItem item, int id)
	{
        Notification.Builder builder = new Notification.Builder(context);
        Intent intent;
        if (item.url!=null && item.url.length()>0)
        {
            intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("name", "notice");
            intent.putExtra("url", item.url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(context, BrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(item.title).setContentText(item.text).setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);
        Log.i("sendNotify", item.text);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());		
	}
	
	/**
	 * Converts text to whole minutes since the epoch, or -1 when it cannot be parsed, including
	 * null. A 'T' after the first character selects RFC 3339 parsing; otherwise the text must
	 * match yyyy-MM-dd HH:mm in the device time zone. Milliseconds are divided by 60000 and
	 * truncated, so 150000 ms becomes minute 2.
	 */
	@SuppressLint("SimpleDateFormat")
	private int parseMinutes(String time)
	{
		int minutes = -1;
		
		try
		{
			if (time.indexOf('T')>0)
			{
				Time t = new Time();
				t.parse3339(time);
				minutes = (int)(t.toMillis(true)/60000L);
			}
			else
			{
				SimpleDateFormat ds = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date d = ds.parse(time);
				minutes = (int)(d.getTime()/60000L);
			}
		}
		catch (Exception x)
		{
		}
		
		return minutes;
	}
	
	/**
	 * Scans every running service for the push service's full class name and returns true on the
	 * first match.
	 */
	private boolean isServiceRunning(Context ctx)
	{
		final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) 
		{
			if ("cn.fensadex.service.PushService".equals(runningServiceInfo.service.getClassName()))
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Loads saved items from the "timed" key into the current list. A malformed entry stops
	 * loading there, but the items already added are kept.
	 */
	public void register(Context ctx)
	{
		ctx.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
		context = ctx;
		prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        defaultTitle = ""+ctx.getResources().getText(R.string.str_crontab);
		String txt = prefs.getString("timed", null);
		if (txt!=null && txt.length()>=1)
		{
			try
			{
				JSONArray list = new JSONArray(txt);
				for (int i=0; i<list.length(); i++)
				{
					JSONObject item = list.getJSONObject(i);
					NoticeItem notice = new NoticeItem(this);
					notice.time = item.getInt("time");
					notice.text = item.getString("text");
                    notice.title = item.getString("title");
                    notice.url = item.optString("url", null); // save() leaves out a null url
					notices.add(notice);
				}
			}
			catch (Exception x)
			{
			}			
		}
	}
	
	/**
	 * A null or empty time removes every item; otherwise only items due at exactly the parsed
	 * minute are removed, and the list is saved if anything changed. Returns false when the list
	 * is already empty or the time cannot be parsed, and true otherwise, even if nothing matched.
	 */
	public boolean cancelNotices(String time)
	{
		boolean rc = false;
		
		try
		{
			boolean changed = false;
			if (notices.size() < 1)
			{
				return false;
			}
			else if (time==null || time.equals(""))
			{
				notices = new ArrayList<NoticeItem>();
				changed = true;
			}
			else
			{
				int minutes = parseMinutes(time);
				if (minutes < 0)
				{
					return false;
				}
				else
				{
					// Walking backwards keeps the indexes still to be visited valid while
					// removing.
					int i = notices.size();
					while (--i>=0)
					{
						NoticeItem item = notices.get(i);
						if (item.time==minutes)
						{
							notices.remove(i);
							changed = true;
						}
					}
				}
			}
			if (changed)
			{
				save();
			}
			rc = true;
		}
		catch (Exception x)
		{
		}
		
		return rc;
	}
	
	/**
	 * Returns false and adds nothing when the date cannot be parsed. Duplicates are kept, so two
	 * calls for the same minute give two notifications.
	 */
	public boolean addNotice(String date, String text, String title, String url)
	{
		boolean rc = true;
		
		int minutes = parseMinutes(date);
		if (minutes < 0)
		{
			rc = false;
		}
		else
		{
			NoticeItem item = new NoticeItem(this);
			item.time = minutes;
			item.text = text;
            if (title!=null && title.length()>=1)
            {
                item.title = title;
            }
            else
            {
                item.title = defaultTitle;
            }
            item.url = url;
			notices.add(item);
			save();//persist
		}
		return rc;
	}
	
	/**
	 * Writes the whole list under "timed", or removes the key when the list is empty. commit
	 * finishes the write before returning; an item whose fields fail to convert to JSON is left
	 * out of the saved copy.
	 */
	public void save()
	{
		if (prefs == null)
		{
			return;
		}
		if (notices.size() < 1)
		{
			prefs.edit().remove("timed").commit();
		}
		else
		{
			JSONArray list = new JSONArray();
			for (NoticeItem item : notices)
			{
				JSONObject o = new JSONObject();
				try
				{
					o.put("time", item.time);
					o.put("text", item.text);
                    o.put("title", item.title);
                    o.put("url", item.url);
					list.put(o);
				}
				catch (Exception x)
				{
				}
			}
			prefs.edit().putString("timed", list.toString()).commit();
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
		{
			// Uses the same unit as the stored times: 3000000 ms is minute 50.
			int minutes = (int)(System.currentTimeMillis()/60000L);
			boolean changed = false;
			int i = notices.size();
			while (--i>=0)
			{
				NoticeItem item = notices.get(i);
				// Each item's list index doubles as its notification id.
				if (item.time<=minutes) // a missed minute still fires
				{
					notices.remove(i);
					showNotification(item, i);
					changed = true;
				}
			}
			if (changed)
			{
				save();
			}
			// Returning here skips only the service start; the due notices have already been
			// handled above.
			if (isServiceRunning(ctx))
			{
				return;
			}
			ctx.startService(new Intent(ctx, cn.fensadex.service.PushService.class)
					.setAction(cn.fensadex.service.PushService.class.getName()));
		}
	}
	
}
