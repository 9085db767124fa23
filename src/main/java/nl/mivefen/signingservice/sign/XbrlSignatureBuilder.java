package nl.mivefen.signingservice.sign;

import eu.europa.esig.dss.BLevelParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.DigestDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.tsl.KeyUsageBit;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.xades.DSSReference;
import eu.europa.esig.dss.xades.ProfileParameters;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import nl.mivefen.signingservice.exception.KeyNotFoundException;

/**
 * Creates one detached XAdES baseline-B signature that covers two files, the audit file and the
 * statement file, with a key from the Windows certificate store (MSCAPI).
 */
public class XbrlSignatureBuilder {
		
	/**
	 * Ids of the two ds:Reference elements: audit file and statement file.
	 */
	public static String ID_AUDIT = "proof-of-intent"; 
	public static String ID_STATEMENT = "proof-of-integrity"; 
		
	private XAdESSignatureParameters parameters;
	/**
	 * Set only after a matching key is found, so it stays null until a signing call gets that far.
	 */
	private CertificateToken certificate;
		
	public CertificateToken getCertificate() {
		return certificate;
	}

	/**
	 * Signs the audit and statement files from their names and precomputed digests.
	 */
	public DSSDocument signFromDigests(String certSubject, String auditFileName, String auditDigest,  String statementFileName, String statementDigest) {
		
		// Parameters are rebuilt on every call, because setDocumentFromDigests stores the
		// references in them.
		this.setUpSignature();
		
		List<DigestDocument> toSignDocuments = setDocumentFromDigests(auditFileName, auditDigest, statementFileName, statementDigest);
		
		return signDocuments(certSubject, toSignDocuments);		
	}

	/**
	 * Signs the audit and statement files, computing their digests after
	 * their transformations.
	 */
	public DSSDocument signDocuments(String certSubject, AuditFileDocument auditFile, StatementFileDocument statementFile) {
		
		this.setUpSignature();
		
		// Digests are taken after each document's own transforms, the same transforms that are put
		// on the references.
		List<DigestDocument> toSignDocuments = setDocumentFromDigests(
		  auditFile.getName(), auditFile.getDigest(parameters.getDigestAlgorithm()),
		  statementFile.getName(), statementFile.getDigest(parameters.getDigestAlgorithm()));
		
		return signDocuments(certSubject, toSignDocuments);
	}

	/**
	 * sign documents
	 */
	private DSSDocument signDocuments(String certSubject, List<DigestDocument> toSignDocuments) throws KeyNotFoundException {
		
		// get the signing certificate
		AbstractSignatureTokenConnection signingToken = new MSCAPISignatureToken();
		try {
			// Only keys whose certificate has the non-repudiation key usage are candidates.
			List<DSSPrivateKeyEntry> signingKeyList = getSigningKeysFromToken(signingToken);
		
			DSSPrivateKeyEntry privateKey = null;

			for( DSSPrivateKeyEntry keyEntry : signingKeyList) {
				// The subject must equal the RFC 1779 form exactly, e.g. "CN=Name, O=Org, C=NL", with
				// the same attribute order and spacing.
				if (keyEntry.getCertificate().getSubjectX500Principal().getName("RFC1779").equals(certSubject)) {
					privateKey = keyEntry;
				}
			}

			// Also reached when the store holds no non-repudiation keys at all.
			if (null==privateKey) {
				throw new KeyNotFoundException("Cannot find certificate with " + certSubject);
			}
		
			certificate = privateKey.getCertificate();
				
			parameters.setSigningCertificate(certificate);
			parameters.setCertificateChain(privateKey.getCertificateChain());
		
			CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();		
			XAdESService xadesService = new XAdESService(commonCertificateVerifier);
		
			// Get the SignedInfo segment that need to be signed.
			DSSDocument firstDoc = toSignDocuments.get(0);
			// Element 0 is the statement digest document; both files are covered through the
			// references already set on the parameters.
			ProfileParameters context = parameters.getContext();
			context.setBuilder(XAdESSignatureBuilder.getSignatureBuilder(parameters, firstDoc, commonCertificateVerifier));					
			XAdESLevelBaselineB levelBaselineB = new XAdESLevelBaselineB(commonCertificateVerifier);
			// Produces the SignedInfo bytes that the private key will sign.
			byte[] dataToSignB = levelBaselineB.getDataToSign(firstDoc, parameters);
		
			// Registers this level on the context before signDocument runs.
			parameters.getContext().setProfile(levelBaselineB);
		
			ToBeSigned dataToSign = new ToBeSigned(dataToSignB); // WARNING: we're ignoring 'side documents' for signature 
			DigestAlgorithm digestAlgorithm = parameters.getDigestAlgorithm();
			// The token hashes SignedInfo with SHA-256 and signs that hash with the private key.
			SignatureValue signatureValue = signingToken.sign(dataToSign, digestAlgorithm, privateKey); // hash, then sign with the private key
			// Because packaging is detached, the result is the signature document, not the signed
			// files.
			DSSDocument signedDocument = xadesService.signDocument(firstDoc, parameters, signatureValue);
		
			return signedDocument;
		} finally {
			// Release the store connection, also when no key matches or signing fails.
			signingToken.close();
		}
	}
    
    /**
     * Lists the non-repudiation keys in the Windows store, e.g. so a certificate can be chosen
     * before signing.
     */
    public List<DSSPrivateKeyEntry> getSigningKeys() {
    	AbstractSignatureTokenConnection signingToken = new MSCAPISignatureToken();
    	try {
    		return getSigningKeysFromToken(signingToken);
    	} finally {
    		signingToken.close();
    	}
    }      
    
    /**
     * Null entries are skipped, and keys without non-repudiation usage are dropped.
     */
    private List<DSSPrivateKeyEntry> getSigningKeysFromToken(AbstractSignatureTokenConnection signingToken) {
		List<DSSPrivateKeyEntry> list = signingToken.getKeys();
		
		// keep only keys whose certificate allows non-repudiation
		List<DSSPrivateKeyEntry> signingKeyList = new ArrayList<DSSPrivateKeyEntry>();  
		for (int i = 0; i < list.size(); i++) {
			DSSPrivateKeyEntry privateKey = list.get(i);
			if (privateKey != null) {
				CertificateToken cert = privateKey.getCertificate();
				Set<KeyUsageBit> keyUsageBits = cert.getKeyUsageBits();
				if (keyUsageBits.contains(KeyUsageBit.nonRepudiation)) {
					signingKeyList.add(privateKey);
				}
			}
		}
		return signingKeyList;    	
    }
	  
	/**  
	 * Builds the digest documents and the signature references for the two files:
	 * the audit file and the statement file.<br/>
	 * Each ds:Reference uses SHA256 as DigestMethod and gets an id:<br/>
	 *   id = proof-of-intent << Audit file<br/>
	 *   id = proof-of-integrity << Statement file<br/>
	 * The audit file is only canonicalized (XML-C14N).<br/>
	 * The statement file first gets an XPath filter 2 transform that subtracts
	 * the non signed elements and whitespace-only text nodes, then canonicalization.
	 */
	private List<DigestDocument> setDocumentFromDigests(
		String auditFileName,
		String auditDigest,
		String statementFileName,
		String statementDigest) {
		
		// --- AUDIT FILE
		DigestDocument auditDocument = new DigestDocument();
		auditDocument.setName(auditFileName);
		// The digest is recorded as SHA-256 and must be a base64 string, as getDigest produces;
		// setUpSignature also uses SHA-256, so the two agree.
		auditDocument.addDigest(DigestAlgorithm.SHA256, auditDigest);
		auditDocument.setMimeType(MimeType.XML);
		DSSReference auditReference = new DSSReference();
		auditReference.setContents(auditDocument); // audit document
		auditReference.setDigestMethodAlgorithm(parameters.getDigestAlgorithm()); // sha256
		auditReference.setId(ID_AUDIT); // ID_AUDIT
		// The URI is the bare file name, so the detached file has to be found under that name when
		// the signature is checked.
		auditReference.setUri(auditFileName); // name of the file		
		// Same transform list that AuditFileDocument applies before digesting, so the reference
		// and the digest agree.
		auditReference.setTransforms(new AuditFileDocument().getTransformations()); // use default
		
		// --- STATEMENT FILE
		DigestDocument statementDocument = new DigestDocument();
		statementDocument.setName(statementFileName);
		statementDocument.addDigest(DigestAlgorithm.SHA256, statementDigest);
		statementDocument.setMimeType(MimeType.XML);
		DSSReference statementReference = new DSSReference();
		statementReference.setContents(statementDocument); // statement document
		statementReference.setDigestMethodAlgorithm(parameters.getDigestAlgorithm()); // sha256
		statementReference.setId(ID_STATEMENT);	// ID_STATEMENT	
		statementReference.setUri(statementFileName); // name of the file				
		// Filter, then C14N, as in StatementFileDocument; statementDigest must have been computed
		// with exactly these transforms.
		statementReference.setTransforms(new StatementFileDocument().getTransformations()); // use default
		
		// set references for the signed parameters
		List<DSSReference> references = Arrays.asList(auditReference, statementReference);
		parameters.setReferences(references);
		
		// Statement document first, because signDocuments passes element 0 to the signature
		// service.
		return Arrays.asList(statementDocument, auditDocument);
	}

	/**  
	 * set up signature
	 */	
	private void setUpSignature() {

		// A new instance drops the references, certificate and policy left by a previous call.
		parameters = new XAdESSignatureParameters(); // <ds:Signature xml:xades>
		// Set signing parameters
		parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		// Detached: the signature refers to the two files by URI and does not contain them.
		parameters.setSignaturePackaging(SignaturePackaging.DETACHED); // extra files
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		
		parameters.setSigningCertificateDigestMethod(DigestAlgorithm.SHA256);
		parameters.setEn319132(false);
		
		// create the XAdES BES B-Level			
		BLevelParameters bLevelParameters = parameters.bLevel(); 

		// Set the signature policy details
		String signaturePolicyId = "urn:sbr:signature-policy:xml:2.0";
		DigestAlgorithm signaturePolicyHashAlgo = DigestAlgorithm.SHA256;		
		Policy policy = new Policy();
		policy.setId(signaturePolicyId);
		policy.setDigestAlgorithm(signaturePolicyHashAlgo);
		// Must equal the SHA-256 of the policy document named by the id above; changing the id
		// means changing this value as well.
		policy.setDigestValue(Utils.fromBase64("sVHhN1eqNH/PZ1B6h//ehyC1OwRQOrz/tJ3ZYaRrBgA="));		
		bLevelParameters.setSignaturePolicy(policy);
		
	}

}
