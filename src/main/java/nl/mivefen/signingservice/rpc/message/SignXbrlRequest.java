/*
 * Request data for signing from whole documents: the signing certificate subject, plus a file name
 * and XML text for each of the audit file and the statement file. The getters and setters are
 * plain and do no checks.
 */
package nl.mivefen.signingservice.rpc.message;

public class SignXbrlRequest {

	private String certificateSubject;
	private String auditFileName;
	/**
	 * Full XML text rather than a digest; AuditFileDocument and StatementFileDocument compute
	 * digests from document bytes after their transforms.
	 */
	private String auditXmlData;
	private String statementFileName;	
	private String statementXmlData;
	
	public String getAuditFileName() {
		return auditFileName;
	}
	public void setAuditFileName(String auditFileName) {
		this.auditFileName = auditFileName;
	}
	public String getAuditXmlData() {
		return auditXmlData;
	}
	public void setAuditXmlData(String auditXmlData) {
		this.auditXmlData = auditXmlData;
	}
	public String getStatementFileName() {
		return statementFileName;
	}
	public void setStatementFileName(String statementFileName) {
		this.statementFileName = statementFileName;
	}
	public String getStatementXmlData() {
		return statementXmlData;
	}
	public void setStatementXmlData(String statementXmlData) {
		this.statementXmlData = statementXmlData;
	}
	public String getCertificateSubject() {
		return certificateSubject;
	}
	public void setCertificateSubject(String certificateSubject) {
		this.certificateSubject = certificateSubject;
	}	
}
