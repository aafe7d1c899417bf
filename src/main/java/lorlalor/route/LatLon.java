package lorlalor.route;

/**
 * A position in degrees.
 */
public class LatLon
{
	public double lat;
	public double lon;

	public LatLon(double lat, double lon)
	{
		this.lat = lat;
		this.lon = lon;
	}
}
