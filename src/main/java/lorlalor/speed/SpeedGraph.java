package lorlalor.speed;

import com.visualware.awt.GIF;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;

import myspeedserver.server.Boot;

/**
 * Renders transfer samples as a GIF. m_ms holds cumulative sample times and m_bytes the bytes in
 * each sample, with matching indices.
 */
public class SpeedGraph
    {
    /**
     * Assumed to be increasing. Its last value sets the span of the time axis.
     */
    private int[] m_ms;
    private int[] m_bytes;
    /**
     * Colours for the bands: red for poor, orange for middling and green for good.
     */
    private static final int C_RED = 0xee9a8f;
    private static final int C_ORANGE = 0xe5e88a;
    private static final int C_GREEN = 0x92d46a;

    /**
     * Creates a graph for the given samples.
     * @param ms the sample times in milliseconds
     * @param bytes the bytes transferred per sample
     */
    public SpeedGraph(int[] ms, int[] bytes)
        {
        // The arrays are kept as passed in, not copied, so later changes by the caller show up in
        // the graph.
        m_ms = ms;
        m_bytes = bytes;
        }

    /**
     * Draws the graph and encodes it as a GIF.
     * @param width image width
     * @param height image height
     * @param bSpeed draw the transfer speed
     * @param bPause draw the pauses
     * @return the GIF image bytes, or null if no image could be created
     */
    public byte[] drawSpeedGraph(int width, int height, boolean bSpeed, boolean bPause)
        {
        // create image
        Image img = createImage(width, height);

        // if we exist
        if(img != null)
            {
            // draw plot
            Graphics gr = img.getGraphics();
            drawGraph(gr, width, height, bSpeed, bPause);
            gr.dispose();

            // encode GIF
            byte[] gif = GIF.encode(img, getColours());

            // kill image
            img.flush();

            // return image
            return gif;
            }

        // not possible
        return null;
        }

    /**
     * Gets the colour pallete.
     * @return the pallete for the plot
     */
    private static int[] getColours()
        {
        // get colours
        int[] colours = new int[256];

        // add basic colours
        colours[0] = 0x7f7fff; // body
        // Palette order matters: GIF.encode receives these entries as the colour table.
        colours[1] = 0xff0000; // red pause line
        colours[2] = 0xff7f7f; // red pause dotted line
        colours[3] = 0xffffff; // white
        colours[4] = Color.gray.getRGB(); // gray

        // background and inactive line
        colours[5] = 0xffeeee; // pale red
        colours[6] = 0xeeeeff; // pale blue

        // red to orange colour gradient
        for(int n = 7; n < 131; n++)
            {
            // get positive gradient
            colours[n] = midColour(C_RED, C_ORANGE, (double)(n - 3) / 125).getRGB();
            }

        // green to orange colour gradient
        for(int n = 131; n < 256; n++)
            {
            // get positive gradient
            colours[n] = midColour(C_GREEN, C_ORANGE, (double)(n - 130) / 125).getRGB();
            }

        // return colour map
        return colours;
        }

    /**
     * gets an image object from the host operating system. Uses
     * <code>Boot.getAppFrame()</code> to access the application frame in which to use to
     * create an image.
     * @param width width of the image
     * @param height height of the image
     * @return image object for width and height specified
     */
    private Image createImage(int width, int height)
        {
        // new image
        Image img = null;

        // use BufferedImage through reflection when available, otherwise fall back to
        // creating the image from a frame
        try
            {
            // try BufferedImage
            Class biClass = Class.forName("java.awt.image.BufferedImage");
            // Type 2 is BufferedImage.TYPE_INT_ARGB. Reflection avoids a compile-time link to
            // BufferedImage, and the Frame route below is used only when it fails.
            if(biClass != null)
                {
                // get (width, height, type) constructor
                Class[] args = new Class[]
                    { Integer.TYPE, Integer.TYPE, Integer.TYPE };
                Constructor constructor = biClass.getConstructor(args);

                // create image of type TYPE_INT_ARGB
                Object[] values = new Object[]
                    { new Integer(width), new Integer(height), new Integer(2) };
                img = (Image)constructor.newInstance(values);
                }
            }
        catch(Exception e)
            {
            }

        // work-around with Frame
        if(img == null)
            {
            // ignore any failure
            try
                {
                // get the applications frame
                Frame frame = Boot.getAppFrame();
                // Marks a hidden Frame made only to get an image, so it can be disposed of
                // afterwards.
                boolean bTempFrame = false;

                // current gui
                if(frame == null || !frame.isVisible())
                    {
                    // make one
                    frame = new Frame();

                    // show at least once
                    frame.show();

                    // cleanup next
                    bTempFrame = true;
                    }

                // create image buffer
                img = frame.createImage(width, height);

                // reset
                if(bTempFrame)
                    {
                    // not active
                    frame.hide();

                    // get rid of it
                    frame.dispose();
                    }
                }
            catch(Exception e)
                {
                }
            }
        return img;
        }

    /**
     * Draws the actual image plot graph.
     * 
     * @param g graphic context
     * @param totw total width of the image
     * @param toth total height of the image
     * @param bSpeed show download speed or not
     * @param bPause show pause duration or not
     */
    private void drawGraph(Graphics g, int totw, int toth, boolean bSpeed, boolean bPause)
        {
        // need graphics context for font sizes
        FontMetrics fm = g.getFontMetrics();
        int hfont = fm.getHeight();
        // The width of an 8-character label sets the left and right margins. The top takes two
        // font heights and the bottom leaves room for the two axis label rows.
        int wfont = fm.stringWidth("XXXXXX.X");

        // get the drawing rectangle
        Rectangle r = new Rectangle(wfont, hfont * 2, totw - wfont * 2, toth - hfont * 5);

        // last time is end time
        int nTimeMax = m_ms != null && m_ms.length > 0 ? m_ms[m_ms.length - 1] : 0;

        // flag if pause data is not shown
        boolean bNoPause = !bPause;

        // some colours to use
        Color blue_hex = new Color(0x7f7fff);
        Color red_hex = new Color(0xff7f7f);

        // background
        g.setColor(Color.white);
        g.fillRect(0, 0, totw, toth);

        // border
        g.setColor(Color.gray);
        g.drawRect(r.x, r.y, r.width, r.height);

        // milliseconds per sample
        int nsz = 20;

        // get the time scalar for displaying the time sequence
        double nTimeScalar = r.width / ((double)nTimeMax / nsz);

        // x offset of the plot
        int ox = 0;

        // clip rectangle
        g.clipRect(r.x, r.y, r.width, r.height);

        // move the origin to the plot area
        g.translate(r.x, r.y);

        // get the spectrum of values
        // peak speed to start
        int nhigh = 1;
        // nlow starts at 0 and only ever falls, so for non-negative byte counts it stays 0 and the
        // axis sits at the bottom of the plot.
        int nlow = 0;

        // get dynamic range
        for(int n = 0; m_ms != null && n < m_ms.length - 1; n++)
            {
            // higest bps and lowest size during each sample
            nhigh = Math.max(nhigh, 8 * m_bytes[n] / 
                    (n > 0 && n < m_ms.length ? Math.max(1, (m_ms[n + 1] - m_ms[n - 1]) / 2) : nsz));

            // get lowest size
            nlow = Math.min(nlow, m_bytes[n]);
            }

        // pause scale (at least 50 ms) and longest pause
        int nPauseHigh = 50;
        // A minimum of 50 ms keeps short pauses from filling the whole height and avoids division
        // by a tiny scale.
        int nPauseMax = 0;

        // get dynamic pause range
        if(!bNoPause && m_ms != null)
            {
            // for pervious and this
            for(int n = -1; n < m_ms.length - 1; n++)
                {
                // higest pause value
                nPauseHigh = Math.max(nPauseHigh, m_ms[n + 1] - (n < 0 ? 0 : m_ms[n]));
                // The first gap is measured from time 0 to m_ms[0].
                nPauseMax = Math.max(nPauseMax, m_ms[n + 1] - (n < 0 ? 0 : m_ms[n]));
                }
            }

        // center the y-values for the y-axis
        int nZeroOffset = (nlow * r.height) / (nhigh - nlow);
        // Shifts the zero line up by the share of the range below zero. With nlow = 0 the shift is
        // 0.
        Point last = null;

        // reset clip for axis using graphic translation
        g.setClip(-r.x, -r.y, totw, toth);

        // x-axis
        g.setColor(Color.gray);
        g.drawLine(0, nZeroOffset + r.height, r.width, nZeroOffset + r.height);

        // start and end
        int xstart = (int)(-ox * nsz / nTimeScalar);
        int width = (int)(r.width * nsz / nTimeScalar);
        int xend = xstart + width;

        // the interval for the x-axis labels
        int[] intervals = new int[]
            { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };

        // get ideal granularity for the label width
        int wlabel = fm.stringWidth("XXXX");
        // The time per label slot. For example, 2000 ms over 400 / 40 = 10 slots gives 200, which
        // is then rounded up to the next step in the table.
        int i_xinterval = width / (r.width / wlabel);

        // get nearest interval
        for(int n = 0; n < intervals.length; n++)
            {
            // ok interval
            if(intervals[n] > i_xinterval)
                {
                i_xinterval = intervals[n];
                break;
                }
            }

        // mark axis
        for(int n = Math.max(0, i_xinterval * (int)Math.ceil((double)xstart / i_xinterval));
                n <= xend; n += i_xinterval)
            {
            // the position for the x-value
            int x = ox + (int)(n * nTimeScalar / nsz);

            // width for centering
            int swidth = fm.stringWidth("" + n);

            // ticker
            g.drawLine(x, r.height, x, r.height + 2);

            // label
            g.drawString("" + n, x - swidth / 2, r.height + fm.getAscent() + 2);
            }

        // time axis interval
        String timeLabel = "Time (ms)";
        int swidth = fm.stringWidth(timeLabel);

        // time label
        g.drawString(timeLabel, r.width / 2 - swidth / 2, r.height + fm.getAscent() + 2 + fm.getHeight());

        // bps colour bands
        if(bSpeed)
            {
            int nMiddleDown = (nZeroOffset + r.height);
            // Band edges at 50, 500 and 2000 kbit/s, given as pixel heights measured up from the
            // zero line.
            int nBottom_bad = (nZeroOffset + r.height) - r.height * 50 / (nhigh - nlow);
            int nBottom_badg = (nZeroOffset + r.height) - r.height * 500 / (nhigh - nlow);
            int nBottom_good = (nZeroOffset + r.height) - r.height * 2000 / (nhigh - nlow);

            // positive range, above the axis
            drawColourBar(g, -r.x, 0, r.x - 1, Math.min(nMiddleDown, r.height), nBottom_good, nBottom_badg,
                    nBottom_bad);

            // negative range, below the axis
            nBottom_bad = (nZeroOffset + r.height) - r.height * -50 / (nhigh - nlow);
            nBottom_badg = (nZeroOffset + r.height) - r.height * -500 / (nhigh - nlow);
            nBottom_good = (nZeroOffset + r.height) - r.height * -2000 / (nhigh - nlow);
            drawColourBar(g, -r.x, Math.min(nMiddleDown, r.height), r.x - 1, r.height - Math.min(nMiddleDown, r.height),
                    nBottom_good, nBottom_badg, nBottom_bad);

            // string
            String txt = "Transfer speed (bps)";

            // set colour
            g.setColor(blue_hex);

            // width for centering
            swidth = fm.stringWidth(txt);

            // draw it
            g.drawString(txt, Math.max(-r.x, -swidth / 2), -fm.getHeight() + fm.getAscent() / 2);

            // some log intervals now
            double[] intervalsbps = new double[]
                { 0.1, 0.2, 0.5, 1.0, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000,
                        100000, 200000, 500000, 1000000, 2000000, 5000000, 10000000 };

            // interval
            double i_intervalbps = (double)(nhigh - nlow) / (r.height / (hfont + 10));

            // get nearest interval
            for(int n = 0; n < intervalsbps.length; n++)
                {
                // ok interval
                if(intervalsbps[n] > i_intervalbps)
                    {
                    i_intervalbps = intervalsbps[n];
                    break;
                    }
                }

            // mark axis
            for(double n = nlow + Math.abs(nlow % i_intervalbps); n <= nhigh; n += i_intervalbps)
                {
                // the label
                txt = i_intervalbps >= 1.0 ? toSI((long)n * 1000) : "" + ((int)(100 * n) / 100.0);

                // set colour
                g.setColor(blue_hex);

                // the position for the y-value
                int y = (nZeroOffset + r.height) - (int)((n * r.height) / (nhigh - nlow));

                // width for centering
                swidth = fm.stringWidth(txt);

                // label
                g.drawString(txt, -3 - swidth, y + fm.getAscent() / 2);

                // ticker
                g.drawLine(-2, y, 0, y);

                // qualify dotted line
                if(y < r.height)
                    {
                    // set colour
                    g.setColor(new Color(0xeeeeff));

                    // draw dots
                    drawHorzDottedLine(g, 1, r.width, y, 1, 0, 1);
                    }
                }
            }

        // pause ms rectangular line or bar graph
        if(bPause && !bNoPause && nPauseHigh > 0)
            {
            // pause axis on the left when no speed is drawn, otherwise on the right
            boolean bLeft = !bSpeed;

            // scale maximum
            int nMax = nPauseHigh;

            // Pause band edges at 300 ms, 75 ms and 0 ms, given as pixel heights on the pause
            // scale. Longer pauses are shaded as worse.
            int nBad = (r.height) - r.height * 300 / nMax;
            int nBadg = (r.height) - r.height * 75 / nMax;
            int nGood = (r.height) - r.height * 0 / nMax;

            // pos or neg colour bars pause graph
            drawColourBar(g, bLeft ? -r.x : r.width + 1, 0, bLeft ? r.x - 1 : totw - r.width, r.height, nGood, nBadg,
                    nBad);

            // set colour
            g.setColor(Color.red);

            // string
            String txt = "Pause (ms)";

            // width for centering
            swidth = fm.stringWidth(txt);

            // draw it in the middle
            g.drawString(txt, bLeft ? Math.max(-r.x, -swidth / 2) : Math.min(r.x + totw - swidth, r.width - swidth / 2),
                    -fm.getHeight() + fm.getAscent() / 2);

            // log intervals
            int[] intervalsms = new int[]
                { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };

            // interval ms
            int i_intervalms = nMax / (r.height / (hfont + 10));

            // get nearest interval
            for(int n = 0; n < intervalsms.length; n++)
                {
                // ok interval
                if(intervalsms[n] > i_intervalms)
                    {
                    i_intervalms = intervalsms[n];
                    break;
                    }
                }

            // mark axis
            for(int n = 0; n <= nMax; n += i_intervalms)
                {
                // the label
                txt = "" + n;

                // the position for the y-value
                int y = r.height - r.height * n / nMax;

                // set colour
                g.setColor(Color.red);

                // label
                g.drawString(txt, bLeft ? -3 - fm.stringWidth(txt) : r.width + 3, y + fm.getAscent() / 2);

                // ticker
                g.drawLine(bLeft ? -2 : r.width, y, bLeft ? 0 : r.width + 2, y);

                // dotted line colour
                if(y < r.height)
                    {
                    // set colour
                    g.setColor(new Color(0xffeeee));

                    // draw dots
                    drawHorzDottedLine(g, 1, r.width, y, 1, 0, 1);
                    }
                }
            }

        // show pause red band
        if(bPause && !bNoPause && nPauseMax > 0)
            {
            // set colour
            g.setColor(red_hex);

            // bottom & top
            int nBottom = r.height - r.height * nPauseMax / nPauseHigh;
            // A dashed marker at the height of the longest pause, made of 6 px dashes with 9 px
            // gaps.
            drawHorzDottedLine(g, 0, r.width + 10, nBottom, 2, 6, 9);
            }

        // sample index
        int i = 0;

        // body colour
        g.setColor(blue_hex);

        // draw graph
        if(bSpeed)
            {
            // start of the time window
            int ms = 0;

            // draw graph
            while(m_ms != null && i < m_ms.length - 1)
                {
                // average power
                double average = 0.0;
                // Averages the speed of the samples inside each 20 ms window and draws one point
                // per window.
                int tsamples = 0;

                // index at the end of this time window
                int nlevel = timeTo(i, ms + nsz);

                // read samples
                for(int n = i; nlevel >= 0 && n < Math.min(m_ms.length, nlevel); n++)
                    {
                    // acumulate bps
                    average += 8 * m_bytes[n] / (n > 0 && n < m_ms.length ? Math.max(1, (m_ms[n + 1] - m_ms[n - 1]) / 2) : nsz);

                    // get total samples
                    tsamples++;
                    }

                // only when we have samples in this time window
                if(tsamples > 0)
                    {
                    // work out average
                    average /= Math.max(tsamples, 1);

                    // the position for the x-value
                    int x = ox + (int)(m_ms[i] * nTimeScalar / nsz);

                    // see if we are in the rnage
                    int y = (nZeroOffset + r.height) - (int)((average * r.height) / (nhigh - nlow));

                    // draw horizontal line
                    if(last != null)
                        {
                        g.drawLine(last.x, last.y, x, y);
                        }

                    // new line
                    last = new Point(x, y);
                    }

                // move on to the next time window
                i = nlevel == -1 ? i : nlevel;
                // Advances whether or not the window held samples, so gaps in the data are skipped
                // 20 ms at a time.
                ms += nsz;
                }
            }

        // red level
        g.setColor(red_hex);

        // draw pause
        if(bPause && !bNoPause && m_ms != null)
            {
            // Starts at -1 so the first step measures the gap from time 0. This produces the
            // stepped pause trace.
            int idx = -1;
            last = null;

            // draw graph
            while(nPauseHigh > 0 && idx < m_ms.length - 1)
                {
                // get x of end position
                int n = idx < 0 ? 0 : timeTo(idx, m_ms[idx] + nsz);

                // duration
                int nLongest = 1;

                // longest pause in this window
                for(int k = idx; k < m_ms.length - 1 && k < n; k++)
                    {
                    // The step height is the longest gap in the window, never below 1 ms.
                    nLongest = Math.max(nLongest, m_ms[k + 1] - (k < 0 ? 0 : m_ms[k]));
                    }

                // the position for the x-value
                int x = ox + (int)((idx < 0 ? 0 : m_ms[idx]) * nTimeScalar / nsz);

                // see if we are in the rnage
                int y = r.height - r.height * nLongest / nPauseHigh;

                // draw horizontal and vertical line
                if(last != null)
                    {
                    g.drawLine(last.x, last.y, x, last.y);
                    g.drawLine(x, last.y, x, y);
                    }

                // new line
                last = new Point(x, y);

                // update idx
                idx = n;

                // stop when no further index was found
                if(n < 0)
                    {
                    // timeTo returns -1 when the current time already passes the target. Without
                    // this break the loop would restart at -1.
                    break;
                    }
                }
            }
        }

    /**
     * Converts a long value to use SI units.
     * @param val the byte value of the current value
     * @return the String SI unit based value
     */
    private static String toSI(long val)
        {
        // strings
        String[] units = new String[]
            { "", "k", "M", "G", "T" };

        // divide by 1000 per iteration
        long divisor = 1;
        // Steps by 1000 up to T at most. For example, 1234567 gives divisor 1000000, which becomes
        // "1.23M".
        int index;

        // read in all units
        for(index = 0; index < units.length - 1 && val / divisor >= 1000; divisor *= 1000, index++) ;

        // return string
        if(val / divisor > 100)
            {
            return (val / divisor) + units[index];
            }
        else if(val / divisor > 10)
            {
            // Values from 11 to 100 keep one decimal, and values up to 10 keep two.
            return (val * 10 / divisor) / 10.0 + units[index];
            }
        else
            {
            return (val * 100 / divisor) / 100.0 + units[index];
            }
        }

    /**
     * Draws a horizontal dotted line.
     * @param g graphic context
     * @param xa start x
     * @param xb end x
     * @param y y position
     * @param ysize line thickness
     * @param ls length of each dash
     * @param space gap added between dashes
     */
    private void drawHorzDottedLine(Graphics g, int xa, int xb, int y, int ysize, int ls, int space)
        {
        // draws either a dotted
        boolean draw = true;
        // draw never changes, so every dash is drawn. Each dash is ls px long and the next one starts
        // ls + space px later.
        for(int x = xa; x < xb; x += ls + space)
            {
            // only draw if there is a count
            if(draw)
                {
                // draw line
                for(int nSize = 0; nSize < ysize; nSize++)
                    {
                    // draw line
                    g.drawLine(x, y + ysize / 2 - nSize, x + ls, y + ysize / 2 - nSize);
                    }
                }
            }
        }

    /**
     * Draws a colour bar scalar.
     * @param g graphic context
     * @param xa start x
     * @param ya start y
     * @param xb bar width
     * @param yb bar height
     * @param low y position of the low mark
     * @param med y position of the middle mark
     * @param high y position of the high mark
     */
    private void drawColourBar(Graphics g, int xa, int ya, int xb, int yb, int low, int med, int high)
        {
        // The marks may come in either order. high0 is always the smaller y and low0 the larger,
        // and the colours beyond each end swap to match.
        for(int n = ya; n < ya + yb; n++)
            {
            // get positive gradient
            int low0 = Math.max(high, low);
            // When med lies outside the range between the two marks, the rows past it fall through
            // both gradients and keep the previous colour.
            int med0 = med;
            int high0 = Math.min(high, low);

            // colour beyond the larger mark
            int sel_color = high > low ? C_RED : C_GREEN;

            // middle
            int color = C_ORANGE;

            // colour before the smaller mark
            int endcolor = high > low ? C_GREEN : C_RED;

            // before the smaller mark
            if(n < high0)
                {
                // get color
                g.setColor(new Color(endcolor));
                }
            // beyond the larger mark
            else if(n > low0)
                {
                // Rows between the marks blend through orange. The fraction runs from 0 to 1
                // across each half.
                g.setColor(new Color(sel_color));
                }
            // between the smaller mark and the middle
            else if(n <= med0 && n >= high0)
                {
                // get positive gradient
                g.setColor(
                        midColour(endcolor, color, (double)(n - high0) / (med0 - high0)));
                }
            // between the middle and the larger mark
            else if(n <= low0 && n >= med0)
                {
                // get positive gradient
                g.setColor(
                        midColour(color, sel_color, (double)(n - med0) / (low0 - med0)));
                }

            // fill bar
            g.drawLine(xa, n, xa + xb, n);
            }
        }

    /**
     * Gets an int value middle colour from two other colours.
     * @param lowerc the colour at 0
     * @param higherc the colour at 1
     * @param value the position between the colours
     * @return the interpolated colour
     */
    private static Color midColour(int lowerc, int higherc, double value)
        {
        // instant returns
        if(value < 0)
            {
            // Positions below 0 or above 1 are clamped to the end colours, so no RGB channel
            // leaves the 0–255 range.
            return new Color(lowerc);
            }
        else if(value > 1)
            {
            return new Color(higherc);
            }

        // get colours in a loop
        int[] rgb = new int[]
            { (lowerc & 0xff0000) >> 16, (lowerc & 0xff00) >> 8, lowerc & 0xff };
        int[] rgb_2 = new int[]
            { (higherc & 0xff0000) >> 16, (higherc & 0xff00) >> 8, higherc & 0xff };

        // rgb gradient
        int r = (int)(rgb[0] + (rgb_2[0] - rgb[0]) * value);
        // Linear interpolation per channel. For example, 0x92 to 0xe5 at 0.5 gives 146 + 83 × 0.5
        // = 187.
        int g = (int)(rgb[1] + (rgb_2[1] - rgb[1]) * value);
        int b = (int)(rgb[2] + (rgb_2[2] - rgb[2]) * value);

        // return middle colour
        return new Color(r, g, b);
        }

    /**
     * Gets the array index for <code>m_ms[]</code> where the time first exceeds
     * <code>nVal</code>.
     * @param nIndex Start index in buffer.
     * @param nVal The time value to search for in the array
     * @return The first index whose time exceeds <code>nVal</code>, <code>-1</code> if
     *         the time at <code>nIndex</code> already exceeds it, or the last index if no
     *         time exceeds it.
     */
    private int timeTo(int nIndex, long nVal)
        {
        // up to nVal in the m_ms array
        for(int i = nIndex; m_ms != null && i < m_ms.length; i++)
            {
            // returns nVal index
            if(m_ms[i] > nVal)
                {
                // already past nVal at the start index
                return i == nIndex ? -1 : i;
                }
            }

        // overshot
        return m_ms.length - 1;
        }
    }
