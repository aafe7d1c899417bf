/*
 * Renders a timed transfer log as a chart and returns it GIF-encoded. drawSpeedGraph creates an
 * off-screen image, has drawGraph paint it, then encodes it with the fixed 256-entry palette from
 * getColours. drawGraph first scans the four logged arrays for scale limits: peak speed, peak 20
 * ms loss bucket and longest gap between samples. It then draws axes, colour-bar scales and grids,
 * and plots average speed and summed loss per 20 ms bucket plus a step line of pauses. timeTo
 * walks the time arrays bucket by bucket, resuming from the index where the previous call ended,
 * so the walk assumes ascending times.
 */
package lorlalor.act;

import com.visualware.awt.GIF;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import myspeedserver.server.Boot;

/**
*  Draws a GIF image that represents logged speed data. The X-axis is the
* number of milliseconds from 0. The Y-axis (left side) is the transfer
* speed.
*/
public class SpeedGraph
{
   /**
    * m_ms and m_bytes are parallel arrays, as are m_xms and m_xbytes, and each byte array must be
    * at least as long as its time array.
    */
   private int[] m_ms;
   private int[] m_bytes;
   private int[] m_xms;
   private int[] m_xbytes;

   //Colours;
   private final static int C_RED    = 0xEE9A8F; //Top end
   private final static int C_ORANGE = 0xE5E88A; //Centre
   private final static int C_GREEN  = 0x92D46A; //Bottom end
   /**
   * Create the SpeedGraph object.
   *
   * @param int[] ms number of milliseconds from start
   * @param int[] bytes number of bytes received at that time
   * @param int[] xms number of milliseconds from the start for loss
   * @param int[] xbytes number of bytes lost at that time
   */
   public SpeedGraph(int[] ms, int[] bytes, int[] xms, int[] xbytes)
   {
      // The arrays are kept by reference, not copied, so changes the caller makes before drawing
      // show up in the chart.
      m_ms     = ms;
      m_bytes  = bytes;
      m_xms    = xms;
      m_xbytes = xbytes;
   }

   /**
   * Draws the speed data onto a blank GIF image.
   *
   * @param int width the width in pixels of the GIF image
   * @param int height the height in pixels of the GIF image
   * @return byte[] returns the GIF file or null if unsuccessful
   */
   public byte[] drawSpeedGraph(int width, int height,
                                boolean showTransfer, boolean showPause)
   {
      // A null image, meaning both creation paths in createImage failed, makes this return null
      // without drawing.
      Image img = createImage(width, height);

      if(img == null)
      {
         return null;
      }

      Graphics grp = img.getGraphics();
      drawGraph(grp,width,height, showTransfer, showPause);
      // The Graphics is released once all drawing is done and before the pixels are encoded.
      grp.dispose();

      // The palette holds the solid colours drawGraph draws with, plus two ramps for the colour
      // bars.
      byte[] data = GIF.encode(img, getColours());

      img.flush();

      return data;
   }

   /**
   * Returns the cool LUT for the GIF image.
   */
   private static int[] getColours()
   {
      /*
      *  This is the LUT that will go into the GIF. We want to make it
      * green -> red.
      */
      int[] colours = new int[256];

      // Entries 0 to 7 match the solid colours used in drawGraph: the blue speed line, red,
      // orange, the pale red loss line, the white background, the gray axes and the two grid
      // tints.
      colours[0] = 0x7F7FFF;
      colours[1] = 0xFF0000;
      colours[2] = 0xFFAA00;
      colours[3] = 0xFF7F7F;
      colours[4] = 0xFFFFFF;
      colours[5] = Color.gray.getRGB();
      colours[6] = 0xFFEEEE;
      colours[7] = 0xEEEEFF;

      int start = 8;
      // 248 entries remain, so alloc is 124. Indices 8 to 131 ramp from C_RED toward C_ORANGE, and
      // 132 to 255 ramp from C_GREEN toward C_ORANGE. The fraction peaks at 123/124, so neither
      // ramp reaches pure orange.
      int alloc = (256 - start)/2;      //Half of the rest of the LUT each

      for(int il=start; il < alloc + start; il++)
      {
         colours[il] = midColour(C_RED,C_ORANGE,
                            (double)(il - start)/alloc).getRGB();
      }

      for(int il=start + alloc; il < 256; il++)
      {
         colours[il] = midColour(C_GREEN,C_ORANGE,
                            (double)(il - start - alloc)/alloc).getRGB();
      }
      return colours;
   }
   /**
   * Creates a blank image.
   */
   private Image createImage(int width, int height)
   {
      Image img = null;

      try
      {
         // BufferedImage is looked up reflectively and built through its (width, height,
         // imageType) constructor with type 2. Any failure, such as the class being absent, is
         // swallowed and leaves img null.
         Class biClass = Class.forName("java.awt.image.BufferedImage");

         if(biClass != null)
         {
            img = (Image)
            biClass.getConstructor(new Class[] {Integer.TYPE,
                                               Integer.TYPE,
                                               Integer.TYPE}).
                    newInstance(new Object[] {new Integer(width),
                                              new Integer(height),
                                              new Integer(2)});
         }
      }
      catch(Exception e) {}

      // Component.createImage needs a displayable component, so a missing or invisible application
      // frame is replaced by a temporary Frame that is shown, used, then hidden and disposed. The
      // application frame itself is never shown or disposed here.
      if(img == null)
      {
         try
         {
            Frame frame = Boot.getAppFrame();
            boolean tmp = (frame == null || !(frame.isVisible()));

            if(tmp)
            {
               frame = new Frame();
               frame.show();
            }

            img = frame.createImage(width, height);

            if(tmp)
            {
               frame.hide();
               frame.dispose();
            }
         }
         catch(Exception e) {}
      }
      // Null when both paths fail, since their exceptions are swallowed.
      return img;
   }

   /**
   * Draw the speed graphs.
   */
   private void drawGraph(Graphics grp, int width, int height,
                            boolean showTransfer, boolean showPause)
   {
      FontMetrics fm = grp.getFontMetrics();
      int lineHeight = fm.getHeight();
      // Margins of one eight-character label on each side, two text lines above for titles and
      // three below for tick labels and the axis title define the chart rectangle r.
      int xtraWidth  = fm.stringWidth("XXXXXX.X");

      Rectangle r = new Rectangle(xtraWidth, lineHeight*2, //To make room
                                  width - 2*xtraWidth,     //for legends.
                                  height - 5*lineHeight);

      // The last time stamp sets the span of the x axis; with no samples it is 0.
      int ms       = m_ms != null && m_ms.length > 0 ? m_ms[m_ms.length - 1] : 0;
      boolean pauseActive = showPause;

      Color c_blue   = new Color(0x7F7FFF);
      Color c_orange = new Color(0xFFAA00);
      Color c_red    = new Color(0xFF7F7F);

      grp.setColor(Color.white); grp.fillRect(0,0,width,height); //Clear
      grp.setColor(Color.gray);                //Draw the axis
      grp.drawRect(r.x,r.y,r.width,r.height);

      /*
      *  The ms value is a millisecond offset value.
      */
      int msStep   = 20;
      // msFactor is pixels per 20 ms bucket, and a time t maps to t*msFactor/msStep. For example,
      // r.width 400 and ms 2000 give 100 buckets and msFactor 4, so t 1000 lands at x 200. With ms
      // 0 the double division yields infinity instead of throwing.
      double msFactor = r.width / ((double)ms/msStep); //Converts the ms value into an
                                                       //x pixel position.

      int xStart       = 0;

      grp.clipRect(r.x,r.y,r.width,r.height); //Clip to the chart.

      // From here on, coordinates are relative to the chart's top-left corner, so the margins lie
      // at negative x and y or beyond r.width and r.height.
      grp.translate(r.x,r.y);
      /*
      *  Iterate over the values and find the speed bottom and top.
      */
      int speedTop    = 1;
      int speedAim    = 20;          //Default interval (ms)
      int speedBottom = 0;
      int maxBucketLoss  = 1;
      int bucketLoss = 0;
      // Speeds are in bits per millisecond: 500 bytes with neighbours 40 ms apart give 4000/20 =
      // 200. The loop skips the last sample, and speedTop starts at 1, so the later divisor
      // speedTop - speedBottom is at least 1.
      for(int ir = 0; m_ms != null && ir < m_ms.length - 1; ir++)
      {
         // The speed is bits over the half gap between the two neighbouring samples, at least
         // 1 ms. The first sample falls back to speedAim ms.
         speedTop    = Math.max(speedTop,
                            (8*m_bytes[ir])/
                               (ir > 0 && ir < m_ms.length ?
                                  Math.max(1,(m_ms[ir+1] - m_ms[ir-1])/2) : speedAim)
                            );
         // speedBottom starts at 0 and is compared with raw byte counts, so it drops below 0 only
         // when a byte count is negative.
         speedBottom = Math.min(speedBottom,m_bytes[ir]);
      }
      /*
      *  Look for the xmsTop
      */
      int xms = -1;
      int xms1 = -1;
      // Each loss time is rounded down to a multiple of msStep. Consecutive samples in the same
      // bucket accumulate, and the running total restarts when the bucket changes. For example,
      // times 3, 15 and 27 with 10, 5 and 7 bytes give buckets 0, 0 and 20, and a peak of 15.
      for(int ir=0; m_xms != null && ir < m_xms.length; ir++)
      {
         xms1 = m_xms[ir] - (m_xms[ir] % msStep);

         if(!(xms1 == xms))
         {
            xms  = xms1;
            bucketLoss = 0;
         }
         bucketLoss += m_xbytes[ir];
         maxBucketLoss  = Math.max(maxBucketLoss, bucketLoss);
      }

      /*
      *  The pause range is the longest gap recorded, but at least 50ms.
      */
      int pauseTop = 50;
      int longestPause = 0;

      if(pauseActive && m_ms !=null )
      {
         // Starting at -1 counts the wait from time 0 to the first sample as a gap. Times 30, 130
         // and 150 give gaps 30, 100 and 20, so pauseTop and longestPause are both 100.
         for(int il = -1; il < m_ms.length - 1; il++)
         {
            pauseTop = Math.max(pauseTop,
                     m_ms[il+1] - (il < 0 ? 0 : m_ms[il]));
            longestPause = Math.max(longestPause,
                     m_ms[il+1] - (il < 0 ? 0 : m_ms[il]));
         }
      }
      /*
      *  Draw the speed baseline
      */
      int speedx0 = (speedBottom*r.height)/(speedTop - speedBottom);
      // The clip is widened to the whole image, offset by the translation, so axis labels and
      // colour bars can be drawn in the margins.
      grp.setClip(-r.x,-r.y,width,height);

      grp.setColor(Color.gray);
      // speedx0 is the offset of zero speed from the chart bottom; with speedBottom at 0 it is 0,
      // and the baseline is the bottom edge.
      grp.drawLine(0,speedx0 + r.height,r.width,speedx0 + r.height);
      /*
      *  Draw the ms millisecond marker lines.
      */
      int startx = (int)(-xStart*msStep/msFactor);
      // startx is 0 because xStart is 0, and endx converts the chart width back into milliseconds,
      // which is the span ms up to rounding.
      int endx   = (int)(r.width*msStep/msFactor);
      int stopx  = startx + endx;

      int[] prettyStep   = {1,2,5,10,20,50,100,200,500,1000,2000,5000};
      int   labelWidth = fm.stringWidth("XXXX");
      // msIncrem is the span covered by each four-character label slot, raised to the first pretty
      // step strictly above it. A span of 2000 over 10 slots gives 200, which becomes 500. Values
      // of 5000 or more stay unrounded. The chart must be at least one label wide, or the integer
      // division throws ArithmeticException.
      int   msIncrem     = endx/(r.width/labelWidth);

      for(int i=0; i < prettyStep.length; i++)
      {
         if(prettyStep[i] > msIncrem)
         {
            msIncrem = prettyStep[i];
            break;
         }
      }

      for(int sx = Math.max(0,msIncrem*(int)Math.ceil(
                              startx/(double)msIncrem));
                              sx <= stopx; sx += msIncrem)
      {
         // Each tick hangs 2 pixels below the chart's bottom edge, with its value centred beneath
         // it.
         int x = xStart + (int)(sx*msFactor/msStep);

         String ct = String.valueOf(sx);
         int textWidth = fm.stringWidth(ct);

         grp.drawLine(x,r.height,x,r.height + 2);
         grp.drawString(ct,x - textWidth/2,
                              r.height + fm.getAscent() + 2);
      }
      String ct = "Time (ms)";
      int textWidth = fm.stringWidth(ct);
      // The axis title sits one text line below the tick labels.
      grp.drawString(ct,r.width/2 - textWidth/2,r.height + fm.getAscent() +
                                                  2 + fm.getHeight());

      /*
      *  Draw the speed labels
      */
      if(showTransfer)
      {
         // The rows for 50, 500 and 2000 bits/ms (50k, 500k and 2M bps) shape the bar. Slow rows
         // below the 50 row are red, fast rows above the 2000 row are green, and the rows between
         // blend through orange.
         int y50   = speedx0 + r.height - r.height*50/(speedTop - speedBottom);
         int y500  = speedx0 + r.height - r.height*500/(speedTop - speedBottom);
         int y2000 = speedx0 + r.height - r.height*2000/(speedTop - speedBottom);

         int zRight = speedx0 + r.height;

         drawColourBar(grp,-r.x,0,r.x - 1,Math.min(zRight,r.height),y2000,y500,y50);
         /*
         *  Draw the other side of the colour bar.
         */
         y50   = speedx0 + r.height - r.height*-50/(speedTop - speedBottom);
         y500  = speedx0 + r.height - r.height*-500/(speedTop - speedBottom);
         y2000 = speedx0 + r.height - r.height*-2000/(speedTop - speedBottom);

         // The mirrored bar covers the rows below the zero baseline, for negative speeds. Its
         // height, r.height - min(zRight, r.height), is 0 whenever the baseline sits at the chart
         // bottom.
         drawColourBar(grp,-r.x,Math.min(zRight,r.height),
                                r.x - 1,
                                r.height - Math.min(zRight,r.height),
                                y2000,y500,y50);

         ct = "Transfer speed (bps)";
         grp.setColor(c_blue);
         textWidth = fm.stringWidth(ct);
         // The title is centred on the chart's left edge but never starts left of the image.
         grp.drawString(ct,Math.max(-r.x,-textWidth/2),
                               -fm.getHeight() + fm.getAscent()/2);


         double[] prettyStep2 = {0.1,0.2,0.5,1,2,5,10,20,50,100,200,500,
                                 1000,2000,5000,
                                 10000,20000,50000,
                                 100000,200000,500000,
                                 1000000,2000000,5000000,
                                 10000000};
         // The step aims at one label per lineHeight + 10 pixels, then rounds up to a pretty step.
         // A 4000 range over 300 pixels with 15-pixel lines gives 12 slots and 333.3, which
         // becomes 500.
         double   speedIncrem = (speedTop - speedBottom)/
                                (double)(r.height/(lineHeight + 10));

         for(int i=0; i < prettyStep2.length; i++)
         {
            if(prettyStep2[i] > speedIncrem)
            {
               speedIncrem = prettyStep2[i];
               break;
            }
         }

         // Labels start at the first multiple of the step at or above speedBottom. Multiplying
         // bits/ms by 1000 gives bps for toSI, and steps below 1 instead show the value truncated
         // to two decimals.
         for(double y = speedBottom + Math.abs(speedBottom % speedIncrem);
                    y <= speedTop; y = y + speedIncrem)
         {
            ct = speedIncrem >= 1 ? toSI((long)y*1000) : String.valueOf(
                                                         ((int)(100*y))/100.0);
            grp.setColor(c_blue);
            int yText = speedx0 + r.height - (int)(r.height*y/(speedTop - speedBottom));

            grp.drawString(ct,-3 - fm.stringWidth(ct),
                                  yText + fm.getAscent()/2);
            grp.drawLine(-2,yText,0,yText);

            // Grid lines are drawn only for rows above the chart's bottom edge.
            if(yText < r.height)
            {
               grp.setColor(new Color(0xEEEEFF));
               drawHorzDottedLine(grp, 1,r.width,yText,1,0,1);
            }
         }
      }

      /*
      *  Draw the pause labels
      */
      if(showPause && pauseActive && pauseTop > 0 )
      {
         //Use the left side when the speed scale is not shown.
         boolean leftSide = !showTransfer;

         // Row 0 of the pause scale is the chart bottom. Because neg (1000 ms) lies above pos (0
         // ms), short pauses are green, 300 ms is orange and 1000 ms or more is red. When pauseTop
         // is under 1000, y1000 falls above the chart and only part of the blend shows.
         int y1000 = r.height - r.height*1000/pauseTop;
         int y300  = r.height - r.height*300/pauseTop;
         int y0    = r.height - r.height*0/pauseTop;

         // The bar goes in the left margin when the speed scale is hidden, and in the right margin
         // otherwise.
         drawColourBar(grp,leftSide ? -r.x : r.width + 1,0,
                           leftSide ? r.x - 1 : width - r.width,
                           r.height,y0,y300,y1000);
         grp.setColor(Color.red);
         ct = "Pause (ms)";
         textWidth = fm.stringWidth(ct);
         grp.drawString(ct, leftSide ? Math.max(-r.x,-textWidth/2)
                               : Math.min(r.x + width - textWidth, r.width - textWidth/2),
                               -fm.getHeight() + fm.getAscent()/2);

         int[] prettyStep2 = {1,2,5,10,20,50,100,200,500,1000,2000,5000};
         // The same slot rule, in integers: a step of 0 becomes 1, so the label loop always
         // advances. The chart must be at least lineHeight + 10 pixels tall, or this division
         // throws ArithmeticException.
         int   pauseIncrem = pauseTop/(r.height/(lineHeight + 10));

         for(int i=0; i < prettyStep2.length; i++)
         {
            if(prettyStep2[i] > pauseIncrem)
            {
               pauseIncrem = prettyStep2[i];
               break;
            }
         }

         for(int y = 0; y <= pauseTop; y = y + pauseIncrem)
         {
            int yText = r.height - r.height*y/pauseTop;

            grp.setColor(Color.red);
            grp.drawString(String.valueOf(y), leftSide ? -3 - fm.stringWidth(String.valueOf(y))
                                                 : r.width + 3,
                                  yText + fm.getAscent()/2);

            grp.drawLine(leftSide ? -2 : r.width,yText,leftSide ? 0 : r.width + 2,yText);
            if(yText < r.height)
            {
               grp.setColor(new Color(0xFFEEEE));
               drawHorzDottedLine(grp, 1,r.width,yText,1,0,1);
            }
         }
      }
      else
      if(m_xms != null && m_xbytes != null) //bytes lost scale
      {
         // maxBucketLoss starts at 1, so this divisor is never zero.
         int lostTop = maxBucketLoss;
         // On this loss scale, 75 bytes per bucket is the orange point and 1000 the red end, drawn
         // in the right margin.
         int y1000 = r.height - r.height*1000/lostTop;
         int y75  = r.height - r.height*75/lostTop;
         int y0    = r.height - r.height*0/lostTop;

         drawColourBar(grp,r.width + 1,0,
                           width - r.width,
                           r.height,y0,y75,y1000);
         grp.setColor(Color.red);
         ct = "Bytes lost";
         textWidth = fm.stringWidth(ct);
         grp.drawString(ct, Math.min(r.x + width - textWidth, r.width - textWidth/2),
                               -fm.getHeight() + fm.getAscent()/2);

         int[] prettyStep2 = {1,2,5,10,20,50,100,200,500,1000,2000,5000};
         // The integer step rule is the same as for pauses, with lostTop at least 1.
         int   lostIncrem = lostTop/(r.height/(lineHeight + 10));

         for(int i=0; i < prettyStep2.length; i++)
         {
            if(prettyStep2[i] > lostIncrem)
            {
               lostIncrem = prettyStep2[i];
               break;
            }
         }

         for(int y = 0; y <= lostTop; y = y + lostIncrem)
         {
            int yText = r.height - r.height*y/lostTop;

            grp.setColor(Color.red);
            grp.drawString(String.valueOf(y), r.width + 3,
                                  yText + fm.getAscent()/2);

            grp.drawLine(r.width,yText,r.width + 2,yText);
            if(yText < r.height)
            {
               grp.setColor(new Color(0xFFEEEE));
               drawHorzDottedLine(grp, 1,r.width,yText,1,0,1);
            }
         }
      }
      /*
      *  Mark the longest pause
      */
      if(showPause && pauseActive && longestPause > 0)
      {
         grp.setColor(c_orange);
         // pauseTop is at least longestPause, so this marker stays within the chart. It is drawn
         // two rows thick, as 6-pixel dashes every 15 pixels, running 10 pixels into the right
         // margin.
         int y = r.height - r.height*longestPause/pauseTop;
         drawHorzDottedLine(grp, 0,r.width + 10,y,2,6,9);
      }
      /*
      *  Plot speeds.
      */
      grp.setColor(c_blue);

      // p2 and pm carry the previous speed and loss points between buckets. t1 and xt1 carry index
      // ranges, so each bucket resumes where the last one ended.
      int[]    t1 = null;
      Point    p2 = null;
      int speedT   = 0;
      Point pm = null;
      int pmxms = -1;
      int[] xt1 = null;

      if(showTransfer)
      {
         // There is one pass per 20 ms bucket, continuing until both the last speed time stamp and
         // the last loss time stamp are reached.
         for(int loop = 0; (m_ms != null && m_ms.length > 0 && m_ms[m_ms.length - 1] > loop) ||
                           (m_xms !=null && m_xms.length > 0 && m_xms[m_xms.length - 1] > loop);
                              loop = loop + msStep)
         {
            // The range holds the loss samples up to loop + msStep that are not yet consumed,
            // which keeps the walk linear.
            xt1 = timeTo(m_xms,xt1 == null ? 0 : xt1[1],loop + msStep);

            bucketLoss = 0;
            if(xt1 != null && xt1.length > 0 && xt1[1] - xt1[0] > 0)
            {
               for(int il = xt1[0]; il < xt1[1]; il++)
               {
                  bucketLoss = bucketLoss + (m_xbytes != null ? m_xbytes[il] : 0);
               }
            }

            t1 = timeTo(m_ms,t1 == null ? 0 : t1[1],loop + msStep);

            speedT = 0;
            double totT   = 0;
            if(t1 != null && t1[1] - t1[0] > 0)
            {
               for(int ir = t1[0]; ir < t1[1]; ir++)
               {
                  // This uses the same per-sample speed as the speedTop scan, except that the
                  // first and last samples fall back to msStep; the bucket's value is the mean.
                  totT = totT + (double)((8*m_bytes[ir])/
                            (ir > 0 && ir + 1 < m_ms.length ?
                            Math.max(1,(m_ms[ir+1] - m_ms[ir-1])/2) : msStep));
                  speedT++;
               }
            }

            if(speedT > 0)
            {
               totT = totT/Math.max(speedT,1);
               // The point sits at the time of the bucket's last sample. Empty buckets leave p2
               // unchanged, so the line bridges them.
               int x = xStart + (int)((m_ms[t1[1] - 1]*msFactor)/msStep);
               int y = speedx0 + r.height - (int)(r.height*totT/(speedTop - speedBottom));

               if(p2 != null)
               {
                  grp.setColor(c_blue);
                  grp.drawLine(p2.x,p2.y,x,y);
               }
               p2 = new Point(x,y);
            }
            if(m_xms != null)
            {
               // Loss points sit at bucket centres and are plotted for every bucket, with empty
               // buckets at zero.
               int x = xStart + (int)(((loop + msStep/2)*msFactor)/msStep);
               int y = r.height - r.height*bucketLoss/maxBucketLoss;

               if(pm != null && m_xbytes != null) //Don't draw the line unless
               {                                  //there is loss data.
                  grp.setColor(c_red);
                  grp.drawLine(pm.x,pm.y,x,y);
               }
               pm = new Point(x,y);
            }
         }
      }
      /*
      *  Plot Pause
      */

      pm = null;
      // pmxms becomes the sample index of the pause walk, with -1 meaning before the first sample.
      pmxms = -1;
      grp.setColor(c_orange);
      if(showPause && pauseActive && m_ms != null)
      {
         int loop;
         // Each pass takes the window from sample pmxms to the first sample more than 20 ms later
         // and plots the largest gap in it, at least 1. Times 0, 10, 50 and 60 give 1 at time 0
         // (the first pass), then 40 at 0, then 10 at 50. For ascending times, timeTo returns an
         // index above pmxms, so the loop ends.
         for(;pauseTop > 0 && pmxms < m_ms.length-1; pmxms = loop)
         {
            loop = pmxms < 0 ? 0 : timeTo(m_ms,pmxms,
                                       m_ms[pmxms]+msStep)[1];
            int ms1 = 1;
            for(int il = pmxms; il < m_ms.length - 1 && il < loop; il++)
            {
               ms1 = Math.max(ms1, m_ms[il+1] - (il < 0 ? 0 : m_ms[il]));
            }
            int xt = xStart + (int)(((pmxms < 0 ? 0 : m_ms[pmxms])*msFactor)/msStep);
            int yt1 = r.height - r.height*ms1/pauseTop;

            if(pm != null)
            {
               // The pauses are drawn as steps: the line holds the previous height across to the
               // new x, then moves vertically to the new height.
               grp.drawLine(pm.x,pm.y,xt,pm.y);
               grp.drawLine(xt,pm.y,xt,yt1);
            }
            pm = new Point(xt,yt1);
         }
      }
   }

   /*
   *  Converts a number to SI units of k, M, G, T.
   */
   private static String toSI(long val)
   {
      String[] units = {"","k","M","G","T"};
      int unit = 0;
      long fact = 1;

      // The value is divided by 1000 per unit, up to T, then shown with 0, 1 or 2 decimals
      // depending on size. 2,500,000 gives fact 1,000,000, 250/100.0 and "2.5M", while 45,600
      // gives 456/10.0 and "45.6k".
      while(unit < units.length - 1 && val/fact >= 1000)
      {
         fact *= 1000;
         unit++;
      }

      // A scaled value of exactly 100 falls through to the next branch and shows as "100.0".
      if(val/fact > 100)
      {
         return (val/fact) + units[unit];
      }
      if(val/fact > 10)
      {
         return (val*10/fact)/10.0 + units[unit];
      }
      return ((val*100/fact)/100.0) + units[unit];
   }

   /**
   * Draws a dotted line.
   */
    private void drawHorzDottedLine(Graphics grp,
                            int x1,
                            int x2,
                            int y,
                            int width,
                            int on,
                            int off )
   {
      boolean draw = true;

      // Dashes of length on start every on + off pixels from x1 to x2, each repeated on width rows
      // from y + width/2 downward. With on 0 and off 1, as the grid uses, each step sets one
      // pixel, so every pixel along the line is set.
      for(int ir=x1; ir < x2; ir = ir + on + off)
      {
         if(draw)
         {
            for(int il = 0; il < width; il++)
            {
               int yDraw = y + width/2 - il;
               grp.drawLine(ir,yDraw,ir + on,yDraw);
            }
         }
      }
   }

   /**
   * Draws a vertical colour bar.
   */
   private void drawColourBar(Graphics grp, int x, int y,
                              int width,    int height,
                             int pos,int aim,int neg)
   {
      // pos, aim and neg are rows, and the larger of pos and neg is top. When neg is larger, rows
      // past it are red and rows above pos are green; otherwise the ends swap. For example, pos
      // 100, aim 150 and neg 200 paint rows above 100 green, blend from green to orange and then
      // from orange to red, and paint rows past 200 red.
      int colTop = neg > pos ? C_RED : C_GREEN;
      int colMid = C_ORANGE;
      int colBot = neg > pos ? C_GREEN : C_RED;

      for(int ir = y; ir < y + height; ir++)
      {
         int top = Math.max(neg,pos);
         int mid = aim;
         int bot = Math.min(neg,pos);

         if(ir < bot)
         {
            grp.setColor(new Color(colBot));
         }
         else if(ir > top) //Go below
         {
            grp.setColor(new Color(colTop));
         }
         else if(ir <= mid && ir >= bot)
         {
            grp.setColor(midColour(colBot,colMid,
                                      (double)(ir - bot)/(mid - bot)));
         }
         else if(ir <= top && ir >= mid)
         {
            grp.setColor(midColour(colMid,colTop,
                                      (double)(ir - mid)/(top - mid)));
         }

         // Each row of the bar is a single line width + 1 pixels long.
         grp.drawLine(x,ir,x+width,ir);
      }
   }

   /**
   * Calculates a colour in between two colours.
   */
   private static Color midColour(int colour1, int colour2, double ptx)
   {
      // Fractions outside 0 to 1 clamp to the end colours, which keeps every channel within 0 to
      // 255.
      if(ptx < 0)
      {
         return new Color(colour1);
      }
      if(ptx > 1)
      {
         return new Color(colour2);
      }

      // Channels are interpolated linearly and truncated. For C_RED to C_ORANGE at 0.5, red is 238
      // + (229 - 238) * 0.5 = 233.5, truncated to 233, with green 193 and blue 140.
      int r1 = (colour1 & 0xFF0000) >> 16;
      int g1 = (colour1 & 0xFF00) >> 8;
      int b1 = (colour1 & 0xFF);

      int r2 = (colour2 & 0xFF0000) >> 16;
      int g2 = (colour2 & 0xFF00) >> 8;
      int b2 = (colour2 & 0xFF);

      int r  = (int)(r1 + (r2 - r1)*ptx);
      int g  = (int)(g1 + (g2 - g1)*ptx);
      int b  = (int)(b1 + (b2 - b1)*ptx);

      return new Color(r,g,b);
   }

   /**
   * Find the range of indices from current up to the first entry past the time given.
   */
   private static int[] timeTo(int[] msarray, int current, long time)
   {
      // This returns {current, i} for the first i from current onward whose time exceeds time,
      // {current, length} if there is none, and null for a null array. For times 5, 18, 25 and 40,
      // current 0 with time 20 gives {0, 2}, and current 2 with time 40 gives {2, 4}.
      for(int ir=current; msarray != null && ir < msarray.length; ir++)
      {
         if(msarray[ir] > time)
         {
            return new int[] {current,ir};
         }
      }
      return msarray == null ? null : new int[] {current,msarray.length};
   }

}
