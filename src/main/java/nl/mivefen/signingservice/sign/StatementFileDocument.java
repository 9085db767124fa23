/*
 * AuditFileDocument variant whose digest leaves out certain top-level XBRL elements and
 * whitespace-only text. Its transform list is an XPath Filter 2 subtract step followed by C14N.
 * The inherited getTransformedBytes applies them in that order, and XbrlSignatureBuilder declares
 * the same list on the statement reference.
 */
package nl.mivefen.signingservice.sign;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.xades.DSSTransform;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class StatementFileDocument extends AuditFileDocument {
	
	public StatementFileDocument() { }

	public StatementFileDocument(byte[] bytes) {
		super(bytes);
	}

	public StatementFileDocument(byte[] bytes, String name) {
		super(bytes, name);
	}

	public StatementFileDocument(byte[] bytes, String name, MimeType mimeType) {
		super(bytes, name, mimeType);
	}

	public StatementFileDocument(InputStream inputStream) throws DSSException {
		super(inputStream);
	}

	public StatementFileDocument(InputStream inputStream, String name) throws DSSException {
		super(inputStream, name);
	}

	public StatementFileDocument(InputStream inputStream, String name, MimeType mimeType) throws DSSException {
		super(inputStream, name, mimeType);
	}
	
	/**
	 * Filter first, then C14N: the inherited getTransformedBytes stops at the first
	 * canonicalization, so reversing the list would skip the filter.
	 */
	@Override
	protected List<DSSTransform> getTransformations() {
		
		// C14N
		DSSTransform dssTransformC14N = new DSSTransform();
		dssTransformC14N.setAlgorithm("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		
		// NON SIGNED ELEMENTS
		DSSTransform dssTransformFilter = new DSSTransform();
		dssTransformFilter.setAlgorithm("http://www.w3.org/2002/06/xmldsig-filter2");
		
		// The subtract filter removes children of the root xbrli:xbrl whose local name is one of
		// the four listed, whatever their namespace. It also removes every text node that is empty
		// after normalize-space, so a text node holding only a line break and indentation is not
		// signed. The xbrli prefix is declared on this element so the path resolves.
		String nonSignedTextContent = "<dsig-xpath:XPath"
				+ " xmlns:dsig-xpath=\"http://www.w3.org/2002/06/xmldsig-filter2\""
				+ " xmlns:xbrli=\"http://www.xbrl.org/2003/instance\""
				+ " Filter=\"subtract\">"
				+ "/xbrli:xbrl/*[local-name()='DocumentAdoptionStatus' or local-name()='DocumentAdoptionDate' or local-name()='EmailAddressContact' or local-name()='EmailAddressFull'] | //text()[normalize-space()='']"
				+ "</dsig-xpath:XPath>";					
		
		dssTransformFilter.setTextContent(nonSignedTextContent);
		
		// RETURN TRANSFORMATION ARRAY
		return Arrays.asList(dssTransformFilter, dssTransformC14N);
	}	
}
