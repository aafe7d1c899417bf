/*
 * Renders jitter and packet-loss samples as a GIF chart: drawVoIPGraph makes an off-screen image,
 * drawGraph paints it, and the image is encoded to bytes. The constructor arrays run in parallel,
 * one jitter value and one loss flag per sample, and a sample with no matching flag counts as not
 * lost. drawGraph lays out a plot inside text margins, then draws the sample axis, an optional
 * jitter axis with a colour band, an optional 0–100 % loss axis, loss bars and the jitter line.
 * When samples would get under 4 pixels each, consecutive samples are grouped into 4-pixel
 * columns.
 */
package lorlalor.voip;

import com.visualware.awt.GIF;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import myspeedserver.server.Boot;
import myspeedserver.server.Util;

public class VoIPGraph {

    private static final int C_RED = 0x00ee9a8f;
    private static final int C_ORANGE = 0x00e5e88a;
    private static final int C_GREEN = 0x0092d46a;

    private float[] m_voipJitter;
    private boolean[] m_voipLoss;


    public VoIPGraph(float[] voipJitter, boolean[] voipLoss) {
        m_voipJitter = voipJitter;
        m_voipLoss = voipLoss;
    }

    
    public byte[] drawVoIPGraph(int width, int height, boolean bDrawRTD, boolean bDrawLoss, String bottomTitle) {
        byte[] ba = null;
    
        Image image = Util.createImage(width, height);
        if (image != null) {
            Graphics g = image.getGraphics();
            this.drawGraph(g, width, height, bDrawRTD, bDrawLoss, bottomTitle);            
            g.dispose();
            ba = GIF.encode(image);
            image.flush();
        }
    
        return ba;
    }

    
    private void drawGraph(Graphics g, int width, int height, boolean bDrawRTD, boolean bDrawLoss, String bottomTitle) {
        FontMetrics fm = g.getFontMetrics();
        int fontHeight = fm.getHeight();
        // The plot keeps one text margin on each side, two font heights above and three below for
        // labels and title; e.g. width 400 with a 50-pixel margin gives a 300-pixel plot.
        int margin = fm.stringWidth("XXXXXX.X");
        
        Rectangle r = new Rectangle(margin, fontHeight*2, width-margin*2, height-fontHeight*5);

        int imageHeight = r.height;
        
        int numsamples = (m_voipJitter==null ? 0 : m_voipJitter.length);
        float[] samples = m_voipJitter;
        boolean[] sampleloss = m_voipLoss;

        final Color colorRTD = new Color(0x7F7FFF);
        final Color colorLossBG = new Color(0xFF7F7F);
        
        Color axisColor = Color.gray;
    
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
    
        // Draw border around graph
        g.setColor(axisColor);
        g.drawRect(r.x, r.y, r.width, r.height);
    

        double snipsPerX = (double)r.width / (double)numsamples;    // pixels per sample
        double goalSnips = 4;
        int snipsSkipped = 1;
        // E.g. 1000 samples over 300 pixels get 0.3 pixels each, below the 4-pixel goal, so
        // snipsSkipped = ceil(4/0.3) = 14 and every 14 samples share one 4-pixel column. 50
        // samples get 6 pixels each and stay ungrouped. With no samples the ratio is infinite and
        // nothing is grouped.
        if (snipsPerX < goalSnips) {
            snipsSkipped = (int)Math.ceil(goalSnips/snipsPerX);
            snipsPerX = goalSnips;
        }
        

        // Horizontal offset of the first sample
        int x = 0;

        g.clipRect(r.x, r.y, r.width, r.height);
        // From here, coordinates are relative to the plot's top-left corner; the clip set below
        // widens drawing to the whole image so margin labels and bands show.
        g.translate(r.x, r.y);

    
        // Starting at 0..1 keeps the range above zero. Only samples not flagged lost stretch it,
        // and negative jitter pulls the minimum below zero.
        int maxRTD = 1;
        int minRTD = 0;
        for (int sampleno=0; samples!=null && sampleno < samples.length; sampleno++) {
            if (sampleno >= sampleloss.length || sampleloss[sampleno] == false) {
                maxRTD = Math.max(maxRTD, (int)Math.ceil(samples[sampleno]));
                minRTD = Math.min(minRTD, (int)Math.floor(samples[sampleno]));
            }
        }
        
        // Zero or negative, it lifts the zero line from the plot bottom; values map to y =
        // graphZeroPoint + imageHeight - imageHeight*v/(maxRTD-minRTD). So height 200 with range
        // -2..8 gives -40, putting 0 at y 160, -2 at 200 and 8 at 0.
        int graphZeroPoint = imageHeight * minRTD / (maxRTD-minRTD);
    
        Point lastp = null;
        
        g.setClip(-r.x, -r.y, width, height);

        // Draw snip ticks
        g.setColor(Color.gray);
        g.drawLine(x, imageHeight+graphZeroPoint, r.width, imageHeight+graphZeroPoint);
    
        int minsnip = (int)(-x * snipsSkipped / snipsPerX);
        int maxsnip = (int)(r.width * snipsSkipped / snipsPerX) + minsnip;
    
        int[] acceptableIntervals = new int[] { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };
        int minTextSpacing = fm.stringWidth("XXXX");
        int maxTickCount = r.width / minTextSpacing;
        // The raw step allows one label per stringWidth("XXXX") pixels and is raised to the first
        // listed interval strictly above it. With maxsnip 1050 (300*14/4) and 10 labels the raw
        // step is 105, raised to 200, for ticks at 0, 200 … 1000. A raw step of 5000 or more is
        // kept as is.
        int stepSnips = maxsnip/maxTickCount;
        for (int i=0; i<acceptableIntervals.length; i++) {
            if (acceptableIntervals[i] > stepSnips) {
                stepSnips = acceptableIntervals[i];
                break;
            }
        }
        
        int startsnip = Math.max(0, stepSnips * (int)Math.ceil((double)(minsnip)/(double)stepSnips));
        for (int snip=startsnip;
             snip <= maxsnip;
             snip+=stepSnips)
        {
            int snipx = x + (int)(snip * snipsPerX / snipsSkipped);
            int widthofstring = fm.stringWidth(""+snip);
            g.drawLine(snipx, r.height, snipx, r.height+2);
            g.drawString(""+snip, snipx-widthofstring/2, r.height+fm.getAscent()+2);
        }
    
    
        // Draw bottom title string
        String title = bottomTitle;
        int widthStr = fm.stringWidth(title);
        g.drawString(title, r.width/2-widthStr/2, r.height+fm.getAscent()+2+fm.getHeight());



        ///////////////////////////////////////////
        
        
        if (bDrawRTD) {
            // Draw GREEN/ORANGE/RED bars to left of graph
            int graphStartY = graphZeroPoint + imageHeight;
            // Rows of jitter 30, 15 and 3 above the zero line. The left-margin band, from the top
            // down to the zero line, is C_RED above the 30 row, C_GREEN below the 3 row, and
            // blended through C_ORANGE between. Range 0..40 at height 200 puts these rows at y 50,
            // 125 and 185.
            int green   = graphStartY - (imageHeight*30/(maxRTD-minRTD));
            int orange  = graphStartY - (imageHeight*15/(maxRTD-minRTD));
            int red     = graphStartY - (imageHeight*3/(maxRTD-minRTD));
            
            int snipsFromLeft = -r.x;   // start at left of screen, going to just before graph starts
            drawColourBar(g, snipsFromLeft, 0, r.x-1, Math.min(graphStartY, imageHeight), red, orange, green);

            // Draw RED/ORANGE/GREEN bars to left of graph, below the zero line
            graphStartY = graphZeroPoint + imageHeight;
            // Mirrored rows for -3, -15 and -30, so below the zero line the band again runs from
            // C_GREEN near zero to C_RED past -30.
            green   = graphStartY + (imageHeight*30/(maxRTD-minRTD));
            orange  = graphStartY + (imageHeight*15/(maxRTD-minRTD));
            red     = graphStartY + (imageHeight*3/(maxRTD-minRTD));
            
            drawColourBar(g, snipsFromLeft, Math.min(graphStartY, imageHeight), r.x-1, imageHeight - Math.min(graphStartY, imageHeight), red, orange, green);

            String label = "Jitter (ms)";
            g.setColor(colorRTD);
            int widthofstring = fm.stringWidth(label);
            g.drawString(label, Math.max(-r.x, -widthofstring/2), -fm.getHeight()+fm.getAscent()/2);
    
            // Draw RTD ticks
            double[] acceptableRTDIntervals = new double[] { 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000, 10000000 };
            // Aims for one label per fontHeight+10 pixels, with integer division for the label
            // count, then rounds up to the next listed step. Range 40, height 200 and font height
            // 15 give 40/8 = 5.0, which becomes 10.
            double stepRTD = (double)(maxRTD-minRTD) / (imageHeight / (fontHeight + 10));
            for (int i=0; i<acceptableRTDIntervals.length; i++) {
                if (acceptableRTDIntervals[i] > stepRTD) {
                    stepRTD = acceptableRTDIntervals[i];
                    break;
                }
            }

            String lastRTDvalue = null;
            // E.g. min -7 with step 5 gives -7 + 2 = -5; min 0 gives 0.
            double startRTD = minRTD + Math.abs(minRTD % stepRTD);   // first tick on a step multiple at or above min
            for (double rtd=startRTD; rtd <= maxRTD; rtd+=stepRTD) {
                // Steps of 1 or more print whole numbers and finer ones print two truncated
                // decimals; the loop stops at the first label equal to the one before it.
                String rtdStr = (stepRTD >= 1 ? ""+(int)rtd : ""+(int)(rtd*100)/100.0);
                if (lastRTDvalue != null && lastRTDvalue.equals(rtdStr)) {
                    break;
                }
                lastRTDvalue = rtdStr;
                g.setColor(colorRTD);
                int rtdY = graphZeroPoint + imageHeight - (int)(imageHeight * rtd/(maxRTD-minRTD));
                
                widthofstring = fm.stringWidth(rtdStr);
                g.drawString(rtdStr, -3-widthofstring, rtdY+fm.getAscent()/2);
                g.drawLine(-2, rtdY, 0, rtdY);
    
                // Draw line across screen to identify value
                if (rtdY < imageHeight) {
                    g.setColor(new Color(0xeeeeff));
                    drawHorzDottedLine(g, 1, r.width, rtdY, 1, 0, 1);
                }
            }
        }
    
        
        
        
        if (bDrawLoss) {
            // Draw loss ticks
            final Color colorLoss = Color.red;
    
            // Draw GREEN/ORANGE/RED colour bars
            int orange = (imageHeight - (imageHeight*15/100));
            int red   = (imageHeight - (imageHeight*5/100));
            
            // Loss axis goes on the left unless the jitter axis is already there
            int xOffset = (bDrawRTD ? r.width+1 : -r.x);
            int green = imageHeight;
            // Rows at 15 % and 5 % loss (y 170 and 190 at height 200), with 0 % as bottomYpos and
            // 15 % as midYpos. The band is C_GREEN at 0 %, C_ORANGE at 5 % and C_RED from 15 % up.
            drawColourBar(g, xOffset, 0, (bDrawRTD ? width-r.width : r.x-1), imageHeight, green, red, orange);
            
            
            g.setColor(colorLoss);
            String label = "Packet loss (%)";
            int widthofstring = fm.stringWidth(label);
            g.drawString(label,
                         (bDrawRTD ?
                          Math.min(r.x+width-widthofstring, r.width-widthofstring/2) :
                          Math.max(-r.x, -widthofstring/2)),
                         -fm.getHeight()+fm.getAscent()/2);
    
            // Draw PKTLOSS ticks
            {
                int[] acceptableRTDIntervals = new int[] { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };
                int mincent = 0;
                int maxcent = 100;
                // Same label spacing over a fixed 0..100 range: 8 labels allowed gives 100/8 = 12,
                // raised to 20, and 20 % then sits at y 160 on a 200-pixel plot.
                int centstep = maxcent / (imageHeight / (fontHeight + 10));
                for (int i=0; i<acceptableRTDIntervals.length; i++) {
                    if (acceptableRTDIntervals[i] > centstep) {
                        centstep = acceptableRTDIntervals[i];
                        break;
                    }
                }
                
                for (int cent=mincent; cent <= maxcent; cent+=centstep)
                {
                    int rtdY = imageHeight - (imageHeight * cent/(maxcent-mincent));

                    g.setColor(colorLoss);
                    g.drawString(""+cent,
                                 (bDrawRTD ? r.width+3 : -3-fm.stringWidth(""+cent)),
                                 rtdY+fm.getAscent()/2);

                    g.drawLine((bDrawRTD ? r.width : -2), rtdY,
                               (bDrawRTD ? r.width+2 : 0), rtdY);

                    if (rtdY < imageHeight) {
                        g.setColor(new Color(0xffeeee));
                        drawHorzDottedLine(g, 1, r.width, rtdY, 1, 0, 1);
                    }
                }
            }
        }
            

        
        // Draw packet loss bars
        g.setColor(colorLossBG);

        for (int sampleno=0; samples!=null && sampleno < numsamples; sampleno+=snipsSkipped) {
            int pktloss = 0;
            for (int n = sampleno; n < Math.min(sampleno + snipsSkipped, numsamples); n++) {
                // a packet past the end of the loss array counts as not lost, as for the scale above
                if (n < sampleloss.length && sampleloss[n] == true) {
                    pktloss++;
                }
            }

            // Loss is counted against the full group size: 3 lost of 14 gives 21 %, a bar 42
            // pixels tall rising from the bottom of a 200-pixel plot. Each bar is centred on its
            // group's x and is at least 1 pixel wide.
            int lossperc = pktloss * 100 / snipsSkipped;
            g.fillRect(x + (int)(sampleno * snipsPerX / snipsSkipped) - (int)(snipsPerX/2), imageHeight*(100-lossperc)/100, Math.max(1, (int)snipsPerX-1), imageHeight*lossperc/100);
        }
        


        // Draw lines everywhere it's needed
        int sampleno = 0;
        g.setColor(colorRTD);
        if (bDrawRTD) {
            int loopcount = 0;
            // Walks the samples one group at a time, averaging only those not flagged lost. A
            // group with all samples lost adds no point, so the line joins its neighbours across
            // it. loopcount caps the walk at 100000 groups.
            for (int snipNum = 0; samples!=null && sampleno < samples.length -1 && loopcount < 100000; snipNum += snipsSkipped, loopcount++) {
                // Average the samples at this particular x pos if necessary
                double rtd = 0;
                int rtdcount = 0;

                int nextSample = snipNum + snipsSkipped;
                for (int n = sampleno; nextSample >= 0 && n < Math.min(numsamples, nextSample); n++) {
                    boolean lost = n < sampleloss.length && sampleloss[n];
                    rtd += (lost ? 0 : samples[n]);
                    rtdcount += (lost ? 0 : 1);
                }
                
                // calculate average
                if (rtdcount > 0) {
                    rtd /= Math.max(rtdcount, 1);
                    // Create data point at this spot
                    int snipx = x + (int)(sampleno * snipsPerX / snipsSkipped);
                    int snipy = graphZeroPoint + imageHeight - (int)(imageHeight * rtd/(maxRTD-minRTD));
                    
                    // Draw lines between points
                    if (lastp != null) {
                        g.drawLine(lastp.x, lastp.y, snipx, snipy);
                    }
                    lastp = new Point(snipx, snipy);
                }
                
                sampleno = (nextSample == -1 ? sampleno : nextSample);
            }

            // Past the cap, drawing stops and every input is logged: each jitter value is followed
            // by "|", and loss is written as X for lost and - otherwise, e.g. lost then kept gives
            // "X-".
            if (loopcount >= 100000) {
                StringBuffer rtdString = new StringBuffer();
                StringBuffer lossString = new StringBuffer();

                for (int i=0; i < Math.max(m_voipJitter.length, m_voipLoss.length); i++) {
                    if (m_voipJitter.length > i) {
                        rtdString.append(m_voipJitter[i] + "|");
                    }
                    if (m_voipLoss.length > i) {
                        lossString.append(m_voipLoss[i] ? "X" : "-");
                    }
                }
                Boot.appLog("voip graph Error drawing graph: looped too many times.\r\n" +
                		 	"Jitter=" + rtdString + "\r\n" +
                		 	"Loss=" + lossString);
                return;
            }

        }
    }

    
    /**
     * Each step advances colWidth+colGap pixels and draw flips every step, so only every other
     * step is drawn. As called here, with widths 0 and 1 and thickness 1, that is one pixel at
     * every second x from xstart.
     */
    private void drawHorzDottedLine(Graphics g, int xstart, int xend, int y, int thickness, int colWidth, int colGap) {
        
        boolean draw = true;
        for (int x=xstart; x<xend; x+=colWidth+colGap) {
            if (draw) {
                for (int thick=0; thick < thickness; thick++) {
                    g.drawLine(x, y+thickness/2-thick, x+colWidth, y+thickness/2-thick);
                }
            }
            draw = !draw;
        }
    }
    
    
    
    /**
     * Paints one row at a time: rows beyond the midYpos threshold get C_RED, rows beyond
     * bottomYpos get C_GREEN, and rows between blend linearly through C_ORANGE at tenmidYpos. The
     * two base colours swap with the order of midYpos and bottomYpos, so C_RED always lands on the
     * midYpos side.
     */
    private void drawColourBar(Graphics g, int xstart, int ystart, int width, int height, int bottomYpos, int tenmidYpos, int midYpos)
    {
        int colorRed = (midYpos > bottomYpos ? C_RED : C_GREEN);
        int colorOrange = C_ORANGE;
        int colorGreen = (midYpos > bottomYpos ? C_GREEN : C_RED);
        
        for (int y=ystart; y < ystart+height; y++) {
            int a = Math.max(midYpos, bottomYpos);
            int b = tenmidYpos;
            int c = Math.min(midYpos, bottomYpos);
            if (y < c) {
                g.setColor(new Color(colorGreen));
            } else if (y > a) {
                g.setColor(new Color(colorRed));
            } else if (y <= b && y >= c) {
                g.setColor(midColour(colorGreen, colorOrange, (y-c)/(double)(b-c)));
            } else if (y <= a && y >= b) {
                g.setColor(midColour(colorOrange, colorRed, (y-b)/(double)(a-b)));
            }
            g.drawLine(xstart, y, xstart+width, y);
        }
    }
    
    
    /**
     * Interpolates each 8-bit channel as a + (b-a)*half, truncated, and returns a or b unchanged
     * when half is below 0 or above 1; channels 200 and 100 at half 0.25 give 175.
     */
    private static Color midColour(int a, int b, double half) {
        if (half < 0) {
            return new Color(a);
        } else if (half > 1) {
            return new Color(b);
        }
        
        int[] A = new int[] { (a & 0x00ff0000) >> 16, (a & 0x0000FF00) >> 8, a & 0x000000FF };
        int[] B = new int[] { (b & 0x00ff0000) >> 16, (b & 0x0000FF00) >> 8, b & 0x000000FF };
        int[] M = new int[] {
            (int)((double)A[0] + ((double)(B[0] - A[0]) * half)),
            (int)((double)A[1] + ((double)(B[1] - A[1]) * half)),
            (int)((double)A[2] + ((double)(B[2] - A[2]) * half))    
        };
        
        return new Color(M[0], M[1], M[2]);
    }
    
}
