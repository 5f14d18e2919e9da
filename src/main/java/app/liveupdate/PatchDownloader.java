/*
 * Fetches a product's tri archive from an update server, unpacks and authenticates it, and picks
 * the entry with the highest sequence number. When that number exceeds the registered one, it
 * downloads, authenticates and unpacks the content package the entry names. checkAndUpdate drives
 * the whole path, calling prepareDirectory, fetchUrl (which hands 200 responses to downloadFile),
 * extractZip with canonicalEntryPath, the LUSecurity verifier and parseItems in that order. Status
 * and progress messages go to the observer handler through sendStatusMessage, sendStatus and
 * downloadFile. These share progressStage, progressSpan and progressOffset, which the setters fill
 * before checkAndUpdate runs.
 */
package app.liveupdate;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import util.IoUtils;
import logging.Logger;
import liveupdate.security.LUSecurity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * This class processes the tri file, downloads the update file, verifies it, and extracts it.
 */
final class PatchDownloader {

    /**
     * The local reference to the caller's Handler, passed in {@code setProgressHandler}, to which
     * updated progress messages are sent to.
     */
    private LiveUpdate.ObserverHandler progressHandler = null;

    /**
     * The total percentage that this download operation spans over. This is used to compute for
     * the overall progress percentage.
     */
    private int progressSpan = 0;

    /**
     * Which stage the download operation is currently in. The value represents the percentage part
     * of the operation that has been accomplished by the time that the next call to
     * {@code sendStatus} is expected.
     */
    private int progressStage = 0;

    /**
     * While going through a series connected download operations, this is the total value of the
     * percentage points earned by the previous operations. This is an indirect way to arrive at the
     * total progress percentage across several operations.
     */
    private int progressOffset = 0;

    /**
     * The sequence number read from the processed tri file, set by {@code checkAndUpdate} once the
     * tri file has been parsed and holds a valid sequence number.
     */
    private Long sequenceNumber = null;

    /**
     * A thread lock used by this object for calls to object fields having {@code progress}
     * written to in their identifier.
     */
    private Lock lock = new ReentrantReadWriteLock().writeLock();

    /**
     * Handler to check whether the user has requested to abort downloading.
     */
    private UpdateWorker.AbortChecker abortChecker = null;

    /**
     * The object used to authenticate updates.
     */
    private LUSecurity verifier = null;

    /**
     * The verification result of the last call to a verify method.
     */
    private int verifyResult = 0;

    /**
     * Creates an instance.
     *
     * @param authenticate whether files used in the update process are authenticated
     */
    PatchDownloader(boolean authenticate) {
        // Authentication is switched on or off before init, and init's return code is kept in
        // verifyResult; checkAndUpdate later overwrites it with each verify call and treats only 0
        // as success.
        verifier = new LUSecurity();
        verifier.setEnabled(authenticate);

        verifyResult = verifier.init();
    }

    /**
     * Downloads the content of a component from the remote server and saves it to a file. The
     * percentage progress value of the operation is updated at the 5 percent increments of the
     * downloaded file size.
     *
     * @param conn    an HTTP URL connection over which a file is downloaded
     * @param outFile local file name to which the downloaded file is to be written
     * @param componentStatus the component status reported with progress messages
     * @return a value that signifies the activity result
     * @throws IOException when unable to read the download or write the output file
     */
    private UpdateResult downloadFile(HttpURLConnection conn, String outFile, String componentStatus)
            throws IOException {
        InputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = conn.getInputStream();
            // getContentLength gives -1 when the server sends no length; the loop then still
            // copies everything but sends no byte progress, since the percentage branch needs
            // downloadSize > 0.
            int downloadSize = conn.getContentLength();
            File outputFile = new File(outFile);
            outStream = new FileOutputStream(outputFile);

            byte buffer[] = new byte[8192];
            int readCount = 0;
            int readSum = 0;
            int percent = 0;
            int progress = 0;
            UpdateResult result = UpdateResult.OK;

            // Each chunk is written before the abort check, so an aborted download leaves the
            // bytes read so far in outFile and returns EES_ABORT instead of throwing.
            while ((readCount = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, readCount);
                readSum += readCount;

                // Check if the user has requested the process to be aborted.
                if ((abortChecker != null) && abortChecker.isCancelled()) {
                    result = UpdateResult.EES_ABORT;
                    break;
                }

                // This requires the progress span to have been set, and its field only accessible
                // through the Lock object.
                lock.lock();
                try {
                    // Byte progress is sent only once checkAndUpdate has raised progressStage to
                    // 10, which happens after the tri file is parsed, so the tri download reports
                    // none and only the content package does.
                    if (progressHandler != null && progressStage >= 10) {
                        if (downloadSize > 0) {
                            // The long cast keeps readSum * 100 from overflowing int for files
                            // larger than about 21 MB.
                            int percentNow = (int) ((long) readSum * 100 / downloadSize);
                            // A message goes out only when the percentage has gained at least 5
                            // points since the last one; after reporting 40, a reading of 44 is
                            // skipped and 46 is reported.
                            boolean fivePercentMet = (percentNow >= (percent + 5));
                            if (fivePercentMet) {
                                percent = percentNow;
                                // The first tenth of the span stands for the work before this
                                // download and the other 90% scales with bytes read; with offset
                                // 20, span 50 and percent 40 this is 20 + 5 + 18 = 43.
                                progress = (int) (progressOffset + progressSpan / 10 +
                                        progressSpan * 0.9 * percent / 100.0);

                                // Message code 2 carries progress updates, while sendStatusMessage
                                // uses code 1 for status notices.
                                Message msg = progressHandler.obtainMessage(2);
                                Bundle data = new Bundle();
                                HashMap<String, String> componentStatusEx = new HashMap<String, String>();
                                componentStatusEx.put("lu.observer.liveupdate_state_type",
                                    "lu.observer.liveupdate_state_type_progress");
                                componentStatusEx.put("lu.observer.component_status", componentStatus);
                                componentStatusEx.put("lu.observer.component_progress_percent",
                                    String.valueOf(progress));
                                data.putSerializable("lu.status.report.hashmap",
                                    componentStatusEx);
                                msg.setData(data);
                                progressHandler.sendMessage(msg);
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }

            return result;
        } finally {
            // Both streams are closed whether the loop ends normally, aborts or throws; an
            // IOException still propagates to fetchUrl.
            IoUtils.close(inStream);
            IoUtils.close(outStream);
        }
    }

    /**
     * Creates a string for the update file name.
     *
     * @param prodId          product ID
     * @param prodVer         product version
     * @param prodLang        product language
     * @return the file name, or {@code null} if any of the parameters is {@code null}
     */
    private String buildTriFileName(String prodId, String prodVer, String prodLang) {
        String triFileName = null;
        // All three values must be present; a single null makes the name null, which
        // checkAndUpdate reports as EES_TRI_FILE_NOT_FOUND.
        if ((prodId != null) && (prodLang != null) && (prodVer != null)) {
            // The ID is lower-cased and then has underscores and spaces escaped, so no underscore
            // in it can be confused with the '_' separators appended below; ID "My_App X", version
            // "1.0", language "EN" yields "my$5fapp$20x_1.0_en_livetri.zip".
            prodId = prodId.toLowerCase(Locale.US);
            prodId = prodId.replace("_", "$5f");
            prodId = prodId.replace(" ", "$20");
            // The "_livetri.zip" suffix is what fetchUrl checks on a 404 to tell a missing tri
            // file from a missing content file.
            triFileName = new StringBuffer(prodId).append("_").append(prodVer.toLowerCase(Locale.US)).
                append("_").append(prodLang.toLowerCase(Locale.US)).append("_livetri.zip").toString();
        }
        return triFileName;
    }

    /**
     * Sends status message to live update observer.
     *
     * @param status parameter that contains the status messages that is to be sent.
     */
    private void sendStatus(String status) {
        lock.lock();
        try {
            if (progressHandler != null) {
                // Progress here reflects the stage only, not bytes: with offset 20, stage 5 and
                // span 50, integer math gives 20 + 250 / 100 = 22.
                int progress = progressOffset + (progressStage * progressSpan) / 100;
                Message msg = progressHandler.obtainMessage(2);
                Bundle data = new Bundle();
                HashMap<String, String> componentStatusEx = new HashMap<String, String>();
                componentStatusEx.put("lu.observer.component_status", status);
                componentStatusEx.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_progress");
                componentStatusEx.put("lu.observer.component_progress_percent", String.valueOf(progress));
                data.putSerializable("lu.status.report.hashmap", componentStatusEx);
                msg.setData(data);
                progressHandler.sendMessage(msg);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Parses the tri file and returns a list holding the complete item with the highest sequence
     * number, or an empty list if there is none.
     */
    private List<PatchEntry> parseItems(File triFile) throws LiveUpdateException {
        List<PatchEntry> itemList = new ArrayList<PatchEntry>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(triFile), 8192);
            PatchEntry unitItem = null;
            PatchEntry bestItem = null;
            String line;
            long bestSeqData = 0;

            while ((line = reader.readLine()) != null) {
                // A line starting with [Item or [ExItem opens a new entry; key lines before the
                // first such header are ignored because unitItem is still null.
                if (line.startsWith("[Item") || line.startsWith("[ExItem")) {
                    unitItem = new PatchEntry();
                }
                if (unitItem != null) {
                    // The value starts at index 12 for the two 11-character ItemSeq keys and at
                    // index 9 for the 8-character FileName key, skipping the key plus one
                    // separator character.
                    if (line.startsWith("ItemSeqName")) {
                        unitItem.seqName = line.substring(12);
                    } else if (line.startsWith("ItemSeqData")) {
                        unitItem.seqData = line.substring(12);
                    } else if (line.startsWith("FileName")) {
                        unitItem.fileName = line.substring(9);
                    }
                    // An entry becomes the best once all three fields are known and its number is
                    // strictly above the best so far. Since bestSeqData starts at 0, entries
                    // numbered 0 or below are never chosen, and on a tie the earlier entry wins. A
                    // non-numeric ItemSeqData throws NumberFormatException, which is not caught
                    // here.
                    if ((unitItem.seqData != null) && (unitItem.fileName != null) &&
                            (unitItem.seqName != null) && (Long.parseLong(unitItem.seqData)
                                    > bestSeqData)) {
                        bestSeqData = Long.parseLong(unitItem.seqData);
                        bestItem = unitItem;
                    }
                }
            }
            // At most one entry is added, so callers get either an empty list or a single item.
            if (bestItem != null) {
                itemList.add(bestItem);
            }
        } catch (FileNotFoundException ex) {
            // Open and read failures are logged and wrapped in LiveUpdateException; the reader is
            // closed in the finally block either way.
            Logger.d("PatchDownloader", ex.toString());
            throw new LiveUpdateException(ex);
        } catch (IOException ex) {
            Logger.d("PatchDownloader", ex.toString());
            throw new LiveUpdateException(ex);
        } finally {
            IoUtils.close(reader);
        }

        return itemList;
    }

    /**
     * Sends status message to live update observer apart from sending updated progress percentage.
     *
     * @param status        parameter that contains the status messages that is to be sent.
     * @param sendComponent parameter that will be sent to liveupdate observers.
     */
    private void sendStatusMessage(String status, Bundle sendComponent) {
        // Nothing is sent when the status is empty or no bundle is given.
        if (!TextUtils.isEmpty(status) && sendComponent != null) {
            Message message = progressHandler.obtainMessage(1);
            HashMap<String, String> componentStatusEx = new HashMap();
            componentStatusEx.put("lu.observer.component_status", status);
            componentStatusEx.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_status");
            // The status map is stored in the caller's bundle itself before copying, which is why
            // checkAndUpdate clears sendComponent before each reuse.
            sendComponent.putSerializable("lu.status.report.hashmap", componentStatusEx);
            // The message gets its own copy, so later changes to sendComponent do not alter the
            // queued message's bundle.
            Bundle bundle = new Bundle(sendComponent);
            message.setData(bundle);
            progressHandler.sendMessage(message);
        }
    }

    /**
     * Reads a zip file and writes its contained files into a destination directory.
     *
     * @return {@code true} if all entries were extracted within the allowed entry count and size
     */
    private boolean extractZip(String zipFile, String outputFolder) {
        InputStream is = null;
        BufferedOutputStream bos = null;
        ZipFile zip = null;
        boolean unzipping = true;
        try {
            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buff = new byte[8192];
            int zipEntryCount = 0;
            int totalSizeEntryRead = 0;
            while (entries.hasMoreElements()) {
                // The count rises before each entry is fetched, so up to 1024 entries are
                // extracted and the presence of a 1025th ends extraction with false.
                zipEntryCount++;
                // Rejects archives with too many entries.
                if (zipEntryCount > 1024) {
                    unzipping = false;
                    break;
                }
                ZipEntry zipEntry = entries.nextElement();
                // Each entry name is resolved under outputFolder and made canonical; a name that
                // escapes the folder makes canonicalEntryPath throw IllegalStateException. The
                // IOException handler below does not catch it, so it leaves this method after the
                // finally block closes the streams.
                String unzippedFileName = canonicalEntryPath(new File(outputFolder, zipEntry.getName()).getPath(), outputFolder);
                File unzippedFile = new File(unzippedFileName);
                if (zipEntry.isDirectory()) {
                    unzippedFile.mkdirs();
                    continue;
                }
                is = zip.getInputStream(zipEntry);
                // Parent directories are created here because an archive may list a file before
                // its directory entry, or omit that entry entirely.
                if (!unzippedFile.getParentFile().exists()) {
                    unzippedFile.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(unzippedFile);
                bos = new BufferedOutputStream(fos);

                int buffLen = 0;
                int sizeEntryRead = 0;
                while ((buffLen = is.read(buff)) != -1) {
                    // Rejects archives with too much extracted data.
                    if ((long) totalSizeEntryRead + sizeEntryRead + buffLen > 104857600) {
                        unzipping = false;
                        break;
                    }
                    bos.write(buff, 0, buffLen);
                    sizeEntryRead += buffLen;
                }
                // Only bytes actually written are added to the running total used by the cap.
                totalSizeEntryRead += sizeEntryRead;
                bos.flush();
                IoUtils.close(is);
                IoUtils.close(bos);
                // After a size stop, this entry's streams are already closed when the loop is
                // left.
                if (!unzipping) {
                    break;
                }
            }
        } catch (IOException e) {
            // Any I/O error ends extraction with false; files written before it stay in
            // outputFolder.
            Logger.d("PatchDownloader", e.getMessage());
            unzipping = false;
        } finally {
            // Closing here covers streams left open when an exception interrupted an entry.
            IoUtils.close(is);
            IoUtils.close(bos);

            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                Logger.d("PatchDownloader", "Close stream error:" + e.getMessage());
            }
        }

        return unzipping;
    }

    /**
     * Returns the canonical path of an entry, throwing if it lies outside the given directory.
     */
    private String canonicalEntryPath(String childPath, String parentPath) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, so the prefix test
        // below compares real locations.
        final String childPathCanonical = new File(childPath).getCanonicalPath();
        String parentPathCanonical = new File(parentPath).getCanonicalPath();

        // A trailing '.' is removed from the parent path before the prefix test.
        if (!TextUtils.isEmpty(parentPathCanonical) &&
                parentPathCanonical.charAt(parentPathCanonical.length() - 1) == '.') {
            parentPathCanonical = parentPathCanonical.substring(0, parentPathCanonical.length() - 1);
        }

        // Containment is a plain string-prefix test: an entry "../x" under "/data/out"
        // canonicalises to "/data/x", fails the test and is rejected.
        if (!childPathCanonical.startsWith(parentPathCanonical)) {
            Logger.d("PatchDownloader", "canonical file path = " + childPathCanonical);
            Logger.d("PatchDownloader", "canonical directory = " + parentPathCanonical);
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return childPathCanonical;
    }

    /**
     * Downloads a file from the given URL into a local file.
     *
     * @param outFile      the complete file name in which to save the file
     * @param host         URL of the file to download
     * @param settings     settings collection to use for the HTTP session
     * @param componentStatus the component status passed from the caller
     * @return a value that signifies the activity result
     */
    UpdateResult fetchUrl(String outFile, String host, HashMap<String, String> settings,
        String componentStatus) throws LiveUpdateException {
        // Both timeouts are in milliseconds and default to 30000.
        int connectionTimeOut = 30000;
        int socketTimeOut = 30000;

        // A missing connection timeout keeps the default; one that is not an integer is logged and
        // falls back to 30000.
        String value = settings.get("lu.settings.connection_time_out");
        if (value != null) {
            try {
                connectionTimeOut = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.d("PatchDownloader", "Failed to parse connection time out value. Using default connection" +
                    " time out value. Exception: " + e.getMessage());
                connectionTimeOut = 30000;
            }
        }

        // An unparsable socket timeout is only logged, and the default stays because the failed
        // parse never assigns.
        value = settings.get("lu.settings.socket_time_out");
        if (value != null) {
            try {
                socketTimeOut = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.d("PatchDownloader", "Failed to parse socket time out alue. Using default socket time out" +
                    " value. Exception: " + e.getMessage());
            }
        }

        try {
            URL url = new URL(host);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            // The read timeout bounds each blocking read during the download, and the connect
            // timeout bounds connection setup.
            conn.setReadTimeout(socketTimeOut);
            conn.setConnectTimeout(connectionTimeOut);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // Only 200 leads to a download; 404 is split by the URL suffix, and any other code
            // gives EES_DOWNLOAD_ERROR.
            int responseCode = conn.getResponseCode();
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // IOExceptions thrown while downloadFile reads or writes are caught below like
                // connection errors.
                return downloadFile(conn, outFile, componentStatus);
            case HttpURLConnection.HTTP_NOT_FOUND:
                // A URL ending in "_livetri.zip", compared case-insensitively, yields
                // EES_TRI_FILE_NOT_FOUND; any other 404, such as a content package, yields
                // EES_CONTENT_FILE_NOT_FOUND.
                if (host.toLowerCase(Locale.US).endsWith("_livetri.zip")) {
                    return UpdateResult.EES_TRI_FILE_NOT_FOUND;
                } else {
                    return UpdateResult.EES_CONTENT_FILE_NOT_FOUND;
                }
            }
            return UpdateResult.EES_DOWNLOAD_ERROR;
        } catch (MalformedURLException e) {
            // A malformed URL is the only failure thrown to the caller; all other I/O errors
            // become result codes.
            Logger.d("PatchDownloader", "MalformedURLException: " + e.getMessage());
            throw new LiveUpdateException(e);
        } catch (IOException e) {
            Logger.d("PatchDownloader", "Failed to download with error: " + e.getMessage());
            Logger.d("PatchDownloader", "Cause: " + e.getClass().getName());

            // Network failures, whether during connect or mid-download, map to
            // EES_CONNECT_FAILURE; other I/O errors, such as failing to create outFile, map to
            // EES_DOWNLOAD_ERROR.
            if (e instanceof SocketException ||
                    e instanceof SocketTimeoutException ||
                    e instanceof UnknownHostException ||
                    e instanceof ConnectTimeoutException) {
                return UpdateResult.EES_CONNECT_FAILURE;
            } else {
                Logger.d("PatchDownloader", e.toString());
                return UpdateResult.EES_DOWNLOAD_ERROR;
            }
        }
    }

    /**
     * Performs the HTTP tasks for the Get Update process.
     *
     * @param component holds the registration values of the component in {@code HashMap} format.
     * @param httpHost {@code String} value that specifies the base URL of the update server.
     * @param dirPath  A complete path, including the last {@code File.separator} character, of the
     * working directory of the process.
     * @param settings settings collection to use for the HTTP session
     * @return a value that signifies the activity result
     */
    UpdateResult checkAndUpdate(HashMap<String, String> component, String httpHost, String dirPath,
        HashMap<String, String> settings) throws LiveUpdateException {

        UpdateResult result = UpdateResult.OK;

        // Both are reset first, so a run that fails early reports no sequence number and starts
        // its progress at stage 0.
        progressStage = 0;
        sequenceNumber = null;

        // Builds the tri file name from the registration values of the component.
        String prodId = component.get("lu.registration.component_product_id");
        String prodVer = component.get("lu.registration.component_product_version");
        String prodLang = component.get("lu.registration.component_product_language");
        String triFileName = buildTriFileName(prodId, prodVer, prodLang);

        if (triFileName == null){
            return UpdateResult.EES_TRI_FILE_NOT_FOUND;
        }

        // The product directory is wiped and recreated so files from an earlier run cannot mix
        // with the new tri files; the null check above guarantees prodId and prodVer are set here.
        String triDirPath = prepareDirectory(dirPath, prodId, prodVer);
        String outputFile = triDirPath + triFileName;

        // Stage 5 is reported before the tri download; with span 50 and offset 0 the observer sees
        // 2.
        progressStage = 5;
        Bundle sendComponent = new Bundle();
        sendComponent.putString("lu.observer.component_description",
            component.get("lu.registration.component_product_description"));
        // The observer gets a code-1 status notice with the product description, then a code-2
        // progress message for the same status.
        sendStatusMessage("lu.observer.status.component_start_download", sendComponent);
        sendStatus("lu.observer.status.component_start_download");

        // Downloads the tri file for the component product.
        if (!httpHost.endsWith("/")) {
            httpHost += "/";
        }
        String componentStatus = "lu.observer.status.component_downloading_catalog";
        result = fetchUrl(outputFile, httpHost + triFileName, settings, componentStatus);

        // A non-OK download result skips everything below and is returned at the end.
        if (UpdateResult.OK == result) {
            // Extracts the tri file.
            if (!extractZip(outputFile, triDirPath)) {
                return UpdateResult.EES_UNABLE_TO_UNZIP_TRI_FILE;
            } else {
                // Authenticates the extracted directory and the tri file.
                verifyResult = verifier.verifyDirectory(new File(triDirPath));
                if (verifyResult != 0) {
                    return UpdateResult.EES_UNTRUSTED_GUARD;
                }

                verifyResult = verifier.verifyPackage(new File(triDirPath + "liveupdt.tri"));

                if (verifyResult != 0) {
                    return UpdateResult.EES_UNTRUSTED_TRI;
                }
            }

            // Reads the received tri file for the downloading of the content packages.
            sendComponent.clear();
            sendComponent.putString("lu.observer.component_description",
                component.get("lu.registration.component_product_description"));
            sendStatusMessage("lu.observer.status.component_prepares_update_list", sendComponent);
            // Stage 10 switches on byte-level progress in downloadFile for the content download.
            progressStage = 10;

            File tmpFile = new File(triDirPath + "liveupdt.tri");

            // Parses the items of the tri file.
            List<PatchEntry> itemsList = parseItems(tmpFile);

            // An empty list means no complete entry with a positive sequence number was found in
            // liveupdt.tri.
            if (itemsList.size() == 0) {
                return UpdateResult.EES_UNABLE_TO_UNZIP_TRI_FILE;
            } else if (itemsList.size() == 1) {
                PatchEntry item = itemsList.get(0);

                // The number is stored before the comparison, so getSequenceNumber returns it even
                // when the result is EES_NO_UPDATE or HAS_UPDATE.
                sequenceNumber = Long.parseLong(item.seqData);

                // An update exists only when the tri number is strictly greater than the
                // registered one: 120 against 118 proceeds, 118 against 118 gives EES_NO_UPDATE.
                // The registered value must be a numeric string, since Long.valueOf throws
                // NumberFormatException on null or non-numeric input.
                if (sequenceNumber <= Long.valueOf(component.get(
                        "lu.registration.component_sequence_number"))) {
                    result = UpdateResult.EES_NO_UPDATE;
                } else {
                    boolean checkUpdateOnly = false;
                    // Only the text "true", in any letter case, turns on check-only mode; then no
                    // content is fetched and HAS_UPDATE is returned.
                    String value = settings.get("lu.settings.check_update_only");
                    if (value != null) {
                        checkUpdateOnly = Boolean.parseBoolean(value);
                    }
                    if (checkUpdateOnly) {
                        // Don't download the content. Return has updates instead.
                        return UpdateResult.HAS_UPDATE;
                    }

                    triFileName = item.fileName;

                    // Downloads the update package named in the tri file.
                    String localFileName = triFileName;
                    // The content package is saved in dirPath itself, not the product
                    // subdirectory, and fetched from the same base URL as the tri file.
                    outputFile = dirPath + localFileName;

                    sendComponent.clear();
                    sendComponent.putString("lu.observer.component_description",
                        component.get("lu.registration.component_product_description"));
                    sendStatusMessage("lu.observer.status.component_downloading_update", sendComponent);
                    sendStatus("lu.observer.status.component_downloading_update");

                    componentStatus = "lu.observer.status.component_downloading_update";
                    result = fetchUrl(outputFile, httpHost + localFileName, settings,
                        componentStatus);

                    if (UpdateResult.OK != result) {
                        return result;
                    }

                    // Authenticates the downloaded content zip package.
                    verifyResult = verifier.verifyPackage(new File(outputFile));
                    // Resets the verifier.
                    verifier.reset();

                    if (verifyResult != 0) {
                        return UpdateResult.EES_UNTRUSTED_PACKAGE;
                    }

                    // The package is extracted into dirPath, with every entry path checked by
                    // canonicalEntryPath.
                    boolean bres = extractZip(outputFile, dirPath);

                    if (!bres) {
                        return UpdateResult.EES_UNZIP_READ_FAILURE;
                    }

                    // Marks the download as complete before OK is returned.
                    progressStage = 100;
                }
            } else {
                result = UpdateResult.EES_INVALID_TRI_FILE;
            }

        }

        return result;
    }

    /**
     * Sets the progress span of this process.
     *
     * @param progressSpan indicates the percentage points that this size occupies in the range of
     * 0% to 100% of the update package
     */
    void setProgressSpan(int progressSpan) {
        // The span scales both the stage-based progress in sendStatus and the byte-based progress
        // in downloadFile.
        this.progressSpan = progressSpan;
    }

    /**
     * Sets the handler to which status and progress messages are sent.
     */
    void setProgressHandler(LiveUpdate.ObserverHandler handler) {
        // The handler is replaced under the same lock that downloadFile and sendStatus hold while
        // sending, so a change waits for any message being sent.
        lock.lock();
        try {
            progressHandler = handler;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets an implementation of {@code AbortChecker} that is consulted during downloads on whether
     * the process must be aborted. A {@code null} checker is ignored.
     */
    void setAbortChecker(UpdateWorker.AbortChecker checker) {
        // A checker set earlier stays in place when null is passed.
        if (checker != null) {
            this.abortChecker = checker;
        }
    }

    /**
     * Gets the sequence number read from the processed tri file.
     *
     * @return the sequence number, or {@code null} if it has not been read from a processed tri
     * file
     */
    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Creates a download path within which to store the tri file and the update content.
     *
     * @param dirPath  base directory path.
     * @param prodId   ID of this product.
     * @param prodVer  Version of this product.
     * @return A path that can be used by a caller method to save a downloaded file.
     */
    String prepareDirectory(String dirPath, String prodId, String prodVer) {
        // Only the ID is lower-cased here, not the version, and no escaping is applied;
        // "/data/lu/", "App", "1.0" gives "/data/lu/app_1.0/". dirPath must end with a separator
        // because it is prepended directly.
        File triDir = new File(new StringBuilder(dirPath).
            append(prodId.toLowerCase(Locale.US)).append('_').append(prodVer).
            append(File.separator).toString());
        if (triDir.exists()) {
            // Removes the directory contents if they exist.
            IoUtils.delete(triDir.getAbsolutePath());
        }
        triDir.mkdirs();
        // The trailing separator lets callers append a file name directly, as checkAndUpdate does
        // with the tri file name and "liveupdt.tri".
        return triDir.getAbsolutePath() + File.separator;
    }

    /**
     * Sets the percentage point offset that is added to the reported progress percentages.
     *
     * @param progressOffset percentage point offset
     */
    void setProgressOffset(int progressOffset) {
        // The offset is added unchanged to every progress value from sendStatus and downloadFile,
        // so several operations run one after another share one 0 to 100 scale.
        this.progressOffset = progressOffset;
    }
}
