/*
 * Runs a single DSSTransform through Apache Santuario. The constructor builds a standalone
 * document whose root is a ds:Transform element and hands it to
 * XAdESSignatureBuilder.createTransform. Each transform call then uses that root's children as the
 * transform's parameters, runs the algorithm on the input given as bytes or as a DOM node, and
 * returns the output bytes.
 */
package nl.mivefen.signingservice.sign;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.DomUtils;
import eu.europa.esig.dss.xades.DSSTransform;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DSSTransformFilter {

	private Document document;
	private DSSTransform dssTransform;

	public DSSTransformFilter(DSSTransform dssTransform) {
		this.dssTransform = dssTransform;
		document = DomUtils.buildDOM();
		// The ds:Transform element is the document root, which is why transform reads its
		// parameters through getFirstChild.
		Element transformDom = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Transform");		
		document.appendChild(transformDom);		
		// XAdESSignatureBuilder.createTransform receives the new document, the transform and this
		// element; transform later treats whatever children this element holds as the transform's
		// parameters.
		XAdESSignatureBuilder.createTransform(document, dssTransform, transformDom);
	}

    public byte[] transform(DSSDocument input) throws DSSException {
        try {
            String dssTransformAlgorithm = dssTransform.getAlgorithm();
            NodeList childNodes = document.getFirstChild().getChildNodes();
            // A fresh Transform is built on every call from the algorithm URI and those parameter
            // nodes.
            Transform transformObject = new Transform(document, dssTransformAlgorithm, childNodes);
            // This overload serializes the document to bytes; the Node overload below passes the
            // DOM node directly and is the one AuditFileDocument uses.
            byte[] bytes = DSSUtils.toByteArray(input);
            XMLSignatureInput xmlSignatureInput = new XMLSignatureInput(bytes);
            XMLSignatureInput xmlSignatureInputOut = transformObject.performTransform(xmlSignatureInput);
            return xmlSignatureInputOut.getBytes();
        } catch (Exception e) {
            // Every failure, checked or not, comes out as a DSSException wrapping the cause.
            throw new DSSException(e);
        }
    }

	public byte[] transform(Node input) throws DSSException {
        try {
            String dssTransformAlgorithm = dssTransform.getAlgorithm();
            NodeList childNodes = document.getFirstChild().getChildNodes();
            Transform transformObject = new Transform(document, dssTransformAlgorithm, childNodes);
            XMLSignatureInput xmlSignatureInput = new XMLSignatureInput(input);
            XMLSignatureInput xmlSignatureInputOut = transformObject.performTransform(xmlSignatureInput);
            return xmlSignatureInputOut.getBytes();
        } catch (Exception e) {
            throw new DSSException(e);
        }
    }
}
