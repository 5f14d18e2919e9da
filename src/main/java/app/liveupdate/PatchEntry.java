/*
 * Holds one tri-file entry from parseItems: its sequence name, its sequence number as text, and
 * the content package's server file name.
 */
package app.liveupdate;

/**
 * An item read from a tri file.
 * <p>
 * - public String seqName<br>
 *           Sequence name of the item<br>
 * - public String seqData<br>
 *           Sequence number<br>
 * - public String fileName<br>
 *           The file name of the update file in the server
 */
class PatchEntry {

    public String seqName;
    public String seqData;
    public String fileName;
}
