package lorlalor.route;

/**
 * An address block written a.b.c.d/n, or short with the missing octets zero, as 10.0/8. Without
 * "/n" the octets given are the prefix, so 10.0 is 10.0.0.0/16.
 */
public class CIDR
{
	private long m_start;
	private long m_num;

	public CIDR(String s)
	{
		int slash = s.indexOf('/');
		String[] octets = ((slash < 0) ? s : s.substring(0,slash)).trim().split("\\.");
		long addr = 0;
		for(int i=0;i<4;i++) { addr = (addr << 8) | ((i < octets.length) ? Integer.parseInt(octets[i].trim()) : 0); }
		int bits = (slash < 0) ? 8 * octets.length : Integer.parseInt(s.substring(slash + 1).trim());
		m_num = 1L << (32 - bits);
		m_start = addr & ~(m_num - 1);
	}

	public long getStart() { return m_start; }

	public long getNum() { return m_num; }
}
