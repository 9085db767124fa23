/*
 * Request data for signing from precomputed digests: the subject of the signing certificate, plus
 * a file name and a digest string for each of the audit file and the statement file. The getters
 * and setters are plain and do no checks.
 */
package nl.mivefen.signingservice.rpc.message;

public class SignXbrlDigestsRequest {
    	
    /**
     * XbrlSignatureBuilder picks a key only when this string exactly equals that key's certificate
     * subject in RFC 1779 form.
     */
    private String certificateSubject;
    private String auditFileName;
    private String auditDigest;
    private String statementFileName;	
    private String statementDigest;
	
	public String getAuditFileName() {
		return auditFileName;
	}
	public void setAuditFileName(String auditFileName) {
		this.auditFileName = auditFileName;
	}
	public String getAuditDigest() {
		return auditDigest;
	}
	public void setAuditDigest(String auditDigest) {
		this.auditDigest = auditDigest;
	}
	public String getStatementFileName() {
		return statementFileName;
	}
	public void setStatementFileName(String statementFileName) {
		this.statementFileName = statementFileName;
	}
	public String getStatementDigest() {
		return statementDigest;
	}
	public void setStatementDigest(String statementDigest) {
		this.statementDigest = statementDigest;
	}
	public String getCertificateSubject() {
		return certificateSubject;
	}
	public void setCertificateSubject(String certificateSubject) {
		this.certificateSubject = certificateSubject;
	}			
}
