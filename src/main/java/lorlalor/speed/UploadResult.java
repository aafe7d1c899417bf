/*
 * Holds one upload result under its id, stamped at creation in epoch milliseconds, which
 * UploadResults uses for expiry.
 */
package lorlalor.speed;

	//// CLASSES //////////////////////////////////////////////////////////////////////////
	public class UploadResult {
		public long lTime;
		public String  id;
		public int []  nTimes;
		public int []  nBytes;

		public UploadResult(String s) {
			id = s;
			lTime = System.currentTimeMillis();
		}//UploadResult

	}//class UploadResult

	///////////////////////////////////////////////////////////////////////////////////
