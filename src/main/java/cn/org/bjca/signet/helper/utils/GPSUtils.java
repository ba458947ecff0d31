package cn.org.bjca.signet.helper.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPSUtils 
{
	private Location location = null;
	private LocationManager locationManager = null;
	private Context context = null;
	
	/**
	 * Seeds the location from the best enabled provider's last fix (none when every provider is
	 * disabled), then asks for GPS updates at most every 2000 ms or every 10 m until stop().
	 */
	public GPSUtils(Context context)
	{
		this.context = context;
		locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
		String provider = getProvider();
		location = provider == null ? null : locationManager.getLastKnownLocation(provider);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				2000, 10, locationListener);
	}
	
	/**
	 * Stops the GPS updates that the constructor asked for; call it once the helper is done with.
	 */
	public void stop()
	{
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * Keeps the latest non-null fix. Disabling a provider clears the location, and enabling one
	 * reloads its last known fix.
	 */
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				GPSUtils.this.location = location;
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
				location = null;
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Location mLocation = locationManager.getLastKnownLocation(provider);
			if (mLocation != null)
			{
				location = mLocation;
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			
		}
	};
	
	/**
	 * May return null until a fix arrives, or after a provider is disabled.
	 */
	public Location getLocation()
	{
		return location;
	}
	
	/**
	 * @return 当前位置服务提供方
	 */
	private String getProvider()
	{
		// Prefers a fine-accuracy, low-power provider with altitude. Only enabled providers are
		// considered.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		return locationManager.getBestProvider(criteria, true);
	}
}
