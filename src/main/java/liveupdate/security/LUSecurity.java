/*
 * Wraps a GuardVerifier, reporting each step as an integer code where 0 means success, and logging
 * exceptions instead of throwing them. init loads the root certificate and product info.
 * verifyDirectory then loads guard and signature pairs. verifyPackage checks a file only after
 * some pair has authenticated. Once disabled through setEnabled, every check returns 0 without
 * touching the verifier.
 */
package liveupdate.security;

import app.security.guard.AuthenticationException;
import app.security.guard.ChecksumMismatchException;
import app.security.guard.ExpiredChecksumException;
import app.security.guard.GuardFileException;
import app.security.guard.GuardVerifier;
import app.security.guard.LoadException;
import app.security.guard.ProductInfo;
import app.security.guard.Sha1FormatException;
import logging.Logger;

import java.io.File;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Locale;

public final class LUSecurity
{
	/**
	 * Stays null when construction fails, and then loadGuardSigPair, verifyDirectory and init all
	 * return 233.
	 */
	private GuardVerifier verifier = null;
	
	private boolean disabled = false;
	private boolean initialized = false;
	/**
	 * Set by any successful pair load and cleared only by reset, so later failing pairs leave it
	 * true. It can only become true while verifier is non-null, which is why verifyPackage needs
	 * no null check.
	 */
	private boolean authenticated = false;
	
	public LUSecurity()
	{
		try
		{
			verifier = new GuardVerifier();
		}
		catch (LoadException e)
		{
			Logger.d("LUSecurity", "LUSecurity() - Exception while create GfsVerify object: " + e.toString());
			verifier = null;
		} 
		catch (Sha1FormatException e)
		{
			Logger.d("LUSecurity", "LUSecurity() - Exception while create GfsVerify object: " + e.toString());
			verifier = null;
		}
	}

	// returns 0 on success, 233 without a verifier, 234 if the pair failed authentication
	private int loadGuardSigPair(File guardFile, File sigFile)
	{
		if (disabled)
			return 0;
		
		if (verifier == null)
			return 233;
		
	    int ret = 0;
		
		try
		{
			verifier.loadGuardSigPair(guardFile.getAbsolutePath(), sigFile.getAbsolutePath());
			authenticated = true;
		}
		catch (AuthenticationException e)
		{
			Logger.d("LUSecurity", "loadGuardSigPair(File, File) - Guard files Authentication failure: " + e.getMessage());
			ret = 234;
		}

	    return ret;
	}

	// loads every .grd file of the directory together with its matching .sig file
	public int verifyDirectory(File guardDir)
	{
		if (disabled)
			return 0;
		
		if (verifier == null)
			return 233;
		
		int ret = 0;
		
		// Runs init once on demand; a nonzero init code is returned and stops the scan.
		if (! initialized)
		{
			ret = init();
			
			if (ret != 0)
				return ret;
		}
		
		String fileList[] = guardDir.list();
		
		for (int i = 0; i < fileList.length; i++)
		{
			String tmp = fileList[i].toLowerCase(Locale.US);
			
			if (! tmp.endsWith(".grd"))
				continue;
			
			int ndx = tmp.lastIndexOf(".grd");
			// Lowercases the name and swaps the .grd suffix for .sig, then matches entries
			// ignoring case. Example: Core.GRD pairs with CORE.sig.
			tmp = tmp.substring(0, ndx) + ".sig";
			
			for (int j = 0; j < fileList.length; j++)
			{
				if (! fileList[j].equalsIgnoreCase(tmp))
					continue;
				
				// Each match overwrites ret, so the returned code reflects the last pair loaded.
				ret = loadGuardSigPair(new File(guardDir, fileList[i]), new File(guardDir, fileList[j]));
			}
		}
		
		// 232: no guard file pair could be authenticated
		if (!authenticated)
		{
			return 232;
		}

		return ret;
	}

	public int init()
	{
		if (disabled)
		{
			initialized = true;
			return 0;
		}

		if (verifier == null)
			return 233;

		try
		{
			// Any of the caught exceptions leaves initialized false, so 237 is returned and
			// verifyDirectory retries init on its next call.
			verifier.loadRootCertificate(RootCertificate.certificate);
			ProductInfo info = new ProductInfo();
			info.setProductGroup("Product Group - LiveUpdate");
			verifier.setProductInfo(info);

			initialized = true;
		}
		catch (AuthenticationException e)
		{
			Logger.d("LUSecurity", "init() - Exception while loading Root Cert: " + e.getMessage());
		}
		catch (CertificateException e)
		{
			Logger.d("LUSecurity", "init() - Exception while loading Root Cert: " + e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			Logger.d("LUSecurity", "init() - Exception while loading Root Cert: " + e.getMessage());
		}

		return (initialized) ? 0 : 237;
	}

	public int verifyPackage(File file)
	{
		if (disabled)
			return 0;

		if (!authenticated)
			return 232;

		// A checksum mismatch and a guard file I/O error both give 235, while an expired checksum
		// gives 236.
		try
		{
			// try to verify
			verifier.verifyFile(file.getAbsolutePath());

			return 0;
		}
		catch (ChecksumMismatchException e)
		{
			Logger.d("LUSecurity", "verifyPackage(File) - Package not trusted: " + e.getMessage());
			return 235;
		}
		catch (ExpiredChecksumException e)
		{
			Logger.d("LUSecurity", "verifyPackage(File) - Package expired: " + e.getMessage());
			return 236;
		}
		catch (GuardFileException e)
		{
			Logger.d("LUSecurity", "verifyPackage(File) - Package IO Error: " + e.getMessage());
			return 235;
		}
		catch (LoadException e)
		{
			Logger.d("LUSecurity", "verifyPackage(File) - General security lib error: " + e.getMessage());
			return 233;
		}
	}

	public void setEnabled(boolean enable)
	{
		// Only flips the flag; initialized and authenticated are kept, so re-enabling resumes from
		// the earlier state.
		disabled = !enable;
	}

	public void reset()
	{
		if (verifier != null)
		{
			verifier.reset();
			// initialized is kept, so pairs can be reloaded without repeating init; without a
			// verifier, nothing changes.
			authenticated = false;
		}
	}
}
