/*
 * Replaces the library's data-to-sign step for XAdES Baseline B. It builds the bytes with this
 * package's XAdESSignatureBuilder and stores that builder in the parameters' context. This
 * replaces any builder set there before, such as the one XbrlSignatureBuilder.signDocuments sets
 * just ahead of this call.
 */
package nl.mivefen.signingservice.sign;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

public class XAdESLevelBaselineB extends eu.europa.esig.dss.xades.signature.XAdESLevelBaselineB {

    /**
     * Kept to pass to XAdESSignatureBuilder.getSignatureBuilder on each call.
     */
    private CertificateVerifier certificateVerifier;

    public XAdESLevelBaselineB(CertificateVerifier certificateVerifier) {
        super(certificateVerifier);
        this.certificateVerifier = certificateVerifier;
    }

    @Override
    public byte[] getDataToSign(DSSDocument dssDocument, XAdESSignatureParameters parameters) throws DSSException {
    	XAdESSignatureBuilder signatureBuilder = XAdESSignatureBuilder.getSignatureBuilder(parameters, dssDocument, certificateVerifier);
        parameters.getContext().setBuilder(signatureBuilder);
        byte[] dataToSign = signatureBuilder.build();
        return dataToSign;
    }
    
}
