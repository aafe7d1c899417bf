/*
 * Describes one map: its image file, the latitude and longitude at its edges, the allowed zoom
 * steps, a line colour and its IP location rules. A spec is built either from values or from the
 * single comma-separated line that toString writes. The zoom list and the rules use their own
 * ';'-based forms, which hold no commas, so they fit inside that line.
 */
package lorlalor.route;

import java.awt.Color;
import java.util.StringTokenizer;

public class MapSpec implements Cloneable
{
    public String id;
    public String name;
    public String imageFile;
    public boolean isWorldMap;
    public double lat1;
    public double lat2;
    public double lon1;
    public double lon2;
    public double[] zooms;
    public boolean isSystem;
    public Color lineColour;
    public MapPointsRules rules;
    
    public MapSpec(String id, String name, String imageFile, boolean isWorldMap, 
            double lat1, double lat2, double lon1, double lon2, 
            double[] zooms, Color lineColour, MapPointsRules rules, boolean isSystem)
    {
        this.id = id;
        this.name = name;
        this.imageFile = imageFile;
        this.isWorldMap = isWorldMap;
        this.lat1 = lat1;
        this.lat2 = lat2;
        this.lon1 = lon1;
        this.lon2 = lon2;
        this.zooms = zooms;
        this.lineColour = lineColour;
        this.rules = rules;
        this.isSystem = isSystem;
    }
    
    public MapSpec(String sDef)
    {
        // Fields come in this order: name, imageFile, isWorldMap, lat1, lat2, lon1, lon2, zooms,
        // colour, rules, then an optional id, and a value that contains a comma splits into two
        // fields.
        StringTokenizer parts = new StringTokenizer(sDef, ",");
        // A missing or unparsable field stops parsing, leaving that field and all later ones at
        // their defaults of null, false or 0.
        try
        {
            isSystem = false;
            name = parts.nextToken();
            imageFile = parts.nextToken();
            isWorldMap = "true".equals(parts.nextToken());
            lat1 = Double.valueOf(parts.nextToken()).doubleValue();
            lat2 = Double.valueOf(parts.nextToken()).doubleValue();
            lon1 = Double.valueOf(parts.nextToken()).doubleValue();
            lon2 = Double.valueOf(parts.nextToken()).doubleValue();
            zooms = exp(parts.nextToken());
            lineColour = parseColour(parts.nextToken());
            rules = new MapPointsRules(parts.nextToken());
            // A line without an id field gets a new one from route.generateUID.
            id = parts.hasMoreTokens() ? parts.nextToken() : route.generateUID();
        }
        catch (Exception e)
        {}
    }
    
    public Color parseColour(String sColour)
    {
        if ("null".equals(sColour))
            return null;
        try
        {
            // Reads the signed integer that toString takes from getRGB, so opaque colours arrive
            // as negative numbers, and Color(int) uses only the low 24 bits as RGB.
            return new Color(Integer.parseInt(sColour));
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public String toString()
    {
        // A null colour is written as the word null and null rules as an empty rule set, and
        // parseColour and MapPointsRules read both back.
        return new StringBuilder().append(name)
            .append(",").append(imageFile)
            .append(",").append(isWorldMap)
            .append(",").append(lat1)
            .append(",").append(lat2)
            .append(",").append(lon1)
            .append(",").append(lon2)
            .append(",").append(exp(zooms))
            .append(",").append(lineColour == null ? "null" : String.valueOf(lineColour.getRGB()))
            .append(",").append(rules == null ? new MapPointsRules() : rules)
            .append(",").append(id).toString();
    }
    
    private String exp(double[] zooms)
    {
        if (zooms == null) 
            return "";
        
        StringBuffer zoom = new StringBuffer();
        for (int nAt = 0; nAt < zooms.length; nAt++)
        {
            if (nAt != 0) zoom.append(";");
            zoom.append(zooms[nAt]);
        }        
        return zoom.toString();
    }
    
    /**
     * Splits a ';'-separated list such as 0.2;0.45;1.0 into doubles, and an empty string gives an
     * empty array.
     */
    private double[] exp(String zooms)
    {
        StringTokenizer z = new StringTokenizer(zooms, ";");
        double[] szoom;
        szoom = new double[z.countTokens()];
        for (int nAt = 0; nAt < szoom.length; nAt++)
            szoom[nAt] = Double.valueOf(z.nextToken()).doubleValue();
        return szoom;
    }
    
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone shares the zooms array and the colour, while rules is cloned, or replaced by
        // an empty set when null.
        MapSpec copy = (MapSpec)super.clone();
        copy.rules = copy.rules == null ? new MapPointsRules() : (MapPointsRules)copy.rules.clone();
        return copy;
    }
}
