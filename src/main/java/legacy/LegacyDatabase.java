/*
 * Reads the whole legacy store file into records that map a tag to its value bytes, and hands them
 * to LegacyStoreReader only after a full read. A read error becomes a VipException with E_FILE_IO
 * and leaves the reader's earlier records as they were.
 */
package legacy;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.credential2.VipException;
import util.IoUtils;

/**
 * The old credential store file: records one after another, each a field count followed by that
 * many fields of a one-byte tag, a length and the value bytes. Tags are keyed as two upper-case
 * hex digits ("62", "6A").
 */
public class LegacyDatabase {

	private final String path;

	public LegacyDatabase(String path) {
		this.path = path;
	}

	/**
	 * Reads every record of the file and hands them to LegacyStoreReader.
	 */
	public void migrate() throws VipException {
		ArrayList<HashMap<String, byte[]>> records = new ArrayList<HashMap<String, byte[]>>();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(path));
			while (true) {
				int fields;
				try {
					// An end of file here, even part-way through the count, ends the records; an
					// end of file inside a field reaches the outer catch instead.
					fields = in.readInt();
				} catch (EOFException end) {
					break;
				}
				HashMap<String, byte[]> record = new HashMap<String, byte[]>();
				for (int i = 0; i < fields; i++) {
					// Byte 0x05 becomes "05"; a tag repeated within one record keeps its last
					// value.
					String tag = String.format("%02X", in.readUnsignedByte());
					byte[] value = new byte[in.readInt()];
					in.readFully(value);
					record.put(tag, value);
				}
				records.add(record);
			}
		} catch (IOException e) {
			throw new VipException(VipException.ErrorCode.E_FILE_IO, e);
		} finally {
			IoUtils.close(in);
		}
		LegacyStoreReader.load(records);
	}
}
