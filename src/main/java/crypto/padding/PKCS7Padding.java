/*
 * Pads a block in place with PKCS#7-style bytes that each hold the pad length. When unpadding, it
 * checks that tail and returns its length so the caller can drop it.
 */
package crypto.padding;

import org.spongycastle.crypto.InvalidCipherTextException;

public class PKCS7Padding implements Padding
{
	public PKCS7Padding() { }
	
	@Override
	public int removePadding(byte[] in) throws InvalidCipherTextException
	{
		int padLen = in[in.length - 1] & 0xff;
		
		if (padLen == 0 || padLen > in.length)
		{
			throw new InvalidCipherTextException("pad block corrupted");
		}
		
		for (int i = 1; i <= padLen; i++)
		{
			if (in[in.length - i] != padLen)
				throw new InvalidCipherTextException("pad block corrupted");
		}
		
		return padLen;
	}

	@Override
	public int addPadding(byte[] in, int inOff)
	{
		// Example: with a 16-byte block and inOff 13, bytes 13 to 15 are set to 3 and 3 is
		// returned.
		byte code = (byte)(in.length - inOff);
		
		while (inOff < in.length)
		{
			in[inOff] = code;
			inOff++;
		}
		
		return code;
	}
	
	@Override
	public void reset()
	{
	}
}
