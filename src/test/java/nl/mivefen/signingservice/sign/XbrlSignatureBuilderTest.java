/*
 * Tests XbrlSignatureBuilder on its own: signing both files whole and from their digests, what the
 * statement digest leaves out, which store keys it offers, and the failure for a subject without
 * one. verify checks each result independently with the JDK's XML signature API. It feeds the file
 * contents in under the names audit.xml and statement.xml, so a changed file shows up as a failed
 * reference. The signer and sample files are public so that ServerTest sends the same data.
 */
package nl.mivefen.signingservice.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.mivefen.signingservice.exception.KeyNotFoundException;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs with the stand-in Windows store (stubs/) and checks the signatures with the JDK's own
 * XML signature validation, which is handed the two files by name.
 */
public class XbrlSignatureBuilderTest {

	/**
	 * RFC 1779 form, matching what getName("RFC1779") prints for the certificate's subject, so it
	 * compares directly with what the builder and the server report.
	 */
	public static final String SIGNER = "CN=Signer, O=Mivefen, C=NL";
	public static final String AUDIT = "<audit xmlns=\"urn:audit\">\n  <entry>1</entry>\n</audit>";
	/**
	 * Two of these elements are expected to be left out of the statement digest while the revenue
	 * value is covered; the tests change each one to tell them apart.
	 */
	public static final String STATEMENT = "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:x=\"urn:x\">\n"
			+ "  <x:DocumentAdoptionStatus>Nee</x:DocumentAdoptionStatus>\n"
			+ "  <x:EmailAddressContact>a@b.nl</x:EmailAddressContact>\n"
			+ "  <x:Revenue>100</x:Revenue>\n</xbrli:xbrl>";

	/**
	 * JUnit makes a new instance for each test, so every test starts with an unused builder.
	 */
	private final XbrlSignatureBuilder builder = new XbrlSignatureBuilder();

	@Test
	public void signDocumentsMakesASignatureThatVerifiesOverBothFiles() throws Exception {
		DSSDocument signature = builder.signDocuments(SIGNER, audit(AUDIT), statement(STATEMENT));

		assertTrue(verify(signature, AUDIT, STATEMENT));
		// Changing the two left-out elements still verifies, because the validator applies the
		// reference's own transforms to the raw file text.
		assertTrue(verify(signature, AUDIT, STATEMENT.replace("Nee", "Ja").replace("a@b.nl", "c@d.nl")));
		// Changing the revenue, or the audit entry from 1 to 2, breaks the signature.
		assertFalse(verify(signature, AUDIT, STATEMENT.replace("100", "101")));
		assertFalse(verify(signature, AUDIT.replace("1", "2"), STATEMENT));
	}

	@Test
	public void signFromDigestsMakesTheSameSignatureFromTheDigests() throws Exception {
		// The digests are taken the way signDocuments takes them, so the same two files verify
		// against this signature.
		DSSDocument signature = builder.signFromDigests(SIGNER,
				"audit.xml", audit(AUDIT).getDigest(DigestAlgorithm.SHA256),
				"statement.xml", statement(STATEMENT).getDigest(DigestAlgorithm.SHA256));

		assertTrue(verify(signature, AUDIT, STATEMENT));
		// After signing, getCertificate gives the certificate of the key that signed.
		assertEquals(SIGNER, builder.getCertificate().getSubjectX500Principal().getName("RFC1779"));
	}

	@Test
	public void statementDigestLeavesOutTheUnsignedElementsAndBlankText() {
		String digest = statement(STATEMENT).getDigest(DigestAlgorithm.SHA256);

		// Removing the newline-and-indent text between elements and changing the two left-out
		// values leaves the digest unchanged.
		assertEquals(digest, statement(STATEMENT.replace("Nee", "Ja").replace("a@b.nl", "x@y.nl").replace("\n  ", "")).getDigest(DigestAlgorithm.SHA256));
		assertNotEquals(digest, statement(STATEMENT.replace("100", "101")).getDigest(DigestAlgorithm.SHA256));
		// The audit document digests the same XML without that filtering, so the same change does
		// alter its digest.
		assertNotEquals(audit(STATEMENT).getDigest(DigestAlgorithm.SHA256), audit(STATEMENT.replace("Nee", "Ja")).getDigest(DigestAlgorithm.SHA256));
	}

	@Test
	public void signingKeysAreTheNonRepudiationKeysOnly() {
		List<DSSPrivateKeyEntry> keys = builder.getSigningKeys();

		// Only keys that allow non-repudiation are listed; in the test store that is one key, the
		// signer's.
		assertEquals(1, keys.size());
		assertEquals(SIGNER, keys.get(0).getCertificate().getSubjectX500Principal().getName("RFC1779"));
	}

	@Test(expected = KeyNotFoundException.class)
	public void aSubjectWithoutANonRepudiationKeyIsNotFound() {
		// This subject has no non-repudiation key, so the builder finds none and throws.
		builder.signDocuments("CN=Login, O=Mivefen, C=NL", audit(AUDIT), statement(STATEMENT));
	}

	static AuditFileDocument audit(String xml) {
		return new AuditFileDocument(xml.getBytes(StandardCharsets.UTF_8), "audit.xml");
	}

	static StatementFileDocument statement(String xml) {
		return new StatementFileDocument(xml.getBytes(StandardCharsets.UTF_8), "statement.xml");
	}

	/**
	 * Validates the detached signature, handing over audit.xml and statement.xml by name.
	 */
	static boolean verify(DSSDocument signature, String auditXml, String statementXml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the lookups by namespace below.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(signature.openStream());
		// The first ds:Signature element is the one validated.
		Element signatureElement = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
		// The key comes from the first certificate in the signature; the MIME decoder accepts
		// base64 split over lines.
		String certificate = document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		PublicKey key = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate))).getPublicKey();
		DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(key), signatureElement);
		// A parser without a schema knows no ID attributes, so every Id attribute is registered;
		// without that, same-document references such as the signed properties cannot resolve.
		NodeList all = document.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (element.hasAttribute("Id")) {
				context.setIdAttributeNS(element, null, "Id");
			}
		}
		URIDereferencer sameDocument = signatureFactory.getURIDereferencer();
		// References to audit.xml and statement.xml get the given texts' UTF-8 bytes, and any
		// other URI goes to the default dereferencer.
		context.setURIDereferencer((reference, dereferenceContext) -> {
			String xml = "audit.xml".equals(reference.getURI()) ? auditXml : "statement.xml".equals(reference.getURI()) ? statementXml : null;
			return xml == null ? sameDocument.dereference(reference, dereferenceContext)
					: new OctetStreamData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		});
		// validate returns true only when the signature value and the digest of every reference
		// check out.
		return signatureFactory.unmarshalXMLSignature(context).validate(context);
	}
}
