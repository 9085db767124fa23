package nl.mivefen.signingservice.rpc.message.entity;

/**
 * Describes the signing certificate: its subject in RFC 1779 form, as requests name it, and the
 * base64 of its encoding.
 */
public class Token {

	private String subject;
	private String certificate;

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getCertificate() {
		return certificate;
	}
	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
}
