/*
 * Computes a document's digest over transformed bytes rather than raw bytes. getTransformations
 * supplies the transform list, which here is only inclusive canonicalization, and subclasses
 * override it. getTransformedBytes parses the document to a DOM once. It applies XPath Filter 2
 * transforms in order, reparsing after each, and returns the output of the first canonicalization.
 * getDigest hashes those bytes and returns them Base64 encoded.
 */
package nl.mivefen.signingservice.sign;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.DomUtils;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.xades.DSSTransform;
import eu.europa.esig.dss.xades.DSSXMLUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

public class AuditFileDocument extends InMemoryDocument {
	
	/**
	 * Empty document; XbrlSignatureBuilder creates one only to read getTransformations for the
	 * audit reference.
	 */
	public AuditFileDocument() { }

	public AuditFileDocument(byte[] bytes) {
		super(bytes);
	}

	public AuditFileDocument(byte[] bytes, String name) {
		super(bytes, name);
	}

	public AuditFileDocument(byte[] bytes, String name, MimeType mimeType) {
		super(bytes, name, mimeType);
	}

	public AuditFileDocument(InputStream inputStream) throws DSSException {
		super(inputStream);
	}

	public AuditFileDocument(InputStream inputStream, String name) throws DSSException {
		super(inputStream, name);
	}

	public AuditFileDocument(InputStream inputStream, String name, MimeType mimeType) throws DSSException {
		super(inputStream, name, mimeType);
	}
	
	/**
	 * Default list: inclusive XML canonicalization without comments. XbrlSignatureBuilder puts the
	 * same list into the ds:Reference, so changing it changes both the computed digest and the
	 * declared transforms.
	 */
	protected List<DSSTransform> getTransformations() {
		DSSTransform dssTransformC14N = new DSSTransform();
		dssTransformC14N.setAlgorithm("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
    	return Collections.singletonList(dssTransformC14N);		
	}	
	
	/**
	 * Computes the base64 encoded digest of the document after applying
	 * its transformations.
	 */
	@Override
	public String getDigest(DigestAlgorithm digestAlgorithm) {
		byte[] docBytes = getTransformedBytes(this); // byte[]<-file
		byte[] digestBytes = DSSUtils.digest(digestAlgorithm, docBytes); // digest<-algo(byte[])
		String base64Encode = Utils.toBase64(digestBytes); // Base64Encode(digest)
		return base64Encode;
	}
	
	/**
	 * The argument, not necessarily this document, is transformed with this object's list, so a
	 * subclass's list applies to whatever document is passed.
	 */
	public byte[] getTransformedBytes(DSSDocument dssDocument) {
		
        List<DSSTransform> transforms = getTransformations();
        
        byte[] transformedReferenceBytes = null;
		Document nodeToTransform = DomUtils.buildDOM(dssDocument);
        
        for (DSSTransform transform : transforms) {
            String transformAlgorithm = transform.getAlgorithm();
			// For XPath Filter 2, the filtered output is parsed again so the next transform in the
			// list works on the reduced tree.
			if ("http://www.w3.org/2002/06/xmldsig-filter2".equals(transformAlgorithm)) {
                DSSTransformFilter transformXPath2Filter = new DSSTransformFilter(transform);
                byte[] transformedBytes = transformXPath2Filter.transform(nodeToTransform);
                dssDocument = new InMemoryDocument(transformedBytes); // InMemoryDocument<-byte[]
				nodeToTransform = DomUtils.buildDOM(dssDocument); // DOM<-IM				
            } else if (DSSXMLUtils.canCanonicalize(transformAlgorithm)) {
                transformedReferenceBytes = DSSXMLUtils.canonicalizeSubtree(transformAlgorithm, nodeToTransform);
                break;
            } else {
                // Any other algorithm, including one listed before a canonicalization, aborts with
                // a DSSException.
                throw new DSSException("The transformation is not implemented yet, please transform the reference before signing!");
            }
        }
        return transformedReferenceBytes;
	}
}
