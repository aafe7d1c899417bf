package lorlalor.route;

/**
 * Computes SHA-1 digests of byte arrays or strings as upper-case hex
 */

public class SHA
{
  private static char[] HEX = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

  /**
   * The message length is counted in bits into a long, so inputs over 256 MB do not overflow.
   */
  public static String compute(byte[] data)
  {
    int i, j, t;
    int cnt = data.length;
    int wordcnt[] = new int[80];
    int blockstart;
    long leftbits = cnt * 8L;

    /* Pad up to whole 64-byte blocks, with room for the 0x80 marker and the 8-byte length */
    byte[] padding = new byte[(cnt + 1 + 8 + 63) / 64 * 64 - cnt];
    padding[0] = (byte)0x80;
    /* Store the size of the input */
    for (i = 0 ; i < 8; i++)
    {
      // The bit length is written big-endian into the last 8 padding bytes.
      padding[padding.length - 1 - i] = (byte)(0xFF & (leftbits >> (8 * i)));
    }
    int A, B, C, D, E;
    int H0 = 0x67452301;
    int H1 = 0xEFCDAB89;
    int H2 = 0x98BADCFE;
    int H3 = 0x10325476;
    int H4 = 0xC3D2E1F0;
    t = 0;
    int K1 = 0x5A827999;
    int K2 = 0x6ED9EBA1;
    int K3 = 0x8F1BBCDC;
    int K4 = 0xCA62C1D6;
    int W = 0;

    for(blockstart = 0; blockstart < cnt + padding.length; blockstart = blockstart + 64)
    {
      /* change the byte array to a int array */
      for(i = 0; i < 16; i++)
      {
        W = 0;
        for(j = 0; j < 4; j++)
        {
          W = W << 8;
          // Words are read big-endian, from the input first and then from the padding past its
          // end.
          if(i * 4 + blockstart + j < cnt)
            W |= 0x000000FF & data[i * 4 + blockstart + j];
          else
            W |= 0x000000FF & padding[i * 4 + blockstart + j - cnt];
        }
        wordcnt[i] = W;
      }
      /* Now, flatten out the rest of the words */
      for(i = 16; i < 80; i++)
      {
        t = wordcnt[i - 3] ^ wordcnt[i - 8] ^ wordcnt[i - 14] ^ wordcnt[i - 16];
        // Rotate left by one, using >>> so the sign bit is not copied in.
        wordcnt[i] = (t << 1) | (t >>> 31);
      }
      /* A = previous digest part 1, B = previous digest part 2... */
      A = H0;
      B = H1;
      C = H2;
      D = H3;
      E = H4;
      /* The 80 rounds, in four groups of 20 */
      for (i = 0; i < 20; i++)
      {
        t = (A << 5) | (A >>> 27);
        t += (B & C) | ((~B) & D);
        t += E + wordcnt[i] + K1;
        E = D; D = C;
        C = (B << 30) | (B >>> 2);
        B = A; A = t;
      }
      for (i = 20; i < 40; i++)
      {
        t = (A << 5) | (A >>> 27);
        t += B ^ C ^ D;
        t += E + wordcnt[i] + K2;
        E = D; D = C;
        C = (B << 30) | (B >>> 2);
        B = A; A = t;
      }
      for (i = 40; i < 60; i++)
      {
        t = (A << 5) | (A >>> 27);
        t += (B & C) | (B & D) | (C & D);
        t += E + wordcnt[i] + K3;
        E = D; D = C;
        C = (B << 30) | (B >>> 2);
        B = A; A = t;
      }
      for (i = 60; i < 80; i++)
      {
        t = (A << 5) | (A >>> 27);
        t += B ^ C ^ D;
        t += E + wordcnt[i] + K4;
        E = D; D = C;
        C = (B << 30) | (B >>> 2);
        B = A; A = t;
      }
      /* Now update the digest sums */
      H0 += A;
      H1 += B;
      H2 += C;
      H3 += D;
      H4 += E;
    }
    /* Store in a printable format */
    StringBuffer buf = new StringBuffer(40);
    outputHex(buf, H0);
    outputHex(buf, H1);
    outputHex(buf, H2);
    outputHex(buf, H3);
    outputHex(buf, H4);
    return buf.toString();
  }

  public static String compute(String data)
  {
    // The hash depends on how route.stob turns the string into bytes.
    return compute(route.stob(data));
  }

  private static void outputHex(StringBuffer buf, int x)
  {
    // Each int prints as 8 hex digits, most significant nibble first, with leading zeros kept, so
    // the result is always 40 characters.
    for (int i = 0 ; i < 8 ; i++)
    {
      int y = x >>> 28;
      buf.append(HEX[y]);
      x = x << 4;
    }
  }
}
