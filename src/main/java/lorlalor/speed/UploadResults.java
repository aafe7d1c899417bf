/*
 * Keeps UploadResult entries keyed by a generated id. Creating or deleting an entry first calls
 * cleanResults.
 */
package lorlalor.speed;

import java.util.Enumeration;
import java.util.Hashtable;

import myspeedserver.server.Util;

public class UploadResults {

  private Hashtable m_results = new Hashtable();
  private long      m_lLastClean;

	public void cleanResults() {
    long lNow = System.currentTimeMillis();
    if((lNow - m_lLastClean) > (1000*60*5)) {
      Enumeration e = (m_results == null ? null : m_results.elements());
      while(e != null && e.hasMoreElements()) {
        UploadResult ur = (UploadResult) e.nextElement();
        // Entries older than 600,000 ms, ten minutes, are removed by their id.
        if((lNow - ur.lTime) > (1000*60*10)) {
          m_results.remove(ur.id);
        }//fi
      }//wend
    }//fi
  }//cleanResults

	public void deleteResult(String id) {
	  cleanResults();
	  m_results.remove(id);
  }//deleteResult

  public String createResults() {
    cleanResults();
    // Registers an empty result under a new id and returns that id for later getResults lookups.
    String  id = Util.makeNewId();
    UploadResult ur = new UploadResult(id);
    m_results.put(id, ur);
    return(id);
  }//createResults

  public UploadResult getResults(String id) {
    return((UploadResult) m_results.get(id));
  }//getResults

}//class UploadResults
