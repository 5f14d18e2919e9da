package ocra;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.credential2.Credential;
import app.credential2.OtpFormat;
import app.credential2.ServiceUrls;
import app.credential2.TokenCredential;
import app.credential2.TokenCredential2;
import app.credential2.VipCredential;
import app.credential2.VipCredential2;
import app.credential2.VipException;
import app.credential2.VipException.ErrorCode;

import legacy.LegacyDatabase;
import legacy.LegacyStoreReader;

/**
 * Encrypted credential storage.
 *
 */
 
public class CredentialVault 
{
	private static CredentialVault instance;	
	
	private static String storeFileName = "store";
	private static String jsonStoreFileName = "jsonstore";
	
	private Context context;

	private CredentialVault(Context context)
	{
		this.context = context;
	}
	

	
	private synchronized ArrayList<Credential> loadLegacyRecords(Context context) throws VipException
	{
			// Get the legacy store path
	        File file = new File(context.getFilesDir(), CredentialVault.storeFileName);
		    if (!file.exists()) throw new VipException(ErrorCode.E_FILE_IO_FILENOTFOUND);

		    ArrayList<Credential> credentials = new ArrayList<Credential>(); 
		    
		    try {
	
		    	migrateLegacyRecords(file, credentials);
			}
		    catch (Exception e) { throw new VipException(ErrorCode.E_FILE_GENERAL, e); }
		    return credentials;		
	}
	
	

	private JSONObject encodeCredential (
			Context context,
			byte[] deprecatedOutKey,
			boolean newStyle,
			String credentialId,
			String credentialType,
			String version,
			String provUrl,
            byte[] secretKey,
			long serverTimeOffset,
			byte[] str_val,
			byte[] str_sval,
			int timeStep,
			int securitycodeLength) throws VipException
	{
		// Older record versions: pass the secret through the device-bound cipher round trip first.
		if (version == null || version.contains("1.7") || version.contains("1.0") || version.contentEquals("1.0") ) 
		{
			// This round trip runs only when the stored version is null or contains 1.7 or 1.0.
			// The secret then goes through the device-bound cipher in both directions before it is
			// re-encrypted below.
			byte[] plainSecret = decryptSecretLegacy(context,secretKey,str_val,str_sval);
			secretKey = encryptSecret(context,plainSecret,str_val,str_sval);
		}

		JSONObject cred = new JSONObject();

		try {
			// Encode the full data object
			JSONObject data = new JSONObject();
			data.put("credentialId", credentialId);
			data.put("credentialType", credentialType);
			// Every encoded record is stamped 2.2 whatever its source version, so the legacy round
			// trip above never runs again on a record written here.
			data.put("version", "2.2");
			data.put("securityCodeLength", securitycodeLength);
			data.put("secret", DeviceIdentity.toHex(secretKey));

			data.put("str_val", DeviceIdentity.toHex(str_val));
			data.put("str_sval", DeviceIdentity.toHex(str_sval));

			data.put("prov_url", provUrl);

			// The stored id is the SHA-256 hex of the credential id. loadCredentials,
			// saveCredentials and removeCredential hash the caller's id the same way to find a
			// record, so changing this hashing makes existing records unreachable.
			String id = DeviceIdentity.sha256Hex(credentialId);
			byte[] key;

				// OCRA types get the OCRA key and no time fields. Every other type gets the TOTP
				// key and also stores its offset and time step.
				if (credentialType.contains("OCRA"))
				{
					key = buildOcraKey(id);
				}
				else
				{
					key = buildTotpKey(id);
					data.put("serverTimeOffset", serverTimeOffset);
	                data.put("timeStep", timeStep); 
				}
				
				CryptoProvider cryptoProvider = new CipherService();

				// The key depends on the hashed id and the stored identity, so a record can only
				// be read back with the same id and identity. The sval written below in plain hex
				// is the same value passed to the cipher here.
				byte[] newEncSecret = cryptoProvider.encryptSecret(data.toString().getBytes("UTF-8"), key, str_sval);
				
				cred.put("id", id);
				cred.put("type", credentialType);
				cred.put("sval", DeviceIdentity.toHex(str_sval));
				cred.put("data", DeviceIdentity.toHex(newEncSecret));

			
		} catch (JSONException e) {
			// VipException is caught before the generic handler so its error code passes through
			// unchanged.
			throw new VipException(ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
		} catch (VipException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw new VipException(ErrorCode.E_CRYPTO_ENCRYPT_SECRET_GENERAL, e);	
		} catch (Exception e) {
			throw new VipException(ErrorCode.E_GENERAL_CREDENTIAL_ENCODE, e);
		}   
		
		return cred;
	}
	
	private Credential parseCredential(JSONObject o) throws VipException 
	{
		String type;
		try {
			type = o.getString("type");
		} catch (JSONException e) {
			throw new VipException(ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, e);
		}

		// Order matters. A type containing OCRA is matched before SIGN or EVENT, and anything
		// unmatched becomes a VipCredential.
		return type.contains("OCRA")
				? new VipCredential2(context, o)
					: type.contains("SIGN")
					? new TokenCredential(context, o)
					: type.contains("EVENT")
					? new TokenCredential2(context, o)
					: new VipCredential(context, o);
	}
	
	private void migrateLegacyRecords(File storeFile, ArrayList<Credential> credentials) throws VipException
	{
		try {	

			openLegacyDatabase(storeFile.getAbsolutePath());

			for (HashMap<String, byte[]> map : LegacyStoreReader.readAll()) 
				
			{

				String type;
				String version;
				byte[] dldata;
				byte[] str_val;
				byte[] str_sval;
				String cid;
				long timeOffset = 0;

				// Field keys differ by type. OCRA records hold the secret under 68, while other
				// records hold it under 67 and use 68 for an optional time offset. A missing 62,
				// 63 or 64 entry, or an offset that does not parse, throws and is reported as
				// E_GENERAL_VAULT_MIGRATION_FAILED.
				type = new String(map.get("63"));
				
				if (type.contains("OCRA"))
				{
					version = new String(map.get("64"));
					str_sval = map.get("6A");
					str_val = map.get("69");
					dldata = map.get("68");
					cid = new String(map.get("62"));
				}
				else
				{
					str_sval = map.get("6B");
					str_val = map.get("6A");
					dldata = map.get("67");
					cid = new String(map.get("62"));
					version = new String(map.get("64"));
					if (map.get("68") != null) 
					{
						 String offsetStr = new String(map.get("68"));
						 timeOffset = Long.parseLong(offsetStr);
					}
				}

				// Migrated records always get a 30-second time step and a 6-digit security code.
				JSONObject o = encodeCredential(
						context,
						null,
						false /* file store style ?*/,
						cid,
						type,
						version,
						ServiceUrls.provisioningUrl,
						dldata, 
						timeOffset,
						str_val,
						str_sval,
						30, /* time step default */
						6  /* total securitycode length default */
						);

				// Migration only produces these two classes, unlike parseCredential.
				Credential c = type.contains("OCRA")
						? new VipCredential2(context, o)
							: new VipCredential(context, o);
				credentials.add(c);
			}

		} catch (VipException e) {
			throw e;
		} catch (Exception e) {
			throw new VipException(ErrorCode.E_GENERAL_VAULT_MIGRATION_FAILED, e);
		}
	}

	private void openLegacyDatabase(String path) throws VipException {
		new LegacyDatabase(path).migrate();
	}
	
	private boolean migrateToJsonStore() throws VipException
	{
		File fileStore = context.getFilesDir();
		if (!fileStore.exists() && !fileStore.mkdir())
			throw new VipException(ErrorCode.E_FILE_IO_DIRCREATE);

		File legacyFile = new File(fileStore, storeFileName);
		// A missing legacy file counts as success, so every public method can call this first.
		if (!legacyFile.exists()) return true; // Already migrated
		boolean result = false;

		// Load the credential list from the legacy vault
		try {
			ArrayList<Credential> l = loadLegacyRecords(context);
			if (l != null)
			{
                JSONArray newList = new JSONArray();
    			if (!l.isEmpty()) 
    			{
    		        for (Credential c : l) 
    		        {
    		            newList = newList.put(c.export(context));
    		        }
    			}	 
    			// This replaces any existing json store contents. A legacy file with no records
    			// throws here through writeJsonStore, and that legacy file is kept.
    			result = writeJsonStore(newList);
			}

			// If credentials were saved to the new vault, we can delete the
			// legacy vault file:
			if (result)
			{
				// The legacy file is deleted only after the json store was written, so a failed
				// write leaves it in place for the next attempt.
				if (!legacyFile.delete())
					throw new VipException(ErrorCode.E_FILE_IO);
			}
			return result;
		} 
		catch (VipException ex) { throw ex; }
	}
	
	
	private boolean writeJsonStore(JSONArray e) throws VipException {
		ObjectOutputStream out = null;
		
		// An empty list is rejected here. Callers that empty the vault delete the file instead.
		if (e == null || e.length() == 0)
			throw new VipException(ErrorCode.E_GENERAL_PARAMETER_NULL_TOVAULT);
		try {
			File file = context.getFilesDir();
			if (!file.exists() && !file.mkdir())
				throw new VipException(ErrorCode.E_FILE_IO_DIRCREATE);
		    
		    // Get the store file path
	        file = new File(file, CredentialVault.jsonStoreFileName);
	        if (!file.exists() && !file.createNewFile())
				throw new VipException(ErrorCode.E_FILE_IO_CREATE);
	        
			// MODE_PRIVATE truncates the file, so the whole array replaces the previous contents.
			out = new ObjectOutputStream(context.openFileOutput(CredentialVault.jsonStoreFileName, Context.MODE_PRIVATE));
			// writeUTF stores a length-prefixed modified UTF-8 string limited to 65535 encoded
			// bytes. A longer array raises UTFDataFormatException, which is reported as E_FILE_IO.
			// Readers must use readUTF to match this format.
			out.writeUTF(e.toString());
			// Closing here flushes the buffered bytes, so a failed final write is reported as E_FILE_IO.
			out.close();
			return true;
		} 
		catch (FileNotFoundException ex) { throw new VipException(ErrorCode.E_FILE_IO_FILENOTFOUND, ex); }
		catch (IOException ex) { throw new VipException(ErrorCode.E_FILE_IO, ex); }
		catch (Exception ex) { throw new VipException(ErrorCode.E_FILE_GENERAL, ex); }
		finally { 
			if (out != null)
				try { out.close(); } catch (IOException e1) { }
		}	
	}
	
	private byte[] decryptSecretLegacy(Context context,byte[] encSecretKey,byte[] ssalt,byte[] svalt) throws VipException
	{
		byte[] secretKey = null;
		
		if (context ==null || encSecretKey == null) throw new VipException(ErrorCode.E_GENERAL_PARAMETER_INVALID);
		
		CryptoProvider cryptoProvider = new CipherService();
		try {				

			DeviceIdentity di = new DeviceIdentity(context);
			di.setStoredId(di.getDeviceId(context));
			String []b= di.buildIdentity(ssalt);
			byte[] encType = b[1].getBytes();
			// The cipher input is the bytes of b[1] followed by ssalt. encryptSecret must build
			// exactly the same layout, and ssalt must not be null.
			byte[] encInput = new byte[(encType.length)+ssalt.length];
			System.arraycopy(encType,0,encInput,0, encType.length);
			for ( int i =0; i < ssalt.length; i++ )
			{
				encInput[i+encType.length] = ssalt[i];
			}
			
			secretKey = cryptoProvider.decryptSecret(encSecretKey, encInput, svalt);
			
			// clear encInput from memory
			wipeBytes(encInput);
			
		} catch (VipException e) {
			throw e;
		}
		
		return secretKey;
	}
	
	private JSONArray readJsonStore() throws VipException
	{
		ObjectInputStream in = null;
		JSONArray array;

		File file = context.getFilesDir();
		if (!file.exists() && !file.mkdir())
			throw new VipException(ErrorCode.E_FILE_IO_DIRCREATE);

		// Get the store file path
		file = new File(file, CredentialVault.jsonStoreFileName);
		if (!file.exists())
			return null;

		try {
			in = new ObjectInputStream(new FileInputStream(file));
			array = new JSONArray(in.readUTF());
		}
		catch (FileNotFoundException ex) { throw new VipException(ErrorCode.E_FILE_IO_FILENOTFOUND, ex); }
		catch (IOException ex) { throw new VipException(ErrorCode.E_FILE_IO, ex); }
		catch (JSONException ex) { throw new VipException(ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, ex); }
		catch (Exception ex) { throw new VipException(ErrorCode.E_FILE_GENERAL, ex); }
		finally { if (in != null) {
				try { in.close(); } catch (IOException e) { }
		}}

		return array;	
	}
	
	
	private byte[] encryptSecret(Context context,byte[] secretKey,byte[] ssalt,byte[] svalt) throws VipException
	{
		byte []encType;
		byte []fingerPrint;

		DeviceIdentity di = new DeviceIdentity(context);
		String []b= di.buildIdentity(ssalt);
		
		CryptoProvider cryptoProvider = new CipherService();
		
		encType = b[1].getBytes();
		
		fingerPrint = new byte[encType.length+ssalt.length];
		
		System.arraycopy(encType,0,fingerPrint,0, encType.length);
		for ( int i =0; i < ssalt.length; i++ )
		{
			fingerPrint[i+encType.length] = ssalt[i];
		}		
		
		// The cipher gets a copy, so the caller's array is not passed in.
		byte[] copySecretKey = new byte[secretKey.length];
		System.arraycopy(secretKey,0,copySecretKey,0, secretKey.length);
		
		byte[] encSecretKey = cryptoProvider.encryptSecret(copySecretKey, fingerPrint, svalt);
		
		return encSecretKey; 
	}	
	
	
	private byte[] buildTotpKey(String hashedId)
	{
		DeviceIdentity di = new DeviceIdentity(context);
		
		String storedIdentity = di.getStoredId();
		
		StringBuffer strBuf = new StringBuffer(hashedId);
		
		if ( storedIdentity != null && !storedIdentity.isEmpty() && storedIdentity.length() > 1 )
		{
			String trimmedId;
			// TOTP keys append up to 14 characters of the stored identity
			if ( storedIdentity.length() >= 14 )
			{ 
				trimmedId = storedIdentity.substring(0, 14);
				strBuf.append(trimmedId);
			}
			else if  ( storedIdentity.length()%2 != 0 )
			{
				trimmedId = storedIdentity.substring(0, storedIdentity.length()-1);
				strBuf.append(trimmedId);
			}
		}
			
		// The key is the hex id followed by at most 14 identity characters. For example, a
		// 64-character id plus 14 characters gives 78 hex characters, which decode to 39 key
		// bytes. An odd-length identity shorter than 14 loses its last character, so the hex
		// string keeps an even length. For example, 9 characters become 8.
		return DeviceIdentity.fromHex(strBuf.toString());
	}
	
	private byte[] buildOcraKey(String hashedId)
	{
		DeviceIdentity di = new DeviceIdentity(context);
		
		String storedIdentity = di.getStoredId();
		
		StringBuffer strBuf = new StringBuffer(hashedId);
		
		if ( storedIdentity != null && !storedIdentity.isEmpty() && storedIdentity.length() > 1 )
		{
			String trimmedId;
			// OCRA keys append up to 4 characters of the stored identity
			if ( storedIdentity.length() >= 4 )
			{ 
				trimmedId = storedIdentity.substring(0, 4);
				strBuf.append(trimmedId);
			}
			else if  ( storedIdentity.length()%2 != 0 )
			{
				trimmedId = storedIdentity.substring(0, storedIdentity.length()-1);
				strBuf.append(trimmedId);
			}
		}
			
		// Same scheme as buildTotpKey, with a 4-character cap. For example, 64 plus 4 gives 68 hex
		// characters, or 34 bytes. The only odd length allowed through here is 3, which is cut to
		// 2.
		return DeviceIdentity.fromHex(strBuf.toString());
	}
	
	

	/**
	 * Zeroes the provided byte array
	 * 
	 * @param array to be zeroed
	 */
	private void wipeBytes(byte []array)
	{
		for (int i = 0; i < array.length; i++)
			array[i] ^= array[i];
	}
	
	/**
	 * Returns the current CredentialVault instance or creates a new instance.
	 * @return The active CredentialVault instance.
	 */
	public synchronized static CredentialVault getInstance(Context context)
	{
		if (context == null) return null;
		
		if (CredentialVault.instance == null)
		{
			CredentialVault.instance = new CredentialVault(context);
		}
		else
		{
			// Each call replaces the stored context, so the vault always uses the most recent one.
			// A null context returns null rather than throwing.
			CredentialVault.instance.context = context;
		}
		return CredentialVault.instance;
	}
	  
	/**
	 * Loads all credentials or a single specific credential from the credential store.
	 * @param id (optional) A specific credential identifier to load.
	 * @return A List of credentials.
	 */
	public synchronized ArrayList<Credential> loadCredentials(String id) throws VipException
	{
		if (context == null)
			throw new VipException(ErrorCode.E_GENERAL_PARAMETER_NULL_TOVAULT);
		
		// Make sure all legacy credentials have migrated to the json vault
		if (!migrateToJsonStore())
			throw new VipException(ErrorCode.E_GENERAL_VAULT_MIGRATION_FAILED);
		ArrayList<Credential> credentials = null;
		
		// Get the vault directory
		File file = context.getFilesDir();
		if (!file.exists() && !file.mkdir())
			throw new VipException(ErrorCode.E_FILE_IO_DIRCREATE);
		
		// Get the store file path
		file = new File(file, CredentialVault.jsonStoreFileName );
		
		// After the last credential is removed the json store is deleted, so loading after that
		// throws E_FILE_IO_FILENOTFOUND.
		if (!file.exists()) 
			throw new VipException(ErrorCode.E_FILE_IO_FILENOTFOUND);
		
		credentials = new ArrayList<Credential>();
		ObjectInputStream in = null;
		try {
			JSONArray newstore = null;

			in = new ObjectInputStream(new FileInputStream(file));
			newstore = new JSONArray(in.readUTF());

			// With an id, only the first match is returned. An unknown id gives an empty list, not
			// an error. An empty store with an id throws E_GENERAL_VAULT_EMPTY.
			if (newstore.length() == 0 && id != null) 
			{
				throw new VipException(ErrorCode.E_GENERAL_VAULT_EMPTY);
			}
			else if (newstore.length() > 0 && id != null)
			{
				id = DeviceIdentity.sha256Hex(id);

				for (int i = 0; i < newstore.length(); i ++) {
					if (id.equals(newstore.getJSONObject(i).getString("id"))) {
						Credential returnCredential = parseCredential(newstore.getJSONObject(i));
						if (returnCredential != null) credentials.add(returnCredential);
						break;
					}
				}
			}
			else if (newstore.length() > 0 && id == null)
			{
				for (int i = 0; i < newstore.length(); i ++) {
                    // BIOMETRIC entries are left out only when listing everything. Asking for one
                    // by id still returns it.
                    if ( newstore.getJSONObject(i).getString("type").equals("BIOMETRIC"))
					continue;
					Credential returnCredential = parseCredential(newstore.getJSONObject(i));
					if (returnCredential != null) credentials.add(returnCredential);
				}
			}
		}
		catch (IOException ex) { throw new VipException(ErrorCode.E_FILE_IO, ex); }
		catch (JSONException ex) { throw new VipException(ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, ex); }
		catch (VipException ex) { throw ex; }
		catch (Exception ex) { throw new VipException(ErrorCode.E_FILE_GENERAL, ex); }
		finally { if (in != null) {
				try { in.close(); } catch (IOException e) { }
		}}
		
		return credentials;
	}
	
	/**
	 * Saves the provided list of credentials to the credential store.
	 * @param credentials A list of credentials to be saved.
	 * @return True on success, otherwise false.
	 */
	public synchronized boolean saveCredentials(ArrayList<Credential> credentials) throws VipException
	{
		if (context == null || credentials == null || credentials.size() < 1)
			throw new VipException(ErrorCode.E_GENERAL_PARAMETER_NULL_TOVAULT);
		
		if (credentials.size() > 20)
			throw new VipException(ErrorCode.E_GENERAL_VAULT_LIMITEXCEEDED);
		
		// If the legacy vault contains credentials, migrate them to the new vault
		if (!migrateToJsonStore()) return false;
		
 		JSONArray existing = readJsonStore();
 		JSONArray newList = new JSONArray();

		if (existing != null && existing.length() != 0)
		{
			// This counts stored and new entries before duplicates are merged. For example, 15
			// stored plus 6 new is rejected even when all 6 replace stored ones.
			if ((existing.length() + credentials.size()) > 20)
				throw new VipException(ErrorCode.E_GENERAL_VAULT_LIMITEXCEEDED);
			
			try {
				Credential c;
				boolean exists;

				for (int n = 0; n < existing.length(); n++)
				{
					exists = false;
					for (int i = 0; i < credentials.size(); ++i) 
					  {
					      c = credentials.get(i);
					      if (existing.getJSONObject(n).getString("id").equals(DeviceIdentity.sha256Hex(c.getCredentialId()))) 
					      {
					    	  // The credential exists. If it's a conversion of an existing AUTH to an AUTH_SIGN, then it should replace the existing --
					    	  // otherwise, it should be skipped.
					    	  String existingType = existing.getJSONObject(n).getString("type");
					    	  String newType = c.getCredentialType();
					    	  if (existingType.equals(newType)
					    			  || (existingType.equals(OtpFormat.AUTH.toString()) && newType.equals(OtpFormat.AUTH_SIGN.toString())))
					    	  {
					    		  // The stored entry is dropped so the caller's version is written
					    		  // in its place. This covers the same type, or an upgrade from
					    		  // AUTH to AUTH_SIGN.
					    		  exists = true;
					    		  break;
					    	  }
					    	  // Any other type is skipped, so the stored entry stays the only one with this id. For
					    	  // example, the caller is trying to save an AUTH credential but we already have one that includes
					    	  // AUTH_SIGN on disk. Make sure not to lose the Sign functionality by removing the AUTH type from this list.
					    	  credentials.remove(i);
					    	  break;
					      }
					  }
					if (!exists)
					  {			 
						  // Stored entries that are not replaced keep their original order ahead
						  // of the new ones.
						  newList = newList.put(existing.getJSONObject(n));
					  }
				}
			} catch (JSONException ex) {
				throw new VipException(ErrorCode.E_GENERAL_JSON_PARSE_INVALID_FIELD, ex);
			}
		}
		for (Credential c : credentials) {
		    newList = newList.put(c.export(context));
		}
		
		return writeJsonStore(newList);
	}
	
	/**
	 * Removes the specified credential (or all credentials) from the credential store.
	 * @param credentialId The identifier of the credential to be removed or "ALL" to remove all credentials.
	 * @return True on success, otherwise false.
	 */
	public synchronized boolean removeCredential(String credentialId) throws VipException
	{
		if (credentialId == null || context == null)
		{
			throw new VipException(ErrorCode.E_GENERAL_PARAMETER_NULL_TOVAULT);
		}
		
		boolean result = false;
		
		if (credentialId.contentEquals("ALL"))
		{
			// Delete both the legacy and the json store files.
            File file = new File(context.getFilesDir(), storeFileName);
            File file1 = new File(context.getFilesDir(), jsonStoreFileName);
            
            // ALL skips migration and removes both files. It returns true only if neither file
            // remains afterwards.
            if (file.exists()) file.delete();
            if (file1.exists()) file1.delete();

			        file1 = new File(context.getFilesDir(), jsonStoreFileName);
		            file = new File(context.getFilesDir(), storeFileName);
		            
		            result = (file1.exists() || file.exists()) ? false : true;
		            
		    return result;
		}
		// Migrate any legacy credentials if necessary
		if (!migrateToJsonStore()) return false;
		
		// Create an updated copy of the original chain, minus the removed credential (if present)
		JSONArray replica = new JSONArray();
		boolean found = false;

		String hashed = DeviceIdentity.sha256Hex(credentialId);
		
		try
		{
			JSONArray existing = readJsonStore();

			// iterate over the current list of credentials. if the credential id matches
			// the id of the one we want to remove, skip including it and instead signal true
			if (existing != null)
			{
				for (int i = 0; i < existing.length(); i++)
				{
				    if (existing.getJSONObject(i).getString("id").equals(hashed)) 
				    {
				    	  found = true;
				    	  continue;
				    }		
					replica = replica.put(existing.getJSONObject(i));
				}
			}
						
			// An id that is not stored throws instead of returning false.
			if (!found)
				throw new VipException(ErrorCode.E_GENERAL_CREDENTIALID_NOT_FOUND);

			// Get the store file path
		    File file = new File(context.getFilesDir(), CredentialVault.jsonStoreFileName);

		    // If the updated chain no longer contains any credentials, remove the vault completely.
		    if (replica.length() == 0)
		    {
		        // An empty result deletes the file, because writeJsonStore rejects empty arrays.
		        if (!file.delete()) throw new VipException(ErrorCode.E_FILE_IO);
		        result = true;
		    }
		    else
		    {
		    	// Otherwise write the updated list of credentials (without the removed item) to the vault.
		        result = writeJsonStore(replica);
		    }
		}
		catch (VipException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure, including JSON errors, is reported as E_FILE_IO here.
			throw new VipException(ErrorCode.E_FILE_IO, ex);
		}

		return result;
	}
	
}
