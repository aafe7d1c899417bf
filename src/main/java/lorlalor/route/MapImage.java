/*
 * Holds one map picture at a zoom factor and converts between latitude/longitude and pixel
 * positions on it. The constructor loads the source named by the spec's image file: a WMFImage for
 * .wmf and .vrm files, or an AWT image otherwise. makeImage then renders or scales that source
 * into m_img at m_zoom. The scaled-size getters, the coordinate conversions and getBestZoom all
 * read the same zoom and source, so setZoom is the way to keep m_img in step with m_zoom.
 */
package lorlalor.route;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class MapImage
{
    private MapSpec m_spec;
    private double m_zoom;
    private Image m_img;
    /**
     * Set when the rendered or scaled image could not be produced; getBestZoom then answers 0.
     */
    private boolean m_bProblem;
    /**
     * The constructor sets exactly one of m_wmfOriginal and m_imgOriginal, and the size getters
     * test m_wmfOriginal for null to pick between them.
     */
    private WMFImage m_wmfOriginal;
    private Image m_imgOriginal;
    private Color m_cBackground;
    
    public MapImage(MapSpec spec, double zoom, double wantedLineWidthMetres, double expPoleWidth) { this(spec, zoom, null); }
    public MapImage(MapSpec spec, double zoom, double wantedLineWidthMetres, double expPoleWidth, Color cBackgnd) { this(spec, zoom, cBackgnd); }
    public MapImage(MapSpec spec, double zoom)
    { this(spec, zoom, null); }
        
    public MapImage(MapSpec spec, double zoom, Color cBackground)
    {
        m_spec = spec;
        m_zoom = zoom;
        m_cBackground = cBackground;
        
        // This spec is matched by name before the extension checks, and its vector source gets a
        // fixed remapping of five listed colours onto a single colour.
        if (m_spec.name.equals("Blue Political World"))
        {
            m_wmfOriginal = new WMFImage(m_spec.imageFile, true);
            m_wmfOriginal.setColourMap("244,187,168=198,198,255;210,204,179=198,198,255;249,217,180=198,198,255;" +
                    "168,214,190=198,198,255;196,229,250=198,198,255");
        }
        else if (m_spec.imageFile.toLowerCase().endsWith(".wmf"))
            m_wmfOriginal = new WMFImage(m_spec.imageFile, false);
        else if (m_spec.imageFile.toLowerCase().endsWith(".vrm"))
            m_wmfOriginal = new WMFImage(m_spec.imageFile, true);
        else
        {
            m_imgOriginal = Toolkit.getDefaultToolkit().getImage(m_spec.imageFile);                    
            // Toolkit images load asynchronously and getWidth(null) reports -1 until loading
            // finishes, so the wait has to come before any size query.
            route.waitForImage(m_imgOriginal);
        }
    }
    
    public void makeImage()
    {
        String fileName = m_spec.imageFile.toLowerCase();
        
        if (fileName.endsWith(".wmf") || fileName.endsWith(".vrm"))
        {
            // Vector sources are redrawn at base size times m_zoom; for example, base 1000x500 at
            // zoom 0.2 gives a 200x100 image, and a null result marks a problem.
            m_img = m_wmfOriginal.paintImage( (int)(m_wmfOriginal.getBaseWidth()*m_zoom),  (int)(m_wmfOriginal.getBaseHeight()*m_zoom), m_zoom, m_cBackground);
            m_bProblem = (m_img == null);
        }
        else
        {
            // At zoom 1 the original is reused as it is rather than rescaled.
            Image img = m_zoom == 1 ?
                    m_imgOriginal :
                    m_imgOriginal.getScaledInstance((int)(m_imgOriginal.getWidth(null)*m_zoom), (int)(m_imgOriginal.getHeight(null)*m_zoom),Image.SCALE_DEFAULT);
            
            route.waitForImage(img);
            // A size of -1 after waiting means the image never loaded, and with |= the flag stays
            // raised on later rebuilds.
            m_bProblem |= (img.getHeight(null) == -1 || img.getWidth(null) == -1);
            m_img = img;      
        }        
    }    
    
    public int getOriginalWidth()
    { return m_wmfOriginal == null ? m_imgOriginal.getWidth(null) : m_wmfOriginal.getBaseWidth(); }
    
    public int getOriginalHeight()
    { return m_wmfOriginal == null ? m_imgOriginal.getHeight(null) : m_wmfOriginal.getBaseHeight(); }
    
    /**
     * Once makeImage has run, this returns the real image size; before that it returns the source
     * base size times m_zoom, truncated.
     */
    public int getScaledWidth()
    {
        if (m_img != null)
            return m_img.getWidth(null);
        else
            return (int)((m_wmfOriginal == null ? m_imgOriginal.getWidth(null) : m_wmfOriginal.getBaseWidth())*m_zoom);            
    }
    
    public int getScaledHeight()
    {
        if (m_img != null)
            return m_img.getHeight(null);
        else
            return (int)((m_wmfOriginal == null ? m_imgOriginal.getHeight(null) : m_wmfOriginal.getBaseHeight())*m_zoom);            
    }
    
    public Image getImage() { return m_img; }
    
    public boolean isProblem() { return m_bProblem; }
    
    public void cleanup()
    {
        if (m_img != null)
            m_img.flush();
    }
    
    //can this image be sped up by using direct paint
    public boolean canDirectPaint()
    {
        String fileName = m_spec.imageFile.toLowerCase();        
        return fileName.endsWith(".wmf") || fileName.endsWith(".vrm");
    }

    /**
     * Paints the vector source straight onto g through a rectangle whose size is the requested
     * span divided by the zoom, converting screen pixels back to base units; for example, a
     * 400-pixel span at zoom 0.5 gives width 800, and the method needs a vector source.
     */
    public void directPaint(Graphics g, int nx1, int ny1, int nx2, int ny2)
    {
        m_wmfOriginal.paintWMF(g, new Rectangle(0,0, (int)((nx2-nx1)/m_zoom),(int)((ny2-ny1)/m_zoom)), m_zoom);    
    }
    
    /**
     * m_img is rebuilt only if an image already exists, so a zoom set before the first makeImage
     * only changes what the scaled-size getters compute.
     */
    public void setZoom(double newZoom)
    {
        if (m_zoom != newZoom)
        {
            m_zoom = newZoom;
            if (m_img != null)
                makeImage();
        }
    }
        
    public Point latLonToPixel(double dLon, double dLat)
    {
        // The mapping is linear between the spec's bounds, with propX 0 at lon1 and 1 at lon2; for
        // example, lon1 -180, lon2 180, dLon 0 and scaled width 2000 give x 1000, and row 0
        // corresponds to lat1.
        double propX = (dLon-m_spec.lon1)/(m_spec.lon2-m_spec.lon1);
        double propY = (dLat-m_spec.lat1)/(m_spec.lat2-m_spec.lat1);
        return new Point((int)(propX*getScaledWidth()), (int)(propY*getScaledHeight()));                
    }
    
    public double[] pixelToLatLon(int nX, int nY)
    {
        int nWidth = getScaledWidth();
        int nHeight = getScaledHeight();
        double[] d = new double[2];
        // This is the inverse of latLonToPixel without its truncation, so a round trip can shift a
        // point by up to one pixel.
        d[0] = ((double)nX/nWidth)*(m_spec.lon2-m_spec.lon1)+m_spec.lon1;
        d[1] = ((double)nY/nHeight)*(m_spec.lat2-m_spec.lat1)+m_spec.lat1;
        return d;
    }
    
    public int getBestZoom(int nWidth, int nHeight, LatLon[] areaLatLons)
    {
        if (!m_bProblem)
        {
            int nImageWidth = getScaledWidth();
            int nImageHeight = getScaledHeight();
            // Each value is the area's share of the map in pixels, capped at the whole image, then
            // divided by m_zoom to get its size at zoom 1; for example, width 1000 at zoom 0.5
            // with the area spanning half the longitude range gives min(1000, 500)/0.5 = 1000.
            double dZoomedWidth = Math.min(nImageWidth,((nImageWidth)*(areaLatLons[1].lon-areaLatLons[0].lon)/(m_spec.lon2-m_spec.lon1)))/m_zoom;
            double dZoomedHeight = Math.min(nImageHeight,((nImageHeight)*(areaLatLons[1].lat-areaLatLons[0].lat)/(m_spec.lat2-m_spec.lat1)))/m_zoom;
            
            int nBestZoom = 0;
            double[] zooms = m_spec.zooms;
            // Keeps the last index whose zoomed area still fits within nWidth by nHeight and stops
            // at the first one that does not, so zooms is expected in ascending order; with 1000
            // from above, zooms {.2, .45, 1} and nWidth 800, the sizes 200 and 450 fit but 1000
            // does not, so 1 is returned, and 0 is returned even when index 0 does not fit.
            for (int nZoom = 0; nZoom < zooms.length; nZoom++)
            {
                double dNewZoomedWidth = dZoomedWidth*zooms[nZoom];
                double dNewZoomedHeight = dZoomedHeight*zooms[nZoom];
                if (dNewZoomedWidth > nWidth || dNewZoomedHeight > nHeight)
                    break;
                else
                    nBestZoom = nZoom;                             
            }
            return nBestZoom;
        }
        else
            return 0;
    }
}
