package nl.mivefen.signingservice.sign;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DomUtils;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.xades.DSSReference;
import eu.europa.esig.dss.xades.DSSTransform;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Same name as the DSS class it extends: builds the detached signature over the references that
 * XbrlSignatureBuilder sets on the parameters, each digested as its own document gives it.
 */
public class XAdESSignatureBuilder extends eu.europa.esig.dss.xades.signature.XAdESSignatureBuilder {

	public XAdESSignatureBuilder(XAdESSignatureParameters params, DSSDocument detachedDocument, CertificateVerifier certificateVerifier) {
		super(params, detachedDocument, certificateVerifier);
		// Exclusive canonicalization of SignedInfo and SignedProperties, as DSS does for detached
		// signatures.
		setCanonicalizationMethods(params, CanonicalizationMethod.EXCLUSIVE);
	}

	public static XAdESSignatureBuilder getSignatureBuilder(XAdESSignatureParameters params, DSSDocument document, CertificateVerifier certificateVerifier) {
		return new XAdESSignatureBuilder(params, document, certificateVerifier);
	}

	/**
	 * Fills a ds:Transform element: the Algorithm attribute, and the transform's text content, such
	 * as a dsig-xpath:XPath element, parsed and appended as its child.
	 */
	static void createTransform(Document document, DSSTransform dssTransform, Element transformDom) {
		transformDom.setAttribute(ALGORITHM, dssTransform.getAlgorithm());
		if (Utils.isStringNotBlank(dssTransform.getTextContent())) {
			Element content = DomUtils.buildDOM(dssTransform.getTextContent()).getDocumentElement();
			transformDom.appendChild(document.adoptNode(content));
		}
	}

	@Override
	protected DSSReference createReference(DSSDocument document, int referenceIndex) {
		throw new UnsupportedOperationException("The references are set on the signature parameters");
	}

	/**
	 * The reference's document already holds the digest of its transformed contents.
	 */
	@Override
	protected DSSDocument transformReference(DSSReference reference) {
		return reference.getContents();
	}
}
