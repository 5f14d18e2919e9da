/*
 * Contract for padding a final block in place and measuring padding to remove.
 */
package crypto.padding;

import org.spongycastle.crypto.InvalidCipherTextException;

public interface Padding
{	
	int removePadding(byte[] in) throws InvalidCipherTextException;
	
	int addPadding(byte[] in, int inOff);
    
	void reset();
}
