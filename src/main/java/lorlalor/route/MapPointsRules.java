/*
 * Keeps an ordered list of rules, each mapping a range of IP addresses to a point on a map, in
 * three parallel arrays indexed by rule number. Rules come from a text form read by the string
 * constructor and written back by toString, or are added one at a time from user text through
 * addRule, which accepts a single address, a dashed range or a CIDR-style block. getLocFor scans
 * the rules in index order and returns the first match's point, so rule indexes, as set by addRule
 * and swapRules, decide priority.
 */
package lorlalor.route;

import java.awt.Point;
import java.util.StringTokenizer;

public class MapPointsRules implements Cloneable
{
    /**
     * Rule i covers the addresses from m_start[i] up to but not including m_start[i]+m_num[i], and
     * its point is m_loc[i]; the three arrays always keep the same length.
     */
    private long[] m_start, m_num;
    private Point[] m_loc;
    
    public MapPointsRules()
    { initBlank(); }
    
    public MapPointsRules(String sourceThe)
    {
        // The text form is three ';'-separated fields of '.'-separated lists holding starts,
        // counts and x/y points, for example 100.200;5.1;10/20.30/40 for two rules; with fewer
        // than three fields the rule set starts empty.
        StringTokenizer defn = new StringTokenizer(sourceThe, ";");
        if ( defn.countTokens() >= 3 )
        {
            StringTokenizer start = new StringTokenizer(defn.nextToken(),".");
            StringTokenizer num = new StringTokenizer(defn.nextToken(),".");
            StringTokenizer loc = new StringTokenizer(defn.nextToken(),".");
            // Array length follows the start list, so if the count or point list is shorter the
            // loop stops early and the remaining slots keep count 0 and a null point, which match
            // nothing.
            m_start = new long[start.countTokens()];
            m_num = new long[m_start.length];
            m_loc = new Point[m_start.length];
            for (int nAt = 0; start.hasMoreTokens() && num.hasMoreTokens() && loc.hasMoreTokens(); nAt++)
            {
                m_start[nAt] = Long.parseLong(start.nextToken());                
                m_num[nAt] = Long.parseLong(num.nextToken());
                m_loc[nAt] = getPoint(loc.nextToken());
            }
        }
        else
            initBlank();
    }
    
    private void initBlank()
    {
        m_start = new long[0];
        m_num = new long[0];
        m_loc = new Point[0];
    }
    
    /**
     * Parses one x/y pair such as 10/20; a missing or non-numeric part throws.
     */
    private Point getPoint(String sLocPoint)
    {
        StringTokenizer defn = new StringTokenizer(sLocPoint,"/");
        return new Point(Integer.parseInt(defn.nextToken()), Integer.parseInt(defn.nextToken()));        
    }
    
    public String getRuleText(int nRuleNum)
    {
        // A one-address rule prints only that address, and any other rule prints first - last,
        // with last = start+num-1, followed by --> (x,y); an index at or past the end gives null.
        return nRuleNum < m_start.length ?
                new StringBuilder().append(IP.toIP(m_start[nRuleNum])).append(m_num[nRuleNum] == 1 ? "":" - "+IP.toIP(m_start[nRuleNum]+m_num[nRuleNum]-1)).append(" --> (").append(m_loc[nRuleNum].x).append(",").append(m_loc[nRuleNum].y).append(")").toString() :
                null;
    }
    
    public String getStartAddressFor(int nRuleNum)
    { return nRuleNum < m_start.length ? IP.toIP(m_start[nRuleNum]): null; }
    
    public String getEndAddressFor(int nRuleNum)
    { return nRuleNum < m_start.length ? IP.toIP(m_start[nRuleNum]+m_num[nRuleNum]-1): null; }
    
    public Point getLocationFor(int nRuleNum)
    { return nRuleNum < m_start.length ? m_loc[nRuleNum] : null; }

    public Point getLocFor(String sIP)
    {
        long num = IP.toNum(sIP);
        if (m_start == null || m_num == null || m_loc == null) 
            return null;
        // When ranges overlap, the rule with the lowest index wins.
        for (int nAt = 0; nAt < m_start.length; nAt++)
            if (m_start[nAt] <= num && m_start[nAt]+m_num[nAt] > num)
                return m_loc[nAt];
        return null;
    }
    
    /**
     * Appends the new rule after all existing ones.
     */
    public String addRule(String sRule, int nX, int nY)
    { return addRule(sRule, nX, nY, m_start.length); }
    /**
     * Tries three forms in order and keeps the first that parses: a four-part dotted address with
     * count 1, then two such addresses joined by '-' with count end-start+1 (ends 5 apart give 6),
     * then a shorter or slash form handed to CIDR; it returns null on success or an HTML message
     * naming the text on failure.
     */
    public String addRule(String sRule, int nX, int nY, int nRuleNum)
    {
        long start = 0, num = 0;
        boolean bOK = false;
        
        if (bOK = isIP(sRule,false))
        {start = IP.toNum(sRule); num = 1;}
        
        if (!bOK)
        {
            StringTokenizer tok = new StringTokenizer(sRule,"-");
            if (tok.countTokens() == 2)
            {
                String s1 = tok.nextToken().trim();
                String s2 = tok.nextToken().trim();
                if (isIP(s1,false) && isIP(s2, false))
                {
                    start = IP.toNum(s1);
                    // If the second address is below the first, the count is zero or negative and
                    // the rule matches nothing.
                    num = IP.toNum(s2)-start+1;
                    bOK = true;
                }
            }
        }

        if (!bOK && isIP(sRule,true))
        {
            CIDR cidr = new CIDR(sRule);
            start = cidr.getStart();
            num = cidr.getNum();
            bOK = true;
        }
                
        if (bOK)
        {
            Point loc = new Point(nX, nY);
            // An index past the end grows all three arrays to nRuleNum+1, and any skipped slots
            // keep start 0 and count 0.
            if (nRuleNum >= m_start.length)
            {
                long[] sNew = new long[nRuleNum+1];
                long[] nNew = new long[nRuleNum+1];
                Point[] lNew = new Point[nRuleNum+1];
            
                System.arraycopy(m_start, 0, sNew, 0, m_start.length);
                System.arraycopy(m_num, 0, nNew, 0, m_num.length);
                System.arraycopy(m_loc, 0, lNew, 0, m_loc.length);
                m_start = sNew;
                m_num = nNew;
                m_loc = lNew;                
            }  
            m_start[nRuleNum] = start;
            m_num[nRuleNum] = num;
            m_loc[nRuleNum] = loc;
            return null;
        }
        else
            return new StringBuilder().append("<b>").append(sRule).append("</b>").append(" is not recognized as a range of IP addresses (or single IP address)").toString();        
    }
    
    private boolean isIP(String sToken, boolean bOKNonStandard)
    {
        // In non-standard mode '/' also separates parts, so a prefix length counts as one part and
        // must also lie within 0 to 255; that mode needs at least two parts, the standard mode
        // exactly four, and any non-integer part makes parseInt throw, which gives false.
        StringTokenizer tok = new StringTokenizer(sToken, bOKNonStandard?"./":".");
        try
        {
            int nNumSec = tok.countTokens();
            if (!bOKNonStandard && nNumSec != 4)
                return false;
            else if (nNumSec < 2)
                return false;
            else
            {
                int n;
                for (int nSec = 0; nSec < nNumSec; nSec++)
                    if ((n = Integer.parseInt(tok.nextToken())) < 0 || n > 255)
                        return false;
                return true;
            }            
        }
        catch (Exception e)
        {return false;}
    }
    
    public void swapRules(int nRuleNum1, int nRuleNum2)
    {
        // Swapping changes which rule wins in getLocFor where ranges overlap; indexes at or past
        // the end leave the rules unchanged.
        if (nRuleNum1 < m_start.length && nRuleNum2 < m_start.length)
        {
            //swap start
            long temp = m_start[nRuleNum1];
            m_start[nRuleNum1] = m_start[nRuleNum2];
            m_start[nRuleNum2] = temp;
            
            //swap num
            temp = m_num[nRuleNum1];
            m_num[nRuleNum1] = m_num[nRuleNum2];
            m_num[nRuleNum2] = temp;
            
            //swap loc
            Point pTemp = m_loc[nRuleNum1];
            m_loc[nRuleNum1] = m_loc[nRuleNum2];
            m_loc[nRuleNum2] = pTemp;
        }
    }
    
    public void removeRule(int nRuleNum)
    {
        if (nRuleNum < m_start.length)
        {
            // Builds arrays one element shorter and copies the slots before and after the removed
            // index; removing index 1 of 4 copies slot 0, then slots 2 and 3 into positions 1 and
            // 2.
            long[] sNew = new long[m_start.length-1];
            long[] nNew = new long[m_start.length-1];                
            Point[] lNew = new Point[m_start.length-1];

            if (nRuleNum != 0)
            {
                System.arraycopy(m_start, 0, sNew, 0, nRuleNum);
                System.arraycopy(m_num, 0, nNew, 0, nRuleNum);
                System.arraycopy(m_loc, 0, lNew, 0, nRuleNum);
            }
            if (m_start.length - nRuleNum - 1 != 0)
            {
                System.arraycopy(m_start, nRuleNum+1, sNew, nRuleNum, m_start.length - nRuleNum-1);
                System.arraycopy(m_num, nRuleNum+1, nNew, nRuleNum, m_start.length - nRuleNum-1);
                System.arraycopy(m_loc, nRuleNum+1, lNew, nRuleNum, m_start.length - nRuleNum-1);
            }
            m_start = sNew;
            m_num = nNew;
            m_loc = lNew;                
        }
    }
    
    public String toString()
    {
        StringBuffer defn = new StringBuffer();
        // Writes the same three-field form that the string constructor reads, so a rule set
        // survives a round trip through text.
        for (int nAt = 0; nAt < m_start.length; nAt++)
        {
            if (nAt != 0) defn.append(".");
            defn.append(m_start[nAt]);
        }
        defn.append(";");
        
        for (int nAt = 0; nAt < m_num.length; nAt++)
        {
            if (nAt != 0) defn.append(".");
            defn.append(m_num[nAt]);
        }
        defn.append(";");

        for (int nAt = 0; nAt < m_loc.length; nAt++)
        {
            if (nAt != 0) defn.append(".");
            // An empty entry left by addRule has no point; it matches nothing, so 0/0 stands in.
            Point loc = m_loc[nAt] == null ? new Point() : m_loc[nAt];
            defn.append(loc.x);
            defn.append("/");
            defn.append(loc.y);
        }
        return defn.toString();
    }
    
    /**
     * Object.clone copies the three array references, so a clone shares its arrays with the source
     * until either side replaces them, as growth in addRule and removeRule do.
     */
    public Object clone() throws CloneNotSupportedException
    {return super.clone();}
}
