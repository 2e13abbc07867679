/*
 * Computes the digest once in the constructor and formats it as hex on request.
 */
import java.security.MessageDigest;

/**
 * The MD5 digest of a string's bytes.
 */
public class MD5
{
	byte[] mDigest;

	public MD5(String theString)
	{
		try
		{
			mDigest = MessageDigest.getInstance("MD5").digest(theString.getBytes());
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * The 32 lower-case hex digits of the digest.
	 */
	public String GetDigestString()
	{
		StringBuffer aString = new StringBuffer();
		for (int i = 0; i < mDigest.length; i++)
			aString.append(Integer.toHexString(0x100 | (mDigest[i]&0xff)).substring(1));
		return aString.toString();
	}
}
