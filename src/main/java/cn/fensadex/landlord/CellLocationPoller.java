/*
 * Estimates the device position from the serving cell while the application's location provider is
 * "lbs", reporting each fix to the application's onLocationChanged. run reads the country and
 * network codes once, then loops: look up the cell, report, sleep, and re-read the cell location.
 * lookupLocation uses a CDMA base station's own coordinates when present, otherwise a per-cell
 * cache in shared preferences, otherwise a binary HTTP POST to a lookup service whose answer it
 * caches. run blocks between polls, holding its thread until the provider changes.
 */
package cn.fensadex.landlord;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class CellLocationPoller implements Runnable {
	final AndroidApp app;
	/**
	 * Pause between lookups, 10 seconds.
	 */
	private int intervalMs;
	/**
	 * Both codes are overwritten in run before the first lookup, so the constructor values only
	 * stand until then.
	 */
	private int mobileCountryCode;
	private int mobileNetworkCode;
	
	CellLocationPoller(AndroidApp androidApp) {
		app = androidApp;
		intervalMs = 10000;
		mobileCountryCode = 460;
		mobileNetworkCode = 0;
	}

	private Location lookupLocation(CellLocation cellLocation) {
		// The provider name matches the one run's loop checks for.
		Location loc = new Location("lbs");
		loc.setTime(System.currentTimeMillis());
		int lac, cellId;
		
		if(cellLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cdma = (CdmaCellLocation)cellLocation;
			// CdmaCellLocation reports Integer.MAX_VALUE when the coordinate is unknown; then
			// network id and base station id take the places of lac and cell id.
			if(cdma.getBaseStationLatitude() != Integer.MAX_VALUE) {
				loc.setLatitude((double)cdma.getBaseStationLatitude() / 14400);
				loc.setLongitude((double)cdma.getBaseStationLongitude() / 14400);
				return loc;
			}
			lac = cdma.getNetworkId();
			cellId = cdma.getBaseStationId();
		} else {
			// Anything that is not CDMA is cast to GsmCellLocation.
			lac = ((GsmCellLocation) cellLocation).getLac();
			cellId = ((GsmCellLocation) cellLocation).getCid();
		}
		
		SharedPreferences pref = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		// Cache key per cell, e.g. "cid=12345&lac=678"; the stored value has the form
		// "lat=39.9&lng=116.4".
		String key = "cid=" + cellId + "&lac=" + lac;
		String value = pref.getString(key, null);
		if (value != null) {
			int sep = value.indexOf('&');
			if (sep > 0) {
				// With "lat=39.9&lng=116.4", sep is 8, so substring(4, 8) gives "39.9" and
				// substring(13) gives "116.4"; a value without '&' after position 0 falls through
				// to the network lookup.
				loc.setLatitude(Double.parseDouble(value.substring(4, sep)));
				loc.setLongitude(Double.parseDouble(value.substring(sep + 5)));
				return loc;
			}
		}
		// Network type values below 1 skip the lookup and the method returns null.
		if (app.appObject.networkType < 1) {
			loc = null;
		} else
			try {
				URL url = new URL("http://www.google.com/glm/mmap");
				// A zero-filled 55-byte request; MNC, MCC, cell id and lac are each written
				// big-endian at the offsets below, e.g. lac 678 becomes 0, 0, 2, 166, and the MNC
				// and MCC bytes are copied again at 39 to 46.
				byte[] bfr = new byte[55];
				int pos = 0;
				for (; pos < bfr.length;)
					bfr[pos++] = 0;
				bfr[1] = 14;
				bfr[16] = 27;
				if (cellId > 65536)
					bfr[28] = 5;
				else
					bfr[28] = 3;
				
				bfr[17] = (byte) ((mobileNetworkCode >> 24) & 0xff);
				bfr[18] = (byte) ((mobileNetworkCode >> 16) & 0xff);
				bfr[19] = (byte) ((mobileNetworkCode >> 8) & 0xff);
				bfr[20] = (byte) (mobileNetworkCode & 0xff);

				bfr[21] = (byte) ((mobileCountryCode >> 24) & 0xff);
				bfr[22] = (byte) ((mobileCountryCode >> 16) & 0xff);
				bfr[23] = (byte) ((mobileCountryCode >> 8) & 0xff);
				bfr[24] = (byte) (mobileCountryCode & 0xff);

				bfr[31] = (byte) ((cellId >> 24) & 0xff);
				bfr[32] = (byte) ((cellId >> 16) & 0xff);
				bfr[33] = (byte) ((cellId >> 8) & 0xff);
				bfr[34] = (byte) (cellId & 0xff);

				bfr[35] = (byte) ((lac >> 24) & 0xff);
				bfr[36] = (byte) ((lac >> 16) & 0xff);
				bfr[37] = (byte) ((lac >> 8) & 0xff);
				bfr[38] = (byte) (lac & 0xff);

				bfr[39] = bfr[17];
				bfr[40] = bfr[18];
				bfr[41] = bfr[19];
				bfr[42] = bfr[20];
				bfr[43] = bfr[21];
				bfr[44] = bfr[22];
				bfr[45] = bfr[23];
				bfr[46] = bfr[24];
				bfr[47] = (byte) 255;
				bfr[48] = (byte) 255;
				bfr[49] = (byte) 255;
				bfr[50] = (byte) 255;

				URLConnection c = url.openConnection();
				HttpURLConnection connection = (HttpURLConnection) c;
				connection.setConnectTimeout(10000);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Host", url.getHost());
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", "" + bfr.length);
				connection.setRequestProperty("Content-Type", "application/binary");
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(bfr);
				out.close();
				// Any status other than 200 or any other content type throws and ends in the
				// catch; a missing content type ends there too.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
						|| !connection.getContentType().equals("application/binary"))
					throw new Exception(connection.getContentType());
				DataInputStream in = new DataInputStream(connection.getInputStream());
				// After skipping a short and a byte, a non-zero int rejects the answer; then
				// latitude and longitude arrive as millionths of a degree, e.g. 39904200 becomes
				// 39.9042.
				in.readShort();
				in.readByte();
				if (in.readInt() != 0)
					throw new Exception();
				loc.setLatitude((double) in.readInt() / 1000000);
				loc.setLongitude((double) in.readInt() / 1000000);
				value = "lat=" + loc.getLatitude() + "&lng=" + loc.getLongitude();
				// Cached in the same form the lookup above parses, so later polls of this cell
				// skip the network.
				pref.edit().putString(key, value).commit();
			} catch (Exception e) {
				// Every failure yields null, and run then reports nothing for that round.
				loc = null;
			}
		return loc;
	}

	@Override
	public void run() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cellLocation = tm.getCellLocation();

		// Without a cell location or an operator code of at least five characters, run returns and
		// no polling happens.
		if (cellLocation == null)
			return;

		String networkOperator = tm.getNetworkOperator();

		// MCC and MNC take five digits at least; without a registered network there are none.
		if (networkOperator == null || networkOperator.length() < 5)
			return;
		
		// CDMA uses the system id as network code; other networks take the digits after the first
		// three, e.g. "46001" gives country 460 and network 1.
		if(cellLocation instanceof CdmaCellLocation)
			mobileNetworkCode = ((CdmaCellLocation)cellLocation).getSystemId();
		else
			mobileNetworkCode = Integer.valueOf(networkOperator.substring(3));
		mobileCountryCode = Integer.valueOf(networkOperator.substring(0, 3));

		// The provider is checked only once per round, so a change takes effect after the current
		// lookup and sleep.
		while (app.locationProvider.equals("lbs")) {
			Location location = lookupLocation(cellLocation);
			if (location != null)
				app.onLocationChanged(location);
			try {
				Thread.sleep(intervalMs);
			} catch (Exception ignored) {
			}
			// The phone may have moved to another cell meanwhile.
			CellLocation current = tm.getCellLocation();
			if (current != null)
				cellLocation = current;
		}
	}
	
}
