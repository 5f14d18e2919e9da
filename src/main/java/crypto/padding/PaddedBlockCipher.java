/*
 * Wraps a BlockCipher in the buffered-cipher contract and holds input in the inherited one-block
 * buf until a whole block can be passed on. A Padding is applied at the end. Callers run init,
 * then any number of processBytes calls, then doFinal. processBytes always holds back a full
 * block, so doFinal has a last block to pad or unpad. doFinal resets the buffer on every exit, so
 * the next message can follow without a new init.
 */
package crypto.padding;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;

public class PaddedBlockCipher extends BufferedBlockCipher
{
	/**
	 * Used only in doFinal and reset by init. On encryption it fills the buffer tail, and on
	 * decryption it reports how many trailing bytes to drop.
	 */
	Padding padding;
	
	public PaddedBlockCipher(BlockCipher cipher, Padding padding)
    {
        this.cipher = cipher;
        
        this.padding = padding;
        
        // The buffer holds exactly one block, and bufOff counts its used bytes, from 0 up to the
        // block size.
        buf = new byte[cipher.getBlockSize()];
        bufOff = 0;
    }
	
	/**
     * initialise the cipher.
     *
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     */
	@Override
    public void init(boolean forEncryption, CipherParameters params)
    {
        this.forEncryption = forEncryption;

        // Drops bytes buffered from an earlier message before the underlying cipher is rekeyed.
        reset();
        
        padding.reset();
        
        cipher.init(forEncryption, params);
    }
	
	/**
     * return the size of the output buffer required for an update
     * with an input of len bytes.
     *
     * @param len the length of the input.
     * @return the space required to accommodate a call to update
     * with len bytes of input.
     */
	@Override
    public int getUpdateOutputSize(int len)
    {
        // Only whole blocks are output, and an aligned total still keeps one block back. Example:
        // with block 16, bufOff 10 and len 22, the total is 32 and the method returns 16.
        int total       = len + bufOff;
        int leftOver;
        
        leftOver = total % buf.length;
        
        if (leftOver == 0)
        {
            return total - buf.length;
        }

        return total - leftOver;
    }
	
	/**
     * process an array of bytes, producing output if necessary.
     *
     * @param in the input byte array.
     * @param inOff the offset at which the input data starts.
     * @param len the number of bytes to be copied out of the input array.
     * @param out the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to out.
     * @exception DataLengthException if there isn't enough space in out.
     */
	@Override
    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        if (len < 0)
        {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }

        int blockSize = getBlockSize();
        int length       = getUpdateOutputSize(len);
        
        if (length > 0)
        {
	        if ((outOff + length) > out.length)
	        {
	            throw new DataLengthException("output buffer too short");
	        }
        }
        
        int resultLen = 0;
        int gapLen = buf.length - bufOff;
        // Input that only fits the remaining gap, even exactly, is just buffered. Example: bufOff
        // 0 and len 16 produces no output.
        if (len > gapLen)
        {
            System.arraycopy(in, inOff, buf, bufOff, gapLen);

            // Example with block 16, bufOff 10 and len 30: 6 bytes complete the buffer and one
            // block is output. The loop outputs one more block, and the last 8 bytes are buffered,
            // so 32 is returned.
            resultLen += cipher.processBlock(buf, 0, out, outOff);

            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            // The test is strictly greater, so a final full block of input goes to the buffer
            // instead of being processed here.
            while (len > buf.length)
            {
                resultLen += cipher.processBlock(in, inOff, out, outOff + resultLen);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(in, inOff, buf, bufOff, len);

        bufOff += len;

        return resultLen;
    }
	
	/**
     * Process the last block in the buffer. If the buffer is currently
     * full and padding needs to be added a call to doFinal will produce
     * 2 * getBlockSize() bytes.
     *
     * @param out the array the block currently being held is copied into.
     * @param outOff the offset at which the copying starts.
     * @return the number of output bytes copied to out.
     * @exception DataLengthException if there is insufficient space in out for
     * the output, or the input is not block size aligned and should be.
     * @exception InvalidCipherTextException if padding is expected and not found.
     */
	@Override
    public int doFinal(byte[] out, int outOff) throws InvalidCipherTextException
    {
        int blockSize = cipher.getBlockSize();
        int resultLen    = 0;

        if (forEncryption)
        {
            // A full buffer is encrypted first, followed by a whole block made only of padding,
            // which gives two blocks of output.
            if (bufOff == blockSize)
            {
                if ((outOff + (2 * blockSize)) > out.length)
                {
                    reset();
                    throw new DataLengthException("output buffer too short");
                }

                resultLen = cipher.processBlock(buf, 0, out, outOff);

                bufOff = 0;
            }

            // Padding fills the buffer from bufOff onward, and that single block is then
            // encrypted.
            padding.addPadding(buf, bufOff);

            resultLen += cipher.processBlock(buf, 0, out, outOff + resultLen);
        }
        else
        {
            if (bufOff == blockSize)
            {
                // Decrypts in place, so the padding is inspected before anything reaches out.
                resultLen = cipher.processBlock(buf, 0, buf, 0);

                bufOff = 0;
            }
            else
            {
                reset();
                throw new DataLengthException("last block incomplete in decryption");
            }

            try
            {
                // Example: a decrypted 16-byte block ending in three bytes of 3 gives 13 bytes
                // copied to out.
                resultLen -= padding.removePadding(buf);

                System.arraycopy(buf, 0, out, outOff, resultLen);
            }
            catch (Throwable e)
            {
                // Resets the buffer before rethrowing. Catching Throwable still compiles because
                // only InvalidCipherTextException or unchecked exceptions can reach this point.
                reset();
                throw e;
            }
        }

        reset();

        return resultLen;
    }
	
	/**
     * return the size of the output buffer required for an update plus
     * a doFinal with an input of inputLen bytes.
     * 
     * @param inputLen the number of bytes in the input.
     * @return the space required to accommodate a call to processBytes
     * and doFinal with inputLen bytes of input.
     */
	public int computeBufferedOutputLength(int inputLen)
	{
        // Counts buffered plus new bytes, rounds down to whole blocks and then adds one block for
        // doFinal.
        int length       = inputLen + bufOff;
        int leftOver     = length % buf.length;

        if (leftOver == 0)
        {
        	// Aligned decryption input needs only its own length, while aligned encryption input
        	// needs an extra padding block. Example with block 16: 32 bytes gives 32 when
        	// decrypting and 48 when encrypting, and 20 bytes gives 32 either way.
        	if (!forEncryption)
        	{
        		return length;
        	}
        	else
        	{
        		length -= leftOver;
        	}
        }
        else
        {
            length -= leftOver;
        }

        return length + buf.length;
	}
}
