/* Stand-in for the host server's GeoObject: a place, as NetWhois reads it from the GeoFile. */
package myspeedserver.server;

public class GeoObject
{
	public static final GeoObject NULLGEO = new GeoObject(null,null,null,null);

	private String m_placeKey;
	private double[] m_latLon;
	private String m_description;
	private String m_shortName;

	public GeoObject(String placeKey, double[] latLon, String description, String shortName)
	{
		m_placeKey = placeKey;
		m_latLon = latLon;
		m_description = description;
		m_shortName = shortName;
	}

	public String getPlaceKey() { return m_placeKey; }
	public boolean isAuthoritative() { return true; }
	public double[] getLatLon() { return m_latLon; }
	public String getDescription() { return m_description; }
	public String getShortName() { return m_shortName; }
}
