/*
 * Builds XAdES signatures over a parsed XML document and extends signatures that are already in
 * it. The constructor parses the input with DTD and external entity loading turned off, records
 * any xml-stylesheet instruction and its href, registers Id attributes as DOM IDs and reads the
 * SOAP Body id. signDocument either picks one of four builders (detached, enveloped, enveloping,
 * detached-internal) or countersigns a signature found by path. Each builder fills the shared
 * fields signContext, signature, references and signerId, then signXmlSignature signs, and later
 * steps add a signature timestamp, certificate and revocation values and an archive timestamp
 * according to the level. extendSignatureLevel adds the same unsigned properties to an existing
 * signature, and the detached, detached-internal and enveloping builders replace the document
 * field, so callers should read the result from the return value.
 */
package it.sellatec.ellips.capi.xades;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.util.SignUtils;
import it.sellatec.ellips.capi.xades.enums.XadesSignatureProfile;
import it.sellatec.ellips.capi.xades.exception.XadesModeException;
import it.sellatec.ellips.capi.xml.DOMSubTreeData;
import it.sellatec.ellips.capi.xml.InternalKeySelector;
import it.sellatec.ellips.capi.xml.InternalUriDereferencer;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * This class allows to sign XML document using Xades Specifications.
 */
public class XadesDocument {

  /**
   * One static logger shared by every instance; most diagnostic output goes to debug level only,
   * so failures often show just a CapiException code unless debug logging is on.
   */
  private static final Logger logger = EllipsLoggerFactory
      .getLogger(Constants.CAPI_LOGGER_NAME);

  /*
   * Xml document variables
   */
  private Document document = null;
  /**
   * Configured once in the constructor; the detached, detached-internal and enveloping builders
   * reuse it only to create fresh empty documents.
   */
  private DocumentBuilder documentBuilder;
  /**
   * Set by readStylesheetInstruction and possibly rewritten to a file URI there; whenever it is
   * non-null, every builder tries to add an extra reference to it.
   */
  private String stylesheetHref = null;
  /**
   * Recorded only when the stylesheet instruction is a direct child of the document node; builders
   * copy it into new documents and hand it to the dereferencer as the context node for the
   * stylesheet reference.
   */
  private ProcessingInstruction stylesheetPi = null;
  /**
   * Namespace of the WS-Security utility Id that addSoapEnvelopedSignature looks for on the SOAP
   * Body; nothing in this class reassigns it.
   */
  private String idNamespace =
      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

  /** Flag indicating whether the document was parsed as an XML instance. */
  private boolean parsedAsXml = false;

  /*
   * Signature variables
   */
  private DOMSignContext signContext = null;
  /**
   * Holds the XMLSignature built by the most recent builder; signXmlSignature signs it, and the
   * timestamp and value helpers read its objects, id, SignatureValue and KeyInfo after signing.
   */
  private XMLSignature signature = null;
  /**
   * Filled by checkSignatureMode with the top-level signatures; addDetachedInternalSignature reads
   * it to decide whether to sign inside the existing document, so checkSignatureMode must run
   * before that builder.
   */
  private NodeList signatureNodes = null;
  /**
   * Shared by the enveloped, enveloping, detached and detached-internal builders, which append to
   * it and pass it to buildQualifyingProperties; nothing in this class clears it, so a second
   * signing on the same instance starts from what earlier calls left.
   */
  private List<Reference> references = new LinkedList<Reference>();

  /* Parametri comuni */
  private String signerId = null;

  /**
   * The pattern ends in a literal Z; the constructor sets this formatter to GMT, so the SOAP
   * Created and Expires values are written in UTC, for example 10:00:00.000Z and 11:00:00.000Z.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * Stays empty unless the first soapenv:Body carries a WS-Security utility Id or a plain Id
   * attribute.
   */
  private String bodyId = "";

  /**
   * Create a new XadesDocument.
   * @param input the document
   * @throws CapiException if anything goes wrong.
   */
  XadesDocument(final InputHandler input) throws CapiException {
    // Only exceptions escaping this outer block become a CapiException (code 50023); parse errors
    // are caught inside and merely logged, which leaves document null and parsedAsXml false, and
    // later methods then treat the input as non-XML.
    try {
      // Process file and extract stylesheet instruction embedded
      InputStream as = input.getInputAsNewStream();

      /* Instatiate DocumentBuilderFactory */
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed for getAttributeNS and for the namespace-based XPath in
      // selectTopLevelSignatures; getElementsByTagName calls in this class still match the
      // qualified names as written, such as wsse:Security.
      dbFactory.setNamespaceAware(true);

      // These four parser features stop DTD grammar and external DTD loading and both kinds of
      // external entity; if the parser does not support one of them, setFeature throws and the
      // constructor fails with code 50023.
      dbFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      dbFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      dbFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);

      documentBuilder = dbFactory.newDocumentBuilder();

      try {
        // The stream is parsed as XML; a failure here skips every step below up to the time zone
        // setting.
        document = documentBuilder.parse(as);

        // The whole tree is walked before any signing so stylesheetHref and stylesheetPi are
        // already known when the builders run.
        processNode(document);

        // Registering every Id attribute as a DOM ID lets getElementById and same-document
        // references such as "#obj1" resolve during signing.
        registerIdAttributes(document);
        // Set only after a successful parse; buildQualifyingProperties uses it to choose the
        // MimeType of r-doc- references.
        parsedAsXml = true;

        /*
         * Get BodyId
         */
        /* Select the Body node of the SOAP envelope */
        NodeList nodeList = document.getElementsByTagName("soapenv:Body");
        // Matching is by qualified name, so only a Body written with the soapenv prefix is found,
        // and only the first one counts.
        if (nodeList != null && nodeList.getLength() > 0) {
          Element signNode = (Element) nodeList.item(0);
          // The WS-Security utility Id is preferred; a plain Id is the fallback, and with neither
          // bodyId stays empty.
          if (signNode != null && signNode.hasAttributeNS(
              "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
              "Id")) {
            bodyId = signNode.getAttributeNS(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
                "Id");
          } else if (signNode != null && signNode.hasAttribute("Id")) {
            bodyId = signNode.getAttribute("Id");
          }
        }
      } catch (SAXException sxe) {
        logger.error(sxe.getMessage(), sxe);
      } catch (IOException ioe) {
        logger.error(ioe.getMessage(), ioe);
      } finally {
        Util.closeQuietly(as);
      }

      // Runs even when parsing failed, because those errors were caught above.
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      // The original cause is not attached; it appears only in the debug log.
      throw new CapiException(
          "Envelope format unknown or not implemented",
          50023);
    }

  }

  /**
   * This method allows to Add Soap Enveloped XAdES Signature Standard
   * (XAdES-BES).
   *
   * @param options the required parameter
   * @param encryptionCertificate the signer's certificate
   * @param encryptionKey private key to be used for signing
   * @param provider the provider that signs
   * @return Document the signed XML document
   * @throws CapiException if anything goes wrong.
   * @throws CertificateEncodingException if something goes wrong with
   *                                        the certificate.
   */
  final Document addSoapEnvelopedSignature(final XadesSignatureOptions options,
                                           final X509Certificate
                                               encryptionCertificate,
                                           final PrivateKey encryptionKey,
                                           final Provider provider)
      throws CapiException, CertificateEncodingException {
    // Produces a WS-Security style signature: it needs an existing wsu:Timestamp and
    // wsse:Security, fills the timestamp with Created and Expires, adds a BinarySecurityToken
    // holding the certificate, and signs the Timestamp and soapenv:Body by id with a KeyInfo that
    // points at the token.
    logger.debug("[addSigner] generating SOAP ENVELOPED Signature...");
    List<XMLObject> objects = new LinkedList<XMLObject>();
    // This local list shadows the field, so the signature built here holds only the Timestamp and
    // Body references and the shared field is left untouched.
    List<Reference> references = new LinkedList<Reference>();

    // Make Sure we are dealing with XML!
    if (document == null) {
      throw new CapiException("Mimetype: " + options.getXmlMimetype()
          + " Enveloped Signature requires text/xml",
          50025);
    }

    // May throw XadesModeException when signatures already in the document conflict with the
    // requested mode; it also fills signatureNodes.
    checkSignatureMode(options.getSignatureMode());
    XMLSignatureFactory signatureFactory =
        XMLUtils.getXMLSignatureFactoryInstance();

    /* PREPARE SOAP */
    NodeList wsuTimeStampNodeList = document.getElementsByTagName(
        "wsu:Timestamp");
    Element timeStampElement = null;
    // A document without a wsu:Timestamp element cannot be signed in this mode; the first one
    // found is used.
    if (wsuTimeStampNodeList == null || wsuTimeStampNodeList.getLength() <= 0) {
      throw new CapiException("Timestamp Element not found!",
          1003);
    } else {
      timeStampElement = (Element) wsuTimeStampNodeList.item(0);
    }

    // Add Id attribute
    timeStampElement.setAttribute("Id", "Timestamp");
    // Marking Id as an ID attribute lets the "#Timestamp" reference built below be resolved by
    // getElementById when the digest is computed.
    timeStampElement.setIdAttribute("Id", true);
    // Declares the wsu prefix on the timestamp element so the wsu-prefixed children created next
    // carry a namespace binding when serialized.
    timeStampElement.setAttribute("xmlns:wsu",
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

    // Set creation
    Date now = new Date();
    // 1 * 60 * 60000 is 3,600,000 ms, so Expires is always exactly one hour after Created, for
    // example 10:00:00.000Z and 11:00:00.000Z.
    Date expires = new Date(now.getTime() + (1 * 60 * 60000));

    Element createTimeStampElement = document.createElement("wsu:Created");
    createTimeStampElement.setTextContent(dateFormat.format(now));
    Element expiresTimeStampElement = document.createElement("wsu:Expires");
    expiresTimeStampElement.setTextContent(dateFormat.format(expires));

    // The new children go after any children the timestamp already had.
    timeStampElement.appendChild(createTimeStampElement);
    timeStampElement.appendChild(expiresTimeStampElement);

    /* Find Security element and add TimeStamp */
    Element securityElement = (Element) document.getElementsByTagName(
        "wsse:Security").item(0);
    // appendChild moves the existing timestamp element under the first wsse:Security, as its last
    // child, even when it was already there.
    securityElement.appendChild(timeStampElement);

    // Add X509Certificate Node
    Element binarytoken = document.createElement("wsse:BinarySecurityToken");
    // The token carries the Base64 of the certificate's DER encoding; its Id X509Token is what the
    // SecurityTokenReference below points to.
    binarytoken.setAttribute("EncodingType",
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
    binarytoken.setAttribute("ValueType",
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
    binarytoken.setAttribute("Id", "X509Token");
    // Registered as an ID so the "#X509Token" reference can be resolved.
    binarytoken.setIdAttribute("Id", true);
    binarytoken.setTextContent(new String(Base64.encode(
        encryptionCertificate.getEncoded())));

    securityElement = (Element) document.getElementsByTagName("wsse:Security")
        .item(0);
    securityElement.appendChild(binarytoken);

    try {
      // The signature element is appended as the last child of the first wsse:Security, after the
      // timestamp and the token added above.
      signContext = new DOMSignContext(
          encryptionKey, document.getElementsByTagName("wsse:Security")
          .item(0));

      // Add XadesInternalDereferencer
      signContext.setURIDereferencer(new InternalUriDereferencer(null, null,
          null));

      /* Select the Body node of the SOAP envelope */
      NodeList nodeList = document.getElementsByTagName("soapenv:Body");
      Element signNode = null;
      if (nodeList != null && nodeList.getLength() > 0) {
        signNode = (Element) nodeList.item(0);

        // The Body must carry an id attribute; the WS-Security utility Id is registered as the DOM
        // ID, else a plain Id, and with neither the method stops with code 50025.
        if (signNode != null && signNode.hasAttributeNS(idNamespace, "Id")) {
          signNode.setIdAttributeNS(idNamespace, "Id", true);
        } else if (signNode != null && signNode.hasAttribute("Id")) {

          signNode.setIdAttribute("Id", true);
        } else {
          throw new CapiException(
              "Attribute Id not found inside soap:body element!",
              50025);
        }
      }

      // Reached when the document has no soapenv:Body at all.
      if (signNode == null) {
        throw new CapiException("Element soap:body not found in document!",
            50025);
      }

      Element timeStampNode = (Element) document.getElementsByTagName(
          "wsu:Timestamp").item(0);
      // Registers the Id again on the element found now, so the timestamp reference resolves even
      // if the earlier registration was lost.
      timeStampNode.setIdAttribute("Id", true);

      // Add SecurityTokenReference
      Element securityTokenReference = document.createElement(
          "wsse:SecurityTokenReference");
      // KeyInfo holds this SecurityTokenReference instead of X509Data, so verifiers find the
      // certificate through "#X509Token" in the security header.
      Element tokenReference = document.createElement("wsse:Reference");
      securityTokenReference.appendChild(tokenReference);
      tokenReference.setAttribute("URI", "#X509Token");

      KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();

      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
          new DOMStructure(securityTokenReference)), null);

      // Add reference
      Transform exclusiveTransform = signatureFactory.newTransform(
          "http://www.w3.org/2001/10/xml-exc-c14n#",
          (TransformParameterSpec) null);

      // Both reference digests use the fixed SHA-1 URI whatever digest the options name; only the
      // signature method below follows the options.
      references.add(signatureFactory.newReference("#" + timeStampElement
          .getAttribute("Id"), signatureFactory.newDigestMethod(
          "http://www.w3.org/2000/09/xmldsig#sha1", null),
          Collections.singletonList(exclusiveTransform),
          null, null)
      );

      // The Body reference URI is built from the Body id that the constructor read, the same one
      // registered above.
      references.add(signatureFactory.newReference("#" + bodyId, signatureFactory.newDigestMethod(
          "http://www.w3.org/2000/09/xmldsig#sha1", null))
      );

      // The signature gets no Id, no SignatureValue Id and an empty object list, so no
      // QualifyingProperties are created in this mode.
      signature = signatureFactory.newXMLSignature(signatureFactory
        .newSignedInfo(signatureFactory.newCanonicalizationMethod(
            options.getCanonicalizerOfSignedInfo(),
            (C14NMethodParameterSpec) null), signatureFactory
          .newSignatureMethod(SignUtils.algoByKeyAndDigest(
              encryptionKey, options.getDigestAlgorithm(),
              options.getParameterSpec()).getXadesName(), null),
          references
        ), keyInfo, objects,
          null, null
      );

    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      // CapiExceptions raised inside the block keep their own message and code; every other
      // failure is reported with code 50025.
      if (e instanceof CapiException) {
        throw (CapiException) e;
      }
      throw new CapiException(
          "An encoding or IO error during envelope operation occurred",
          50025);
    }

    // These lists stay empty, and each add*Values helper returns at once for an empty list, so the
    // three calls below write nothing in this mode.
    List<Certificate> allCerts = new LinkedList<Certificate>();
    List<OCSPResp> allOcsps = new LinkedList<OCSPResp>();
    List<CRL> allCrls = new LinkedList<CRL>();

    // Forces the ds prefix for XML Signature elements; other methods in this class look them up by
    // qualified names such as ds:SignedInfo, ds:SignatureValue and ds:Object.
    this.signContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
    this.signContext.setProperty(
        "org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);

    // Signing computes every reference digest and inserts the signature into the security header.
    signXmlSignature(encryptionCertificate);

    addCertificateValues(signature, document, allCerts);
    addOcspValues(signature, document, allOcsps);
    addCrlValues(signature, document, allCrls);

    return document;
  }

  /**
   * Signs (or countersigns) the document according to the options and
   * adds the requested timestamps and validation data.
   *
   *
   * @param options the options for the signature operation.
   * @param encryptionCertificate the certificate of the signer
   * @param encryptionKey the private key to be used fro signing
   * @param provider the provider that signs
   * @return Document the signed xml document
   * @throws CapiException if anything goes wrong.
   */
  final Document signDocument(final XadesSignatureOptions options,
                              final X509Certificate encryptionCertificate,
                              final PrivateKey encryptionKey,
                              final Provider provider)
      throws CapiException {

    /*
     * Passing through signature we have a list of cert, ocsp responses, crls
     * that have to be added to the final signed document.
     */
    List<Certificate> allCerts = new LinkedList<Certificate>();
    // Signing runs in four stages: build or countersign, sign, add a signature timestamp with
    // validation data when the level asks for it, and add an archive timestamp for LTA; these
    // lists gather the validation data without duplicates.
    List<OCSPResp> allOcsps = new LinkedList<OCSPResp>();
    List<CRL> allCrls = new LinkedList<CRL>();

    TimeStampToken tst;
    Element signature = null;
    // A non-empty signature path switches to countersigning; a path that resolves to nothing stops
    // with code 1003.
    if (options.getSignaturePath() != null
        && !options.getSignaturePath().isEmpty()) {
      signature = findSignatureByPath(options.getSignaturePath());
      if (signature == null) {
        throw new CapiException("Invalid Signature Path",
            1003);
      }

    }
    if (signature == null) {
      // Must run before the builders: it rejects conflicting modes and fills signatureNodes, which
      // the detached-internal builder reads.
      checkSignatureMode(options.getSignatureMode());
      try {

        // Registers id, Id and ID attributes everywhere as DOM IDs so a target id in any of these
        // three spellings resolves by getElementById; an XPath failure is only logged and signing
        // goes on.
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        NodeList nodeList = (NodeList) xpath
            .evaluate("//*[@id]", document, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
          ((Element) nodeList.item(i)).setIdAttribute("id", true);
        }
        nodeList = (NodeList) xpath
            .evaluate("//*[@Id]", document, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
          ((Element) nodeList.item(i)).setIdAttribute("Id", true);
        }
        nodeList = (NodeList) xpath
            .evaluate("//*[@ID]", document, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
          ((Element) nodeList.item(i)).setIdAttribute("ID", true);
        }
      } catch (XPathExpressionException e) {
        logger.error(e.getMessage(), e);
      }

      /* Run in base alla modalita' configurata */
      if (options.getSignatureMode() == SignatureMode.DETACHED) {
        addDetachedSignature(options, encryptionCertificate,
            encryptionKey);
      } else if (options.getSignatureMode() == SignatureMode.ENVELOPED) {
        // No target element and no countersign flag, so the signature goes under the root or the
        // configured location with the enveloped-signature filter.
        addEnvelopedSignature(options, encryptionCertificate,
            encryptionKey, null, null, false);
      } else if (options.getSignatureMode() == SignatureMode.ENVELOPING) {
        addEnvelopingSignature(options, encryptionCertificate,
            encryptionKey);
      } else if (options.getSignatureMode() == SignatureMode.DETACHED_INTERNAL) {
        addDetachedInternalSignature(options, encryptionCertificate,
            encryptionKey);
      }  else {
        // Any other mode, null included, is rejected with code 50026.
        throw new CapiException("Invalid Xades Mode",
            50026);
      }
    } else {
      // A new CounterSignature element is created under the target's unsigned signature
      // properties; the countersignature is signed inside it.
      Element elem = addCounterSignatureElement(options, document, signature);
      if (elem == null) {
        throw new CapiException("Unable to find signature to countersign",
            50025);
      }
      try {
        // The target's Id feeds both the countersigner id and the reference URI "#SignatureValue-"
        // plus that Id, so the target's SignatureValue must carry an Id of that form, as the
        // builders in this class produce.
        addEnvelopedSignature(options, encryptionCertificate, encryptionKey,
            elem, signature.getAttribute("Id"), true);
      } catch (Exception e) {
        // Every failure is reported with the same code; the original message reaches only the
        // debug log.
        if (logger.isDebugEnabled()) {
          logger.debug(e.getMessage(), e);
        }
        throw new CapiException("CounterSignature encoding error",
            50025);
      }
    }

    // Same prefix and provider setup as in the SOAP path, applied to whatever signContext the
    // chosen builder created.
    this.signContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
    this.signContext.setProperty(
        "org.jcp.xml.dsig.internal.dom.SignatureProvider", provider);
    try {
      // sign
      signXmlSignature(encryptionCertificate);
    } catch (Exception e) {
      // Logged at error level and rethrown unchanged, keeping the CapiException code set in
      // signXmlSignature.
      logger.error(e.getMessage(), e);
      throw e;
    }

    // A signature timestamp is added only when the level is above BES and timestamp options exist;
    // without options every later timestamp step inside this block is skipped too.
    if (options.getSignatureLevel() != SignatureLevel.BES
        && options.getTimeStampOptions() != null) {
      // Adds a SignatureTimeStamp under the new signature and returns the parsed token, whose TSA
      // certificate and date drive the validation data below.
      tst = requestSignatureTimeStamp(this.signature, document, options);
      Certificate tsCert = tst.getTSACert();
      // Duplicates are filtered with List.contains, so two certificates count as the same whenever
      // Certificate.equals says so.
      if (!allCerts.contains(tsCert)) {
        allCerts.add(tsCert);
      }

      // Enum compareTo compares declaration order, so this block runs for every level declared
      // after T in SignatureLevel.
      if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0) {
        try {
          // Validation data is resolved at the timestamp time, first for the signer certificate
          // and then for the TSA certificate.
          LTResourceResolver resolver = new LTResourceResolver(
              options.getNetworkConfig(), logger, options.getCertdb());
          collectValidationData(new Certificate(encryptionCertificate), tst.getDate(), allCerts,
              allOcsps, allCrls, resolver);
          collectValidationData(tsCert, tst.getDate(), allCerts,
              allOcsps, allCrls, resolver);
        } catch (IOException | CertificateException ce) {
          logger.error(ce.getMessage(), ce);
          // Resolution failures keep their cause in the CapiException, unlike most other wrappers
          // in this class.
          throw new CapiException(
              "Unable to resolve resources for certificate",
              50040, ce);
        }
      }
    }

    // All three calls write into the unsigned signature properties of this.signature; empty lists
    // add nothing.
    addCertificateValues(this.signature, document, allCerts);
    addOcspValues(this.signature, document, allOcsps);
    addCrlValues(this.signature, document, allCrls);
    // LTA needs a validate context over the signature element and its SignedInfo node so the
    // archive timestamp can recompute reference inputs.
    if (SignatureLevel.LTA.equals(options.getSignatureLevel())) {

      // The archive timestamp covers the signature just made, a countersignature included: its
      // element is found by the id given to newXMLSignature, and the validate context and
      // SignedInfo node come from it.
      signature = document.getElementById(this.signature.getId());
      DOMValidateContext validateContext = new DOMValidateContext(new InternalKeySelector(null),
          signature);
      Node signedInfoNode = signature.getElementsByTagName("ds:SignedInfo")
          .item(0);

      // Must run before addArchiveTimeStamp: it turns on reference caching, without which the
      // digest inputs read there would be unavailable.
      configureValidateContext(validateContext, options);
      addArchiveTimeStamp(this.signature, document, options, validateContext,
          signature, signedInfoNode);
    }

    return document;
  }

  /**
   * Extend the signature level contained in the document specified
   *         in the options.
   *
   * @param options the options, containing the path of the signature.
   * @return the input xml document with the added revision.
   *
   * @throws CapiException if anything goes wrong.
   */
  final Document extendSignatureLevel(final XadesSignatureOptions options)
      throws CapiException {
    try {
      // A path that resolves to nothing makes the next call fail, and the catch below turns that
      // into code 50025.
      Element sig = findSignatureByPath(options.getSignaturePath());
      // tlevel becomes true when the signature's own unsigned signature properties hold a
      // SignatureTimeStamp; those of nested countersignatures do not count.
      NodeList nodeList = sig.getElementsByTagName(
          "xades:UnsignedProperties");
      boolean tlevel = false;
      if (nodeList != null && nodeList.getLength() != 0) {
        nodeList = sig
            .getElementsByTagName("xades:UnsignedSignatureProperties");
        if (nodeList != null && nodeList.getLength() != 0) {
          Element unsignedSignatureProperties = findUnsignedSignatureProperties(sig);
          if (unsignedSignatureProperties != null && findChildByTagSuffix(
              unsignedSignatureProperties, "SignatureTimeStamp") != null) {
            tlevel = true;
          }
        }
      }
      // A signature already at T needs nothing more when T is requested, and the document is
      // returned unchanged.
      if (tlevel && SignatureLevel.T.equals(options.getSignatureLevel())) {
        return document;
      }
      if (!tlevel) {
        // Without a timestamp one is added: into the existing UnsignedProperties when there is
        // one, otherwise into a new one attached under the first xades:QualifyingProperties found
        // below the signature.
        Element unsignedProperties = findUnsignedProperties(sig);
        if (unsignedProperties != null) {
          addUnsignedSignatureProperties(
              sig, unsignedProperties, options);
        } else {
          unsignedProperties = document
              .createElement("xades:UnsignedProperties");
          addUnsignedSignatureProperties(
              sig, unsignedProperties, options);
          nodeList = sig.getElementsByTagName("xades:QualifyingProperties");
          nodeList.item(0).appendChild(unsignedProperties);
        }
      }
      // T to LT conversion
      if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0) {
        Certificate signatureCertificate;
        LinkedList<Certificate> allCerts = new LinkedList<Certificate>();
        LinkedList<OCSPResp> allOcsps = new LinkedList<OCSPResp>();
        LinkedList<CRL> allCrls = new LinkedList<CRL>();

        Node unsignedSignatureProperties = findUnsignedSignatureProperties(
            sig);
        // Unsigned signature properties must exist by now; otherwise the method stops with code
        // 3003.
        if (unsignedSignatureProperties == null) {
          throw new CapiException(
              "xades:UnsignedSignatureProperties element not present",
              3003);
        }

        // The signer certificate is the KeyInfo certificate whose digest matches the
        // SigningCertificate entry; null comes back when none matches.
        signatureCertificate = getSigningCertificate(sig);

        // Certificates already encapsulated in the signature seed the list, so resolver results
        // equal to them are not added as new list entries.
        collectCertificateValues(sig, allCerts);

        /* Read the signature timestamp already present */
        Node signatureTimeStamp = findChildByTagSuffix(unsignedSignatureProperties,
            "SignatureTimeStamp");
        NodeList timeStampNodes = signatureTimeStamp == null ? null
            : ((Element) signatureTimeStamp).getElementsByTagName("xades:EncapsulatedTimeStamp");
        // The timestamp found here dates the validation data; without one the method stops with
        // code 3003 and an empty message.
        if (timeStampNodes == null || timeStampNodes.getLength() == 0) {
          throw new CapiException("", 3003);
        }
        // The signature's own SignatureTimeStamp is used, not one of a countersignature, and the
        // first child of its EncapsulatedTimeStamp must be the Base64 text of the DER token.
        String timeStampBase64 = timeStampNodes.item(0).getFirstChild()
            .getNodeValue();
        TimeStampToken tst = new TimeStampToken(Base64.decode(timeStampBase64));
        Certificate tsCert = tst.getTSACert();
        if (!allCerts.contains(tsCert)) {
          allCerts.add(tsCert);
        }

        try {
          LTResourceResolver resolver = new LTResourceResolver(
              options.getNetworkConfig(), logger, options.getCertdb());
          // Both resolutions use the timestamp date, so revocation data reflects the time the
          // signature was stamped.
          collectValidationData(signatureCertificate, tst.getDate(), allCerts,
              allOcsps, allCrls, resolver);
          collectValidationData(tsCert, tst.getDate(), allCerts,
              allOcsps, allCrls, resolver);
        } catch (IOException | CertificateException ce) {
          logger.error(ce.getMessage(), ce);
          throw new CapiException(
              "Unable to resolve resources for certificate",
              50040, ce);
        }

        // Certificates go into the CertificateValues child of the unsigned signature properties,
        // reusing an existing one when present.
        appendCertificates(unsignedSignatureProperties, document, allCerts);

        NodeList revocationNodes = sig.getElementsByTagName(
            "xades:RevocationValues");
        Node revocationValues;
        if (revocationNodes != null && revocationNodes.getLength() != 0) {
          // The first existing RevocationValues is reused; appendChild below moves it to the end
          // of the unsigned signature properties, or attaches the new one there.
          revocationValues = revocationNodes.item(0);
        } else {
          revocationValues = document.createElement("xades:RevocationValues");
        }
        // OCSP and CRL values each get a new container element; empty lists add no element at all.
        appendOcspResponses(revocationValues, document, allOcsps);
        appendCrls(revocationValues, document, allCrls);
        unsignedSignatureProperties.appendChild(revocationValues);
      }

      if (options.getSignatureLevel()
          .compareTo(SignatureLevel.LT) > 0) {
        // generate archive timestamp from the captured signature.
        XMLSignatureFactory signatureFactory = XMLSignatureFactory
            .getInstance("DOM");
        DOMValidateContext validateContext = new DOMValidateContext(
            new InternalKeySelector(null), sig);
        configureValidateContext(validateContext, options);
        XMLSignature capturedSignature = signatureFactory
            .unmarshalXMLSignature(validateContext);
        Node signedInfoNode = sig.getElementsByTagName("ds:SignedInfo")
            .item(0);
        addArchiveTimeStamp(capturedSignature, document, options,
            validateContext, sig, signedInfoNode);

      }

    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      // Any failure in extension, timestamping or resolution is reported with this single message
      // and code 50025.
      throw new CapiException("CounterSignature encoding error",
          50025);
    }
    return document;

  }

  /**
   * Reuses the unsigned signature properties of the first QualifyingProperties when present;
   * otherwise a new element is filled first and only then attached under the given
   * UnsignedProperties node.
   */
  private void addUnsignedSignatureProperties(final Element signatureElement,
                                              final Node unsignedProperties,
                                              final XadesSignatureOptions options)
      throws CapiException, IOException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, TransformException {
    Element usp = findUnsignedSignatureProperties(
        signatureElement);
    if (usp != null) {
      appendSignatureTimeStamp(
          signatureElement, usp, options);
    } else {
      usp = document.createElement(
          "xades:UnsignedSignatureProperties");
      appendSignatureTimeStamp(
          signatureElement, usp, options);
      unsignedProperties.appendChild(usp);
    }
  }

  /**
   * Append signature time stamp to a node of an xml signature.
   * @param signatureElement the signature element in which to append the
   *                         timestamp.
   * @param unsignedProperties the insert point for the timestamp.
   * @param options          the options required to create the timestamp.
   * @throws CapiException if anything goes wrong.
   * @throws IOException if anything goes wrong about IO
   * @throws InvalidAlgorithmParameterException if anything goes wrong
   * @throws NoSuchAlgorithmException if anything goes wrong
   * @throws TransformException if anything goes wrong
   */
  private void appendSignatureTimeStamp(final Element signatureElement,
                                        final Node unsignedProperties,
                                        final XadesSignatureOptions options)
      throws CapiException, IOException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, TransformException {
    // Returns without change when the unsigned signature properties already hold a
    // SignatureTimeStamp, so repeated calls never stack timestamps; those of countersignatures
    // nested there do not count.
    if (findChildByTagSuffix(unsignedProperties, "SignatureTimeStamp") != null) {
      return;
    }
    Element sts = document.createElement(
        "xades:SignatureTimeStamp");
    appendEncapsulatedTimeStamp(signatureElement, sts,
        options);
    unsignedProperties.appendChild(sts);
  }

  /**
   * Append the encapsulated timestamp node to a timestamp node.
   * @param signatureElement the siginature element in which the timstamp
   *                         is being put.
   * @param stsNode the node in which to append encapsulated timestamps
   * @param options the options with which to generate the signature
   * @throws CapiException if anything went wrong
   * @throws IOException if anything goes wrong about IO
   * @throws InvalidAlgorithmParameterException if anything goes wrong
   * @throws NoSuchAlgorithmException if anything goes wrong
   * @throws TransformException if anything goes wrong
   */
  private void appendEncapsulatedTimeStamp(final Element signatureElement,
                                           final Node stsNode,
                                           final XadesSignatureOptions options)
      throws CapiException, IOException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, TransformException {
    // Declares C14N 1.1 with comments, the same algorithm timestampSignatureValue applies to the
    // SignatureValue before stamping.
    Element canonicalizationMethod = document.createElement(
        "ds:CanonicalizationMethod");
    Element encapsulatedTimeStamp = document.createElement(
        "xades:EncapsulatedTimeStamp");
    canonicalizationMethod.setAttribute(
        "Algorithm", "http://www.w3.org/2006/12/xml-c14n11#WithComments");

    // The token is requested from the TSA over the canonical SignatureValue and stored as Base64.
    byte[] timeStamp = timestampSignatureValue(signatureElement, options);
    encapsulatedTimeStamp.appendChild(document
        .createTextNode(Base64.toBase64String(timeStamp)));
    encapsulatedTimeStamp.setAttribute(
        "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");

    // CanonicalizationMethod must precede EncapsulatedTimeStamp inside the timestamp element.
    stsNode.appendChild(canonicalizationMethod);
    stsNode.appendChild(encapsulatedTimeStamp);
  }

  /**
   * Produce a timestamp of the signature value of an xml signature.
   * @param signatureElement the signature element of the signature.
   * @param options the options to use while creating the timestamp
   * @return an array of bytes representing the timsestamp
   * @throws CapiException if anything goes wrong.
   * @throws IOException if anything goes wrong about IO
   * @throws InvalidAlgorithmParameterException if anything goes wrong
   * @throws NoSuchAlgorithmException if anything goes wrong
   * @throws TransformException if anything goes wrong
   */
  private byte[] timestampSignatureValue(final Element signatureElement,
                                         final XadesSignatureOptions options)
      throws CapiException, IOException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, TransformException {
    // Only the first ds:SignatureValue in document order is stamped; in the usual element order
    // the signature's own value comes before any countersignature nested in its ds:Object.
    Node signatureValueNode = signatureElement.getElementsByTagName(
        "ds:SignatureValue").item(0);
    // The SignatureValue element alone is canonicalized with C14N 1.1 with comments, and the
    // resulting octets are what the TSA receives.
    TransformService transformService = TransformService.getInstance(
        "http://www.w3.org/2006/12/xml-c14n11#WithComments", "DOM");

    DOMValidateContext validateContext = new DOMValidateContext(
        new InternalKeySelector(null), signatureValueNode);
    transformService.init(new DOMStructure(signatureValueNode), null);
    OctetStreamData canonicalData = (OctetStreamData) transformService.transform(
        new DOMSubTreeData(signatureValueNode, false), validateContext);
    return generateTimeStamp(IOUtils.toByteArray(canonicalData.getOctetStream()), options);
  }

  /**
   * Reads every child of the first CertificateValues below the element as Base64 text and appends
   * the decoded certificate to the list; duplicates are not filtered here.
   */
  private static void collectCertificateValues(final Element
                                                   signatureElement,
                                               final List<Certificate> signatureCert)
      throws CapiException {
    NodeList nodeList = signatureElement.getElementsByTagName(
        "xades:CertificateValues");
    if (nodeList == null || nodeList.getLength() == 0) {
      return;
    }

    Node certificateValues = nodeList.item(0);

    NodeList certValues = certificateValues.getChildNodes();
    if (certValues == null || certValues.getLength() == 0) {
      return;
    }
    for (int i = 0; i < certValues.getLength(); i++) {
      Node certVal = certValues.item(i);
      // Text between the entries, such as indentation, holds no certificate.
      if (certVal.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      String b64c = certVal.getFirstChild().getNodeValue();
      signatureCert.add(new Certificate(Base64.decode(b64c)));
    }
  }

  /**
   * Collects every X509 certificate from all ds:KeyInfo elements below sig, countersignatures
   * included, then reads the digest algorithm and value from the first SigningCertificate or
   * SigningCertificateV2 and returns the certificate whose digest matches.
   */
  private Certificate getSigningCertificate(final Element sig)
      throws MarshalException {
    List<X509Certificate> allCertificates = new ArrayList<X509Certificate>();
    NodeList keyInfos = sig.getElementsByTagName("ds:KeyInfo");
    for (int i = 0; i < keyInfos.getLength(); i++) {
      Node keyInfo = keyInfos.item(i);
      DOMStructure domKeyInfo = new DOMStructure(keyInfo);
      KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance();
      KeyInfo ki = keyInfoFactory.unmarshalKeyInfo(domKeyInfo);
      List<XMLStructure> keyInfoContent = ki.getContent();
      for (int kiIndex = 0; kiIndex < keyInfoContent.size(); kiIndex++) {
        XMLStructure xmlKeyInfo = keyInfoContent.get(kiIndex);
        if (xmlKeyInfo instanceof X509Data) {
          X509Data x509data = (X509Data) xmlKeyInfo;
          for (Object obj : x509data.getContent()) {
            if (obj instanceof X509Certificate) {
              allCertificates.add((X509Certificate) obj);
            }
          }
        }
      }
    }
    String sigDigestAlg = null;
    String signerDigestBase64 = null;
    Element etsiNode;
    NodeList nodeList;
    Node signingCert;
    Node certDigest;
    nodeList = sig.getElementsByTagName("xades:SigningCertificate");

    // SigningCertificateV2 is consulted only when no SigningCertificate exists.
    if (nodeList.getLength() == 0) {
      nodeList = sig.getElementsByTagName("xades:SigningCertificateV2");
    }

    // With neither element the algorithm and digest stay null and are passed on as they are.
    if (nodeList.getLength() != 0) {
      etsiNode = (Element) nodeList.item(0);
      // Each step takes the first element child whose qualified name ends with the given text, so
      // the chain is Cert, then CertDigest, then DigestMethod and DigestValue.
      signingCert = findChildByTagSuffix(etsiNode, "xades:Cert");
      certDigest = findChildByTagSuffix(signingCert, "xades:CertDigest");
      Node digestMethod = findChildByTagSuffix(certDigest, "ds:DigestMethod");
      Node digestValue = findChildByTagSuffix(certDigest, "ds:DigestValue");
      sigDigestAlg = digestMethod.getAttributes().getNamedItem("Algorithm").getNodeValue();
      signerDigestBase64 = digestValue.getFirstChild().getNodeValue();
    }

    return findCertificateByDigest(allCertificates, signerDigestBase64,
        sigDigestAlg);

  }

  /**
   * Resolves certificates, CRLs and OCSP responses for one certificate at the given time and
   * appends each one not yet in its list, keeping the lists free of duplicates.
   */
  private static void collectValidationData(final Certificate
                                                signatureCertificate,
                                            final Date signingTime,
                                            final List<Certificate>
                                                allCerts,
                                            final List<OCSPResp>
                                                allOcsps,
                                            final List<CRL> allCrls,
                                            final LTResourceResolver
                                                resolver)
      throws CapiException, IOException, CertificateException {
    LTResource resources;

    /* Take all the information from the signature certificate */
    resources = resolver.resolve(signatureCertificate, signingTime);
    for (Certificate cf : resources.getCerts()) {
      if (!allCerts.contains(cf)) {
        allCerts.add(cf);
      }
    }
    for (CRL cl : resources.getCrls()) {
      if (!allCrls.contains(cl)) {
        allCrls.add(cl);
      }
    }
    for (OCSPResponse or : resources.getOcsps()) {
      if (!allOcsps.contains(or.getFullOcspResponse())) {
        allOcsps.add(or.getFullOcspResponse());
      }
    }
  }

  /**
   * Maps the XAdES digest URI to an algorithm through DigestAlgorithm, hashes each certificate's
   * DER encoding with the BouncyCastle provider and returns the first certificate whose hash
   * equals the Base64-decoded value.
   */
  private static Certificate findCertificateByDigest(final List<X509Certificate>
                                                         allCertificates,
                                                     final String
                                                         signerDigestBase64,
                                                     final String sigDigestAlg) {
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance(
          DigestAlgorithm.valueFromXadesId(sigDigestAlg).getId(), ProvUtils.bcProvider);
    } catch (NoSuchAlgorithmException nsae) {
      // An unsupported algorithm is logged and yields null, just as a failed match does.
      logger.error(nsae.getMessage(), nsae);
      return null;
    }
    for (X509Certificate cert : allCertificates) {
      try {
        byte[] certDigestBytes = Base64.decode(signerDigestBase64);
        // digest() resets the MessageDigest after each call, so one instance is reused across the
        // loop.
        byte[] computedDigest = digest.digest(cert.getEncoded());
        if (MessageDigest.isEqual(certDigestBytes, computedDigest)) {
          return new Certificate(cert);
        }
      } catch (CertificateEncodingException cee) {
        // A certificate that cannot be encoded is skipped and the search goes on.
        logger.error(cee.getMessage(), cee);
      }
    }
    return null;
  }

  /**
   * Sign the signature object.
   *
   * @param encryptionCertificate the signer's certificate
   *
   * @throws CapiException if anything goes wrong
   */
  private void signXmlSignature(X509Certificate encryptionCertificate)
      throws CapiException {
    // Must run after a builder: it signs this.signature with this.signContext, both set there.
    try {
      Certificate certificate = new Certificate(
          encryptionCertificate.getEncoded());

      if (certificate.isRsVerified()) {
        throw new UnsupportedOperationException("to be ported from XMLSEC");
      }
      // Signing computes each reference digest and inserts the signature under the context's
      // parent node.
      signature.sign(signContext);
    } catch (MarshalException mae) {
      if (logger.isDebugEnabled()) {
        logger.debug(mae.getMessage(), mae);
      }
      // Each checked exception becomes code 50025 with its message and cause kept.
      throw new CapiException(
          "MarshalException error occurred: " + mae.getMessage(),
          50025, mae);
    } catch (XMLSignatureException xmlSigExc) {
      if (logger.isDebugEnabled()) {
        logger.debug(xmlSigExc.getMessage(), xmlSigExc);
      }
      throw new CapiException(
          "XMLSignatureException error occurred: " + xmlSigExc
              .getMessage(),
          50025, xmlSigExc);
    } catch (CertificateEncodingException certEncExc) {
      if (logger.isDebugEnabled()) {
        logger.debug(certEncExc.getMessage(), certEncExc);
      }
      throw new CapiException(
          "CertificateEncodingException error occurred: " +
              certEncExc.getMessage(),
          50025, certEncExc);
    }
  }

  private void addDetachedInternalSignature(final XadesSignatureOptions options,
                                            final X509Certificate
                                                encryptionCertificate,
                                            final PrivateKey encryptionKey)
      throws CapiException {
    // With signatures already in the input, the new signature is placed inside the existing
    // document; otherwise a new Envelope document is built with the input inside a ds:Object and a
    // reference to that Object.
    logger.debug("[addSigner] generating XML DETACHED internal Signature...");

    InputStream in = null;
    // This new document is used only when the input holds no signature; otherwise doc becomes the
    // parsed document.
    Document doc = documentBuilder.newDocument();
    // Ids derived from the current millisecond repeat when two signatures are built in the same
    // millisecond, unless the options supply a signer or object id.
    long uniqueId = System.currentTimeMillis();
    signerId = "Signer-T-" + uniqueId;
    if (options.getSignerId() != null) {
      signerId = options.getSignerId();
    }

    List<XMLObject> objects = new LinkedList<XMLObject>();
    List<Transform> transforms = new LinkedList<Transform>();
    XMLSignatureFactory signatureFactory =
        XMLUtils.getXMLSignatureFactoryInstance();
    try {
      in = options.getInput().getInputAsNewStream();

      /* Se ho un Document  */
      if (document == null) {
        // Input that was not parsed as XML cannot be signed in this mode.
        throw new CapiException("Unable make Dethaced Interna if XML file",
            50050);
      } else {
        // signatureNodes comes from checkSignatureMode; a non-empty list means the input already
        // holds top-level signatures.
        if (signatureNodes != null && signatureNodes.getLength() > 0) {
          Element newRoot = null;
          doc = document;
          String tagName = document.getDocumentElement().getTagName();

          // A root that is itself a signature, prefixed or not, is wrapped: for example a
          // ds:Signature root becomes Envelope/ds:Signature, so the new signature can sit beside
          // it.
          if (tagName.endsWith(":Signature") || tagName
              .compareToIgnoreCase("Signature") == 0) {
            Element oldRoot = document.getDocumentElement();
            Node node = document.getDocumentElement();
            // The old root is replaced by a deep clone inside the new Envelope, and
            // registerIdAttributes runs again so Id attributes in the rebuilt tree resolve.
            Node clone = node.cloneNode(true);
            newRoot = document.createElement("Envelope");
            newRoot.appendChild(clone);
            document.replaceChild(newRoot, oldRoot);
            registerIdAttributes(document);
          } else {
            newRoot = document.getDocumentElement();
          }
          // The new signature is appended as the last child of the root.
          signContext = new DOMSignContext(encryptionKey, newRoot);
          signContext.setURIDereferencer(new InternalUriDereferencer(null,
              null, null));

          /*
           * Se ho trasformazioni impostate
           */
          boolean transformFound = addTransforms(doc, transforms,
              options.getXmlTransforms(), signatureFactory);
          // With no configured transforms the list becomes null, so the reference carries no
          // Transforms element.
          if (!transformFound) {
            transforms = null;
          }

          // The reference target is, in order: the configured target id; the Id of the first root
          // child whose name ends with Object; an xpointer to the Object of the first Signature
          // child, for example "#xpointer(id('obj1'))"; or empty, which yields the URI "#".
          String referenceURI = "";
          if (options.getXmlTargetID() != null) {
            referenceURI = options.getXmlTargetID();
          } else {
            Node objNode = findChildByTagSuffix(document.getDocumentElement(),
                "Object");
            if (objNode != null && objNode.hasAttributes()
                && objNode.getAttributes().getNamedItem("Id") != null) {
              referenceURI = objNode.getAttributes().getNamedItem("Id")
                  .getTextContent();
            } else {
              objNode = findChildByTagSuffix(document.getDocumentElement(),
                  "Signature");
              if (objNode != null) {
                objNode = findChildByTagSuffix(objNode, "Object");
                if (objNode != null && objNode.hasAttributes()
                    && objNode.getAttributes().getNamedItem("Id") != null) {
                  referenceURI = "xpointer(id('"
                      + objNode.getAttributes().getNamedItem("Id")
                      .getTextContent() + "'))";
                }

              }
            }
          }

          // The r-doc- prefix of the reference id matters: buildQualifyingProperties uses it to
          // pick the MimeType of this data object.
          references.add(signatureFactory.newReference("#" + referenceURI,
              signatureFactory.newDigestMethod(options.getDigestAlgorithm()
                  .getXadesID(), null), transforms, null,
              "r-doc-" + signerId));
        } else {
          // No earlier signature: a fresh Envelope root becomes the signature's parent.
          Element rootElement = doc.createElement("Envelope");
          doc.appendChild(rootElement);
          signContext = new DOMSignContext(encryptionKey, rootElement);
          signContext.setURIDereferencer(new InternalUriDereferencer(null,
              null, null));

          Element newObj = doc.createElement("ds:Object");
          // The Object id defaults to ToBeSigned plus the current millisecond, unless the options
          // supply one.
          String objId = "ToBeSigned" + uniqueId;
          if (options.getObjectId() != null) {
            objId = options.getObjectId();
          }
          newObj.setAttribute("Id", objId);
          newObj.setAttribute("Encoding", "UTF-8");
          newObj.setAttribute("MimeType", "text/xml");
          // Registered as an ID so the "#" plus objId reference resolves during signing.
          newObj.setIdAttribute("Id", true);
          // Declaring the ds namespace on the Object gives the ds-prefixed element its binding in
          // the new document.
          newObj.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds",
              "http://www.w3.org/2000/09/xmldsig#");
          rootElement.appendChild(newObj);

          /* Se ho un Document  */
          if (document != null) {
            // The stylesheet instruction is copied into the Object ahead of the content, keeping
            // it next to the document it styles.
            if (this.stylesheetPi != null) {
              ProcessingInstruction pi = doc
                  .createProcessingInstruction(
                      stylesheetPi.getTarget(),
                      stylesheetPi.getData());
              newObj.appendChild(pi);
            }
            // importNode copies the parsed root into the new document; the parsed document itself
            // is not altered.
            newObj.appendChild(doc.importNode(
                document.getDocumentElement(), true));
          } else {
            // Lines are read with the platform default charset, and every line, the last one
            // included, is rejoined with "\n".
            BufferedReader bufReader = new BufferedReader(
                new InputStreamReader(in));

            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = bufReader.readLine()) != null) {
              stringBuilder.append(line + "\n");
            }
            in.close();
            newObj.appendChild(doc.createTextNode(stringBuilder.toString()));
          }

          /*
           * Se ho trasformazioni impostate
           */
          boolean transformFound = addTransforms(doc, transforms,
              options.getXmlTransforms(), signatureFactory);
          if (!transformFound) {
            transforms = null;
          }

          references.add(signatureFactory.newReference("#" + objId,
              signatureFactory.newDigestMethod(options.getDigestAlgorithm()
                  .getXadesID(), null), transforms, null,
              "r-doc-" + signerId));
        }
      }

      // The signing time comes from the options when set, otherwise from the clock.
      Date receivedSigningTime = options.getSigningTime();
      Date signingTime;
      if (receivedSigningTime != null) {
        signingTime = receivedSigningTime;
      } else {
        signingTime = new Date();
      }

      /* Add the stylesheet as a reference */
      if (stylesheetHref != null) {
        // The stylesheet reference has no transforms; it is added only if the probe below
        // succeeds.
        Reference reference = signatureFactory.newReference(
            stylesheetHref,
            signatureFactory.newDigestMethod(
                options.getDigestAlgorithm().getXadesID(), null),
            null, null, "r-stylesheet-" + signerId);
        try {
          // The dereference result is discarded: the call only checks that the href resolves, and
          // on failure the reference is dropped with a warning and signing continues.
          signContext.getURIDereferencer().dereference(
              new DOMURIReference() {
                public Node getHere() {
                  return stylesheetPi;
                }

                public String getURI() {
                  return stylesheetHref;
                }

                public String getType() {
                  // The probe URIReference reports the stylesheet instruction as its context node
                  // and a SignedProperties type; only the dereferencer sees these values.
                  return "http://uri.etsi.org/01903#SignedProperties";
                }
              }, signContext);
          references.add(reference);
        } catch (URIReferenceException | NullPointerException ex) {
          logger.warn("Can't add {} to referenced signature",
              reference.getURI());
        }
      }

      /*
       * SignedProperties reference
       */
      references.add(signatureFactory.newReference(
          "#SignedProperties-" + signerId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm()
              .getXadesID(), null), null,
          "http://uri.etsi.org/01903#SignedProperties", null));

      /* We use our certificate. */
      List<X509Certificate> x509Certs = new ArrayList<X509Certificate>();
      // Only the signer certificate goes into X509Data; no chain is included.
      x509Certs.add(encryptionCertificate);

      KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
      X509Data x509Data = keyInfoFactory.newX509Data(x509Certs);
      // KeyInfo gets an Id and is itself referenced and digested, so any change to KeyInfo after
      // signing breaks the signature.
      String keyInfoId = "KeyInfo-" + signerId;

      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
          Collections.singletonList(x509Data), keyInfoId);

      /* Add reference of KeyInfo */
      references.add(signatureFactory.newReference("#" + keyInfoId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm()
              .getXadesID(), null), null, null, "r-keyinfo-" + signerId));

      /* Add Xades Data Object To Signature Object */
      objects.add(buildQualifyingProperties(options, signingTime,
          signatureFactory, doc, encryptionCertificate, signerId, references)
      );

      // The signature Id is signerId and its SignatureValue Id is "SignatureValue-" plus signerId;
      // the timestamp code and countersign references rely on this pattern.
      this.signature = signatureFactory.newXMLSignature(signatureFactory
        .newSignedInfo(signatureFactory.newCanonicalizationMethod(
            options.getCanonicalizerOfSignedInfo(),
            (C14NMethodParameterSpec) null), signatureFactory
          .newSignatureMethod(SignUtils.algoByKeyAndDigest(
              encryptionKey, options.getDigestAlgorithm(),
              options.getParameterSpec()).getXadesName(), null),
          references), keyInfo, objects, signerId, "SignatureValue-" +
        signerId
      );

    } catch (RuntimeException re) {
      // A runtime exception with exactly this message becomes code 50052; every other runtime
      // exception becomes code 50025.
      if ("Interrupted by user".equals(re.getMessage())) {
        throw new CapiException("Interrupted by user",
            50052);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(re.getMessage(), re);
      }
      throw new CapiException("RuntimeException" + re.getMessage(),
          50025);
    } catch (CapiException ce) {
      if (logger.isDebugEnabled()) {
        logger.debug(ce.getMessage(), ce);
      }
      throw ce;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      throw new CapiException(
          "An encoding or IO error during envelope operation occurred",
          50025);
    } finally {
      // The input stream is closed on every path, including failures.
      Util.closeQuietly(in);
    }

    // The document field now holds the document carrying the signature: the parsed one, possibly
    // rewrapped, or the new Envelope document.
    document = doc;
  }

  private void addDetachedSignature(final XadesSignatureOptions options,
                                    final X509Certificate encryptionCertificate,
                                    final PrivateKey encryptionKey)
      throws CapiException {
    // Produces a signature in a new empty document that points at outside content: the input by
    // its name, plus any configured detached URIs.
    logger.debug("[addSigner] generating XML DETACHED Signature...");

    XMLSignatureFactory signatureFactory =
        XMLUtils.getXMLSignatureFactoryInstance();
    long uniqueId = System.currentTimeMillis();
    signerId = "Signer-T-" + uniqueId;
    if (options.getSignerId() != null) {
      signerId = options.getSignerId();
    }

    List<XMLObject> objects = new LinkedList<XMLObject>();
    List<Transform> transforms = new LinkedList<Transform>();
    InputStream in = null;
    try {
      in = options.getInput().getInputAsNewStream();

      // The parsed input is dropped from the document field here; because the sign context parent
      // is the document node, the signature becomes the root of the new document.
      document = documentBuilder.newDocument();

      signContext = new DOMSignContext(encryptionKey, document);
      InternalUriDereferencer signatureDereferencer =
          new InternalUriDereferencer(null, null, null);
      signContext.setURIDereferencer(signatureDereferencer);
      // The input is registered with the dereferencer before any reference is built, so the
      // reference by input name can be resolved while signing.
      signatureDereferencer.addDocument(options.getInput());

      Date receivedSigningTime = options.getSigningTime();
      Date signingTime;
      if (receivedSigningTime != null) {
        signingTime = receivedSigningTime;
      } else {
        signingTime = new Date();
      }

      /*
       * Se ho trasformazioni impostate
       */
      boolean transformFound = addTransforms(document, transforms,
          options.getXmlTransforms(), signatureFactory);
      if (!transformFound) {
        transforms = null;
      }

      // Each entry of getDetachedURI becomes a reference with the same transforms and digest, and
      // an Id numbered from r-id-1; the cast requires the list to hold strings.
      for (int i = 0; i < options.getDetachedURI().size(); i++) {
        references.add(signatureFactory.newReference(
            (String) options.getDetachedURI().get(i),
            signatureFactory.newDigestMethod(
                options.getDigestAlgorithm().getXadesID(), null),
            transforms, null, "r-id-" + (i + 1)));
      }

      // The main reference URI is the input's name, and its r-doc- id makes
      // buildQualifyingProperties label it octet-stream when the input was not parsed as XML.
      references.add(signatureFactory.newReference(
          options.getInput().getName(),
          signatureFactory.newDigestMethod(
              options.getDigestAlgorithm().getXadesID(), null),
          transforms, null, "r-doc-" + signerId));

      /* Add the stylesheet as a reference */
      if (stylesheetHref != null) {
        // Same optional stylesheet reference as in the other builders, kept only when its href
        // dereferences.
        Reference reference = signatureFactory.newReference(
            stylesheetHref,
            signatureFactory.newDigestMethod(
                options.getDigestAlgorithm().getXadesID(), null),
            null, null, "r-stylesheet-" + signerId);
        try {
          signContext.getURIDereferencer().dereference(
              new DOMURIReference() {
                public Node getHere() {
                  return stylesheetPi;
                }

                public String getURI() {
                  return stylesheetHref;
                }

                public String getType() {
                  return "http://uri.etsi.org/01903#SignedProperties";
                }
              }, signContext);
          references.add(reference);
        } catch (URIReferenceException | NullPointerException ex) {
          logger.warn("Can't add {} to referenced signature",
              reference.getURI());
        }
      }

      /*
       * SignedProperties reference
       */

      references.add(signatureFactory.newReference(
          "#SignedProperties-" + signerId,
          signatureFactory.newDigestMethod(
              options.getDigestAlgorithm().getXadesID(), null),
          null, "http://uri.etsi.org/01903#SignedProperties", null));

      /* We use our certificate. */
      List<X509Certificate> x509Certs = new ArrayList<X509Certificate>();
      x509Certs.add(encryptionCertificate);

      KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
      X509Data x509Data = keyInfoFactory.newX509Data(x509Certs);
      String keyInfoId = "KeyInfo-" + signerId;

      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
          Collections.singletonList(x509Data), keyInfoId);

      /* Add reference of KeyInfo */
      references.add(signatureFactory.newReference("#" + keyInfoId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm()
              .getXadesID(), null), null, null, "r-keyinfo-" + signerId));

      /* Add Xades Data Object To Signature Object */
      objects.add(buildQualifyingProperties(options, signingTime,
          signatureFactory, document, encryptionCertificate,
          signerId,
          references)
      );

      // Same Id pattern as the other builders: signerId for the signature and "SignatureValue-"
      // plus signerId for its value.
      this.signature = signatureFactory.newXMLSignature(signatureFactory
        .newSignedInfo(signatureFactory.newCanonicalizationMethod(
            options.getCanonicalizerOfSignedInfo(),
            (C14NMethodParameterSpec) null), signatureFactory
          .newSignatureMethod(SignUtils.algoByKeyAndDigest(
              encryptionKey, options.getDigestAlgorithm(),
              options.getParameterSpec()).getXadesName(), null),
          references
        ), keyInfo, objects, signerId, "SignatureValue-" + signerId
      );

    } catch (RuntimeException re) {
      if ("Interrupted by user".equals(re.getMessage())) {
        throw new CapiException("Interrupted by user",
            50052);
      }
      if (logger.isDebugEnabled()) {
        logger.debug(re.getMessage(), re);
      }
      throw new CapiException("RuntimeException" + re.getMessage(),
          50025);
    } catch (CapiException ce) {
      if (logger.isDebugEnabled()) {
        logger.debug(ce.getMessage(), ce);
      }
      throw ce;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      throw new CapiException(
          "An encoding or IO error during envelope operation occurred",
          50025);
    } finally {
      Util.closeQuietly(in);
    }
  }

  /**
   * Returns the first direct element child whose qualified name ends with the suffix, or null; the
   * match ignores namespaces, so "Object" matches ds:Object and any other name ending in Object.
   */
  private static Node findChildByTagSuffix(final Node node,
                                           final String suffix) {
    if (!node.hasChildNodes()) {
      return null;
    }
    NodeList childNodeList = node.getChildNodes();
    for (int i = 0; i < childNodeList.getLength(); i++) {
      if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
        if (childNodeList.item(i).getNodeName().endsWith(suffix)) {
          return childNodeList.item(i);
        }
      }
    }
    return null;
  }

  /**
   * Adds Certificate Values into the document.
   */
  private void addCertificateValues(XMLSignature signature,
                                    Document document,
                                    List<Certificate> certificates)
      throws CapiException {
    // Nothing is written for an empty list, which keeps the SOAP path, where the lists are always
    // empty, from touching the document here.
    if (certificates.size() > 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("[addCertificateValues] Add Additional "
            + " X509Certificate Values...");
      }
      // The unsigned signature properties are located through the XMLSignature's objects, creating
      // UnsignedProperties when it is missing.
      Node unsignedSignatureProperties = locateUnsignedSignatureProperties(
          signature, document);
      appendCertificates(unsignedSignatureProperties, document, certificates);
    }
  }

  /**
   * Each certificate is written as Base64 DER in its own EncapsulatedX509Certificate under a
   * reused or newly created CertificateValues element.
   */
  private void appendCertificates(final Node unsignedSignatureProperties, final Document document,
                                  final List<Certificate> allCerts)
      throws CapiException {
    Node nodeParent = getOrCreateCertificateValues(unsignedSignatureProperties, document);
    try {
      for (Certificate cert : allCerts) {
        Element eCert = document.createElement(
            "xades:EncapsulatedX509Certificate");
        eCert.appendChild(document.createTextNode(Util.base64EncodeStr(cert
            .getDerEncoded())));
        nodeParent.appendChild(eCert);
      }
    } catch (CapiException ce) {
      logger.error(ce.getMessage(), ce);
      // Encoding failures are logged and reported with code 50050.
      throw new CapiException("Unable To Encode Cert",
          50050);
    }
  }

  /**
   * Looks among direct children for the exact qualified name xades:CertificateValues and reuses
   * the first match; otherwise a new one is appended as the last child.
   */
  private static Node getOrCreateCertificateValues(final Node unsignedSignatureProperties,
                                                   final Document document) {
    Node node;

    NodeList nodelist = unsignedSignatureProperties.getChildNodes();
    final String expectedNodeName = "xades:CertificateValues";
    if (nodelist == null || nodelist.getLength() == 0) {
      /* Create CertificateValues node */
      Element certificateValues = document.createElement(expectedNodeName);
      unsignedSignatureProperties.appendChild(certificateValues);
      return certificateValues;
    }
    int size = nodelist.getLength();

    for (int i = 0; i < size; i++) {
      node = nodelist.item(i);
      if (!expectedNodeName.equals(node.getNodeName())) {
        continue;
      }
      return node;
    }
    /* Create CertificateValues node */
    Element certificateValues = document.createElement(expectedNodeName);
    unsignedSignatureProperties.appendChild(certificateValues);
    return certificateValues;
  }

  /**
   * Adds CRL Values into the document.
   */
  private void addCrlValues(XMLSignature signature,
                            Document document,
                            List<CRL> allCrls)
      throws CapiException {
    // Nothing is written for an empty list; otherwise the CRLs go into a reused or new
    // RevocationValues element.
    if (!allCrls.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("[addCertificateValues] Add Additional "
            + " X509Certificate Values...");
      }
      Node rvalues = getOrCreateRevocationValues(signature, document);
      appendCrls(rvalues, document, allCrls);
    }
  }

  private static void appendCrls(final Node rvalues, final Document document,
                                 final List<CRL> allCrls)
      throws CapiException {
    // A null or empty list adds no element; any other call adds a new CRLValues element, so two
    // calls produce two CRLValues.
    if (allCrls == null || allCrls.isEmpty()) {
      return;
    }
    Node nodeParent = document.createElement("xades:CRLValues");
    rvalues.appendChild(nodeParent);

    try {
      for (CRL crl : allCrls) {
        Element eCrl = document.createElement(
            "xades:EncapsulatedCRLValue");
        // Each CRL is written as Base64 of its DER encoding.
        eCrl.appendChild(document.createTextNode(Util.base64EncodeStr(crl
            .getInternalCRL().getEncoded())));
        nodeParent.appendChild(eCrl);
      }
    } catch (CRLException ce) {
      logger.error(ce.getMessage(), ce);
      throw new CapiException("Unable To Encode Cert",
          50050);
    }
  }

  /**
   * Adds OCSP Values into the document.
   */
  private void addOcspValues(final XMLSignature theSignature,
                             final Document sigDoc,
                             final List<OCSPResp> allOcsps)
      throws CapiException {
    if (!allOcsps.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("[addCertificateValues] Add Additional "
            + " X509Certificate Values...");
      }
      Node rvalues = getOrCreateRevocationValues(theSignature, sigDoc);
      appendOcspResponses(rvalues, sigDoc, allOcsps);
    }
  }

  private static void appendOcspResponses(final Node rvalues,
                                          final Document sigDoc,
                                          final List<OCSPResp> allOcsps)
      throws CapiException {
    // Same pattern as appendCrls: a new OCSPValues element per non-empty call, with each response
    // Base64-encoded in its own entry.
    if (allOcsps == null || allOcsps.isEmpty()) {
      return;
    }
    Node nodeParent = sigDoc.createElement("xades:OCSPValues");
    rvalues.appendChild(nodeParent);

    try {
      for (OCSPResp ocsp : allOcsps) {
        Element eOcsp = sigDoc.createElement(
            "xades:EncapsulatedOCSPValue");
        eOcsp.appendChild(sigDoc.createTextNode(Util.base64EncodeStr(ocsp
            .getEncoded())));
        nodeParent.appendChild(eOcsp);
      }
    } catch (IOException ce) {
      logger.error(ce.getMessage(), ce);
      throw new CapiException(
          "Unable To Encode Cert", 50050);
    }
  }

  /**
   * Reuses the first child of the unsigned signature properties whose name ends with
   * RevocationValues, otherwise appends a new xades:RevocationValues; any failure, a missing
   * properties node included, becomes code 50025.
   */
  private Node getOrCreateRevocationValues(final XMLSignature theSignature,
                                           final Document sigDoc)
      throws CapiException {
    try {

      Node unsignedSignatureProperties = locateUnsignedSignatureProperties(theSignature,
          sigDoc);
      Node node = findChildByTagSuffix(unsignedSignatureProperties, "RevocationValues");

      if (node == null) {
        /* Create RevocationValues node */
        Element revValues = sigDoc.createElement("xades:RevocationValues");
        unsignedSignatureProperties.appendChild(revValues);
        return revValues;
      } else {
        return node;
      }

    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      throw new CapiException(
          "An error occurred adding retrieveXadesRevocationValues",
          50025);
    }
  }

  /**
   * Stamps the canonical SignatureValue of the given signature, appends a SignatureTimeStamp
   * holding the token to its unsigned signature properties, and returns the token parsed from the
   * same bytes.
   */
  private TimeStampToken requestSignatureTimeStamp(
      final XMLSignature theSignature, final Document sigDoc,
      final XadesSignatureOptions options)
      throws CapiException {
    byte[] tsTokenByte;
    if (logger.isDebugEnabled()) {
      logger.debug("[addSignatureTimeStamp]"
          + " getting Time Stamp Token from TSA ...");
    }
    try {
      String sigId = theSignature.getId();
      // The signature element is found by its Id, so that Id must be registered as a DOM ID, as
      // the builders' signing leaves it.
      Element sigElement = sigDoc.getElementById(sigId);

      /*
       * Recupero il nodo <xmldsig:SignatureValue>
       */
      Element signatureValueElement = (Element) findChildByTagSuffix(
          sigElement, "SignatureValue");

      // A missing Id is assigned and registered; for a signature with Id Signer-T-42 the value
      // gets SignatureValue-Signer-T-42.
      String signatureValueId = signatureValueElement
          .getAttribute("Id");
      if (signatureValueId == null || signatureValueId.equals("")) {
        signatureValueId = "SignatureValue-" + sigId;
        signatureValueElement.setAttributeNS(null, "Id", signatureValueId);
        signatureValueElement.setIdAttribute("Id", true);
        logger.info("[addSigner] Signature Value Id setted to: "
            + signatureValueId);
      } else {
        logger.info("[addSigner] Signature Value Id is: "
            + signatureValueId);
      }
      // C14N 1.1 with comments is applied to the SignatureValue element alone, and the octets go
      // to the TSA.
      TransformService transformService = TransformService.getInstance(
          "http://www.w3.org/2006/12/xml-c14n11#WithComments", "DOM");
      DOMValidateContext validateContext = new DOMValidateContext(
          new InternalKeySelector(null),
          signatureValueElement);
      transformService.init(new DOMStructure(signatureValueElement), null);
      OctetStreamData canonicalData = (OctetStreamData) transformService.transform(
          new DOMSubTreeData(signatureValueElement, false), validateContext);
      tsTokenByte = generateTimeStamp(
          IOUtils.toByteArray(canonicalData.getOctetStream()), options);

    } catch (CapiException ce) {
      // Rilancio l'errore TSA originale
      if (ce instanceof TSAException) {
        throw ce;
      }
      // TSAException is rethrown unchanged above; any other CapiException keeps its message but
      // gets code 50053.
      throw new CapiException(ce.getMessage(), 50053);
    } catch (TransformException e) {
      throw new CapiException(
          "Invalid Canonicalizer Exception generating Time Stamp Token",
          50053);
    } catch (NoSuchAlgorithmException e) {
      throw new CapiException(
          "Invalid Canonicalizer Exception generating Time Stamp Token",
          50053);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CapiException(
          "Invalid Canonicalizer Exception generating Time Stamp Token",
          50053);
    } catch (IOException e) {
      throw new CapiException(
          "Invalid Exception generating Time Stamp Token",
          50053);
    }

    // Verifico che sia tornato qualcosa di valido
    if (tsTokenByte == null) {
      // A null token from the generator is reported as a TSA failure.
      throw new CapiException(
          "An error occurred getting Time Stamp Token from TSA",
          50053);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("[addSignatureTimeStamp]"
          + " Time Stamp Token received from TSA.");
    }
    String tsTokenBase64Str = Util.base64EncodeStr(tsTokenByte);
    if (logger.isDebugEnabled()) {
      logger.debug("[addSignatureTimeStamp] Time Stamp Token"
          + " has been base64 encoded.");
    }
    Element sigTimeStampnode;

    if (logger.isDebugEnabled()) {
      logger.debug("[addSignatureTimeStamp] SignatureTimeStamp"
          + " node preparing ...");
    }
    Node unsignedSignatureProperties = locateUnsignedSignatureProperties(
        theSignature, sigDoc);

    // The timestamp element is appended after the existing unsigned signature properties, so
    // properties appear in the order they were added.
    sigTimeStampnode = sigDoc
        .createElement("xades:SignatureTimeStamp");
    unsignedSignatureProperties.appendChild(sigTimeStampnode);

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("[addSignatureTimeStamp]"
            + " setting CanonicalizationMethod...");
      }
      Element canonicalizationMethod = sigDoc
          .createElement("ds:CanonicalizationMethod");
      // Declares the same C14N 1.1 with comments algorithm that was applied above, which is what a
      // verifier reads to rebuild the stamped input.
      canonicalizationMethod.setAttributeNS(null, "Algorithm",
          "http://www.w3.org/2006/12/xml-c14n11#WithComments");
      sigTimeStampnode.appendChild(canonicalizationMethod);

      if (logger.isDebugEnabled()) {
        logger.debug("[addSignatureTimeStamp]"
            + " setting EncapsulatedTimeStamp...");
      }

      Element encapsulatedTimeStamp = sigDoc
          .createElement("xades:EncapsulatedTimeStamp");
      encapsulatedTimeStamp.setAttributeNS(null, "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
      sigTimeStampnode.appendChild(encapsulatedTimeStamp);

      if (logger.isDebugEnabled()) {
        logger.debug("[addSignatureTimeStamp]"
            + " setting Base64TimeStamp..." + "to: " + tsTokenBase64Str);
      }

      // Append del TimeStamp
      encapsulatedTimeStamp.appendChild(sigDoc.createTextNode(tsTokenBase64Str));

      if (logger.isDebugEnabled()) {
        logger.debug("[addSignatureTimeStamp] SignatureTimeStamp" + " generated.");
      }
      // The caller reads the TSA certificate and the date from this token.
      return new TimeStampToken(tsTokenByte);
    } catch (Exception ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("[addSignatureTimeStamp]"
            + " Error generating SignatureTimeStamp" + ex.getMessage());
      }
      logger.debug(ex.getMessage(), ex);
      throw new CapiException(
          "Error generating SignatureTimeStamp",
          50023);
    }
  }

  private void addArchiveTimeStamp(final XMLSignature signature,
                                   final Document document,
                                   final XadesSignatureOptions options,
                                   final DOMValidateContext validateContext,
                                   final Element signatureElement,
                                   final Node signedInfoNode)
      throws CapiException {

    // The unsigned signature properties are found by walking the signature element's DOM, not
    // through the XMLSignature objects.
    Element unsignedSignatureProperties = findUnsignedSignatureProperties(signatureElement);
    byte[] tsTokenByte = requestArchiveTimeStamp(signature, options,
        validateContext, signatureElement, signedInfoNode, unsignedSignatureProperties);
    String tsTokenBase64Str = base64EncodeTimeStamp(tsTokenByte);
    appendArchiveTimeStamp(document, tsTokenBase64Str,
        unsignedSignatureProperties);
  }

  /**
   * Only encodes and logs; the Base64 text is what appendArchiveTimeStamp writes.
   */
  private static String base64EncodeTimeStamp(final byte[] tsTokenByte) {
    if (logger.isDebugEnabled()) {
      logger.debug("[addArchiveTimeStamp]"
          + " Time Stamp Token received from TSA.");
    }
    String tsTokenBase64Str = Util.base64EncodeStr(tsTokenByte);
    if (logger.isDebugEnabled()) {
      logger.debug("[addArchiveTimeStamp] Time Stamp Token"
          + " has been base64 encoded.");
    }
    return tsTokenBase64Str;
  }

  private void appendArchiveTimeStamp(final Document document,
                                      final String tsTokenBase64Str,
                                      final Node unsignedSignatureProperties)
      throws CapiException {
    Element archiveTimeStampnode;
    if (logger.isDebugEnabled()) {
      logger.debug(
          "[addArchiveTimeStamp] ArchiveTimeStamp node preparing ...");
    }

    // Created in the XAdES 1.4.1 namespace with the xades141 prefix, unlike the other properties,
    // which are plain prefixed names.
    archiveTimeStampnode = document.
        createElementNS("http://uri.etsi.org/01903/v1.4.1#", "xades141:ArchiveTimeStamp");
    // signerId is the field set by the most recent builder on this instance; extendSignatureLevel
    // runs no builder, so there it holds whatever an earlier call left, or null, which string
    // concatenation writes as "null".
    archiveTimeStampnode.setAttributeNS(null, "Id", "ArchiveTimeStamp-" + signerId);
    unsignedSignatureProperties.appendChild(archiveTimeStampnode);

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("[addArchiveTimeStamp] setting CanonicalizationMethod...");
      }
      Element canonicalizationMethod = document.
          createElement("ds:CanonicalizationMethod");
      // The archive timestamp declares exclusive canonicalization with comments as its algorithm.
      canonicalizationMethod.setAttributeNS(null, "Algorithm",
          "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
      archiveTimeStampnode.appendChild(canonicalizationMethod);

      if (logger.isDebugEnabled()) {
        logger.debug("[addArchiveTimeStamp] setting EncapsulatedTimeStamp...");
      }
      Element encapsulatedTimeStamp = document.
          createElement("xades:EncapsulatedTimeStamp");
      encapsulatedTimeStamp.setAttributeNS(null, "Id", "EncapsulatedTimeStamp-" + signerId);
      archiveTimeStampnode.appendChild(encapsulatedTimeStamp);

      if (logger.isDebugEnabled()) {
        logger.debug("[addArchiveTimeStamp]"
            + " setting Base64TimeStamp..." + "to: " + tsTokenBase64Str);
      }

      // Append del TimeStamp
      encapsulatedTimeStamp.appendChild(document.createTextNode(tsTokenBase64Str));

      if (logger.isDebugEnabled()) {
        logger.debug("[addArchiveTimeStamp] ArchiveTimeStamp" +
            " generated.");
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      // Failures while building the element are logged and reported with code 50023.
      throw new CapiException(
          "Error generating ArchiveTimeStamp",
          50023);
    }
  }

  /**
   * Builds the archive timestamp input by concatenating, in order: each reference's digest input,
   * the canonical SignedInfo, SignatureValue and KeyInfo, every unsigned signature property, and
   * each ds:Object that holds no QualifyingProperties, then stamps the whole buffer.
   */
  private byte[] requestArchiveTimeStamp(final XMLSignature theSignature,
                                         final XadesSignatureOptions options,
                                         final DOMValidateContext validateContext,
                                         final Element sigElement,
                                         final Node signedInfoNode,
                                         final Node unsignedSignatureProperties)
      throws CapiException {
    byte[] tsTokenByte;
    if (logger.isDebugEnabled()) {
      logger.debug("[addArchiveTimeStamp]"
          + " getting Time Stamp Token from TSA ...");
    }
    try {

      ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

      // References are processed in SignedInfo order, so the buffer order follows the signed
      // reference order.
      for (Reference reference : theSignature.getSignedInfo().getReferences()) {

        // validation caches the digest input of the reference
        reference.validate(validateContext);

        // getDigestInputStream returns the cached input only because configureValidateContext
        // turned reference caching on before validate ran.
        byte[] rawData = IOUtils
            .toByteArray(reference.getDigestInputStream());
        // Reference data and unsigned properties pass through XMLUtils.sanitizerNsFromAttribute;
        // SignedInfo, SignatureValue, KeyInfo and Objects are written as canonicalized.
        rawData = XMLUtils.sanitizerNsFromAttribute(rawData);
        dataBuffer.write(rawData);
      }

      // SignedInfo is canonicalized with the signature's own canonicalization method and written
      // straight into the buffer.
      theSignature.getSignedInfo().getCanonicalizationMethod().transform(new DOMSubTreeData(signedInfoNode, true),
          validateContext, dataBuffer);

      // SignatureValue and KeyInfo are found by their Ids, so both must carry Ids registered as
      // DOM IDs; the transform runs with the signContext field from the last builder.
      byte[] signatureValue = XMLUtils.transformElement(
          document.getElementById(theSignature.getSignatureValue().getId()),
          "http://www.w3.org/2006/12/xml-c14n11#WithComments", signContext);
      dataBuffer.write(signatureValue);
      byte[] keyinfo = XMLUtils.transformElement(
          document.getElementById(theSignature.getKeyInfo().getId()),
          "http://www.w3.org/2006/12/xml-c14n11#WithComments", signContext);
      dataBuffer.write(keyinfo);

      // Every element child of the unsigned signature properties is included in document order,
      // so timestamps and values added earlier are covered by this stamp.
      NodeList unsignedPropertyNodes = unsignedSignatureProperties.getChildNodes();
      for (int i = 0; i < unsignedPropertyNodes.getLength(); i++) {
        Node propertyChild = unsignedPropertyNodes.item(i);
        if (propertyChild.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        byte[] rawData = XMLUtils.transformElement((Element) propertyChild,
            "http://www.w3.org/2006/12/xml-c14n11#WithComments", signContext);
        rawData = XMLUtils.sanitizerNsFromAttribute(rawData);
        if (logger.isDebugEnabled()) {
          logger.debug("trasformed Unsigned Property {}",
              new String(rawData));
        }
        dataBuffer.write(rawData);
      }

      /* Find all ds:Object children excluding the QualifyingProperties one */
      NodeList signatureChildren = sigElement.getChildNodes();
      // Only direct children named exactly ds:Object are considered.
      for (int i = 0; i < signatureChildren.getLength(); i++) {
        Node signatureChild = signatureChildren.item(
            i);

        if ("ds:Object".equals(signatureChild.getNodeName())) {
          NodeList objectChildren = signatureChild.getChildNodes();
          boolean foundQProp = false;
          for (int objChildIdx = 0; objChildIdx < objectChildren
              .getLength(); objChildIdx++) {
            Node objectChild = objectChildren.item(objChildIdx);
            // An Object counts as the properties object when any of its direct children is named
            // xades:QualifyingProperties; such Objects are skipped.
            if (("xades:QualifyingProperties").equals(objectChild
                .getNodeName())) {
              foundQProp = true;
              break;
            }
          }
          if (!foundQProp) {
            byte[] rawData = XMLUtils.transformElement(
                (Element) signatureChild,
                "http://www.w3.org/2006/12/xml-c14n11#WithComments", signContext);

            if (logger.isDebugEnabled()) {
              logger.debug("trasformed Object {}", new String(rawData));
            }
            dataBuffer.write(rawData);
          }
        }
      }

      // The whole concatenated buffer is sent to the TSA in one request.
      tsTokenByte = generateTimeStamp(dataBuffer.toByteArray(), options);

    } catch (IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | TransformException | XMLSignatureException ex) {
      logger.error(ex.getMessage(), ex);
      // All listed checked exceptions are logged and reported with code 50053.
      throw new CapiException(
          "An error occurred generating archiveTimeStampToken",
          50053);
    }

    // Verifico che sia tornato qualcosa di valido
    if (tsTokenByte == null) {
      throw new CapiException(
          "An error occurred getting Time Stamp Token from TSA",
          50053);
    }
    return tsTokenByte;
  }

  /**
   * Searches the XMLSignature's objects for a DOMStructure whose node name ends with
   * QualifyingProperties; when none exists, as for the SOAP signature, it returns null.
   */
  private Node locateUnsignedSignatureProperties(final XMLSignature
                                                     theSignature,
                                                 final Document sigDoc)
      throws CapiException {
    Node unsignedSignatureProperties = null;

    try {

      int objectCount = theSignature.getObjects().size();

      Element qualProps = null;
      Node node;

      for (int i = 0; i < objectCount; i++) {
        XMLObject entry = theSignature.getObjects().get(i);

        List<?> foreignObjects = entry.getContent();

        for (Object propObject : foreignObjects) {

          if (propObject instanceof DOMStructure) {
            DOMStructure domStructure = (DOMStructure) propObject;
            node = domStructure.getNode();
            if (node.getNodeName().endsWith("QualifyingProperties")) {
              qualProps = (Element) node;
              break;
            }
          }
        }
        if (qualProps != null) {
          break;
        }
      }

      /* If I found the QualifyingProperties */
      if (qualProps != null) {
        // A missing UnsignedProperties is created together with an empty
        // UnsignedSignatureProperties; an existing UnsignedProperties without that child yields
        // null, since nothing is created then.
        node = findChildByTagSuffix(qualProps, "UnsignedProperties");
        if (node == null) {
          /* Create UnsignedProperties node */
          Node unsignedProperties = sigDoc.createElement("xades:UnsignedProperties");
          qualProps.appendChild(unsignedProperties);
          /* Create UnsignedSignatureProperties node */
          unsignedSignatureProperties = sigDoc.createElement(
              "xades:UnsignedSignatureProperties");
          unsignedProperties.appendChild(unsignedSignatureProperties);
        } else {
          unsignedSignatureProperties = findChildByTagSuffix(node,
              "UnsignedSignatureProperties");
        }
      }
    } catch (Exception ex) {
      if (logger.isDebugEnabled()) {
        logger.debug(ex.getMessage(), ex);
      }
      throw new CapiException(
          "An error occurred adding signature time stamp",
          50025);
    }
    return unsignedSignatureProperties;
  }

  /**
   * Wraps the buffer in a stream and returns whatever TimeStampGenerator produces for the
   * configured timestamp options; the stream is closed afterwards.
   */
  private static byte[] generateTimeStamp(final byte[] buffer,
                                          final XadesSignatureOptions options)
      throws CapiException {
    ByteArrayInputStream stream = null;
    try {
      stream = new ByteArrayInputStream(buffer);
      return TimeStampGenerator.timestamp(options.getTimeStampOptions(), stream);
    } finally {
      Util.closeQuietly(stream);
    }
  }

  /**
   * Looks one level below each direct child of sig for an element ending with
   * QualifyingProperties, which in the usual layout is ds:Object/xades:QualifyingProperties, then
   * returns its UnsignedProperties child or null.
   */
  private Element findUnsignedProperties(final Element sig) {
    Element result = null;
    Node node;
    for (int i = 0; i < sig.getChildNodes().getLength(); i++) {
      node = sig.getChildNodes().item(i);
      result = (Element) findChildByTagSuffix(node,
          "QualifyingProperties");
      if (result != null) {
        break;
      }
    }
    if (result == null) {
      return null;
    }
    return (Element) findChildByTagSuffix(result, "UnsignedProperties");
  }

  /**
   * Returns null when either UnsignedProperties or its UnsignedSignatureProperties child is
   * missing; nothing is created here.
   */
  private Element findUnsignedSignatureProperties(final Element sig) {
    Node unsignedProperties = findUnsignedProperties(sig);

    if (unsignedProperties == null) {
      return null;
    }

    return (Element) findChildByTagSuffix(
        unsignedProperties, "UnsignedSignatureProperties");
  }

  /**
   * Always returns a new CounterSignature element, creating whatever part of the
   * QualifyingProperties, UnsignedProperties and UnsignedSignatureProperties chain is missing on
   * the way.
   */
  private Element addCounterSignatureElement(XadesSignatureOptions options,
                                             final Document document,
                                             final Element sig)
      throws CapiException {
    Element result = null;
    Node node;
    for (int i = 0; i < sig.getChildNodes().getLength(); i++) {
      node = sig.getChildNodes().item(i);
      result = (Element) findChildByTagSuffix(node,
          "QualifyingProperties");
      if (result != null) {
        break;
      }
    }
    Element qualifyingProperties;
    Element unsignedProperties;
    Element unsignedSignatureProperties;
    Element counterSignatureNode;
    Node unsignedPropertiesNode;
    Node unsignedSignaturePropertiesNode;
    // With no QualifyingProperties the whole chain is built in the XAdES 1.3.2 namespace and
    // appended under the signature element in a new ds:Object.
    if (result == null) {
      qualifyingProperties = document.createElement(
          "xades:QualifyingProperties");
      qualifyingProperties.setAttributeNS(
          "http://www.w3.org/2000/xmlns/", "xmlns:xades",
          "http://uri.etsi.org/01903/v1.3.2#");
      // Target points at the Id of the signature being countersigned.
      qualifyingProperties.setAttributeNS(null, "Target", "#" + sig.getAttribute("Id"));
      unsignedProperties = document.createElement(
          "xades:UnsignedProperties");
      qualifyingProperties.appendChild(unsignedProperties);
      unsignedSignatureProperties = document
          .createElement("xades:UnsignedSignatureProperties");
      unsignedProperties.appendChild(unsignedSignatureProperties);
      counterSignatureNode = document
          .createElement("xades:CounterSignature");
      unsignedSignatureProperties.appendChild(counterSignatureNode);
      Element object = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:Object");
      object.appendChild(qualifyingProperties);
      sig.appendChild(object);
    } else {
      unsignedPropertiesNode = findChildByTagSuffix(result,
          "UnsignedProperties");
      String prefix = "";
      String existingPrefix = "";
      // A default namespace equal to the XAdES 1.3.2 namespace means new elements get no prefix;
      // otherwise the existing element's prefix is reused, so xades:QualifyingProperties yields
      // xades:CounterSignature.
      String xmlns = result.getAttribute("xmlns");
      if (xmlns != null
          && xmlns.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#") == 0) {
        prefix = "";
      } else {

        existingPrefix =
            result.getPrefix();
        if (existingPrefix != null && !existingPrefix.isEmpty()) {
          prefix = existingPrefix + ":";
        } else {
          prefix = "";
        }
      }
      // Missing levels are created with the same prefix so new elements match the existing ones.
      if (unsignedPropertiesNode == null) {
        unsignedProperties = document.createElement(prefix
            + "UnsignedProperties");
        result.appendChild(unsignedProperties);
        unsignedSignatureProperties = document.createElement(
            prefix + "UnsignedSignatureProperties");
        unsignedProperties.appendChild(unsignedSignatureProperties);
        counterSignatureNode = document.createElement(prefix
            + "CounterSignature");
        unsignedSignatureProperties.appendChild(counterSignatureNode);
      } else {
        unsignedSignaturePropertiesNode = findChildByTagSuffix(
            unsignedPropertiesNode, "UnsignedSignatureProperties");
        if (unsignedSignaturePropertiesNode == null) {
          unsignedSignatureProperties = document.createElement(
              prefix + "UnsignedSignatureProperties");
          unsignedPropertiesNode.appendChild(unsignedSignatureProperties);
          counterSignatureNode = document.createElement(prefix
              + "CounterSignature");
          unsignedSignatureProperties.appendChild(counterSignatureNode);
        } else {
          // With the full chain present, a new CounterSignature is appended after any existing
          // ones, so earlier countersignatures keep their indexes.
          counterSignatureNode = document.createElement(prefix
              + "CounterSignature");
          unsignedSignaturePropertiesNode
              .appendChild(counterSignatureNode);
        }
      }

    }
    return counterSignatureNode;

  }

  private void addEnvelopedSignature(XadesSignatureOptions options,
                                     final X509Certificate
                                         encryptionCertificate,
                                     final PrivateKey encryptionKey,
                                     final Element signatureElement,
                                     final String signatureValueId,
                                     final boolean isCounterSign)
      throws CapiException {
    // Signs either the document, under its root or a configured location, with an
    // enveloped-signature filter, or, when countersigning, places the signature inside the given
    // CounterSignature element with a reference to the target's SignatureValue.
    logger.debug("[addSigner] generating XML ENVELOPED Signature...");

    /* Make Sure we are dealing with XML! */
    if (document == null) {
      // The enveloped signature needs a parsed XML document to live in.
      throw new CapiException("Mimetype: " + options.getXmlMimetype()
          + " Enveloped Signature requires text/xml",
          50025);
    }

    XMLSignatureFactory signatureFactory =
        XMLUtils.getXMLSignatureFactoryInstance();

    long uniqueId = System.currentTimeMillis();
    // Precedence: an id from the options, then "Countersignature-" plus millis and target Id (at
    // millis 1000 with target Signer-T-42 it is Countersignature-1000-Signer-T-42), then
    // "Signer-T-" plus millis.
    signerId = "Signer-T-" + uniqueId;
    if (options.getSignerId() != null) {
      signerId = options.getSignerId();
    } else if (signatureValueId != null && !signatureValueId.isEmpty()) {
      signerId = "Countersignature-" + uniqueId + "-" + signatureValueId;
    }

    List<XMLObject> objects = new LinkedList<XMLObject>();
    List<Transform> transforms = new LinkedList<Transform>();

    try {

      Node rootElement = signatureElement;
      if (rootElement == null) {
        // Registers ID attributes on Revision elements and the first Atto element, so references
        // to them by ID resolve.
        NodeList nodeList = document.getElementsByTagName("Revision");
        Element revision;
        String id;
        for (int i = 0; i < nodeList.getLength(); i++) {
          revision = (Element) nodeList.item(i);
          id = revision.getAttribute("ID");
          if (id != null && !id.equals("")) {
            revision.setIdAttribute("ID", true);
          }
        }

        Element atto = (Element) document.getElementsByTagName("Atto")
            .item(0);
        if (atto != null) {
          id = atto.getAttribute("ID");
          if (id != null && !id.equals("")) {
            atto.setIdAttribute("ID", true);
          }
        }

        // A configured location is a tag name and the first element with that name is used; when
        // none matches, creating the sign context with a null parent fails and is reported with
        // code 50025.
        if (options.getXmlSignatureLocation() == null) {
          rootElement = document.getDocumentElement();
        } else {
          rootElement = document.getElementsByTagName(options.getXmlSignatureLocation()).item(0);
        }
      }

      // The signature is appended as the last child of the chosen parent element.
      signContext = new DOMSignContext(encryptionKey,
          rootElement);
      signContext.setURIDereferencer(new InternalUriDereferencer(null,
          null, null));

      Date receivedSigningTime = options.getSigningTime();
      Date signingTime;
      if (receivedSigningTime != null) {
        signingTime = receivedSigningTime;
      } else {
        signingTime = new Date();
      }

      // The XPath Filter 2.0 subtract of every ds:Signature is what makes the reference enveloped;
      // checkSignatureMode recognises exactly this filter text when it checks later signatures.
      if (!isCounterSign) {
        HashMap<String, String> nsMap = new HashMap<String, String>();
        nsMap.put("ds", "http://www.w3.org/2000/09/xmldsig#");
        transforms.add(signatureFactory.newTransform("http://www.w3.org/2002/06/xmldsig-filter2",
            new XPathFilter2ParameterSpec(Collections
              .singletonList(new XPathType("/descendant::ds:Signature", XPathType.Filter.SUBTRACT, nsMap)))));
      }
      // Configured transforms follow the filter; the return value is ignored, so this list is
      // passed even when it is empty.
      addTransforms(document, transforms, options.getXmlTransforms(), signatureFactory);

      String referenceID = "";
      // Reference target: "#SignatureValue-" plus the target's Id when countersigning, else "#"
      // plus the configured target id, else empty, which means the whole document.
      if (signatureValueId != null && !signatureValueId.isEmpty()) {
        referenceID = "#" + "SignatureValue-" + signatureValueId;
      } else if (options.getXmlTargetID() != null) {
        referenceID = "#" + options.getXmlTargetID();
      }
      String referenceType = null;
      // The CountersignedSignature type marks the data reference as pointing at the signature
      // being countersigned.
      if (isCounterSign) {
        referenceType = "http://uri.etsi.org/01903#CountersignedSignature";
      }

      Reference dataRef = signatureFactory.newReference(referenceID,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
          transforms, referenceType, "r-doc-" + signerId);
      references.add(dataRef);

      /* Add the stylesheet as a reference */
      if (stylesheetHref != null) {
        Reference reference = signatureFactory.newReference(
            stylesheetHref,
            signatureFactory.newDigestMethod(
                options.getDigestAlgorithm().getXadesID(), null),
            null, null, "r-stylesheet-" + signerId);

        try {
          signContext.getURIDereferencer().dereference(
              new DOMURIReference() {
                public Node getHere() {
                  return stylesheetPi;
                }

                public String getURI() {
                  return stylesheetHref;
                }

                public String getType() {
                  return "http://uri.etsi.org/01903#SignedProperties";
                }
              }, signContext);
          references.add(reference);
        } catch (URIReferenceException | NullPointerException ex) {
          logger.warn("Can't add {} to referenced signature",
              reference.getURI());
        }
      }

      // The SignedProperties reference points at the Id that buildQualifyingProperties gives the
      // SignedProperties element, so both must use the same signerId.
      references.add(signatureFactory.newReference(
          "#SignedProperties-" + signerId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
          null,
          "http://uri.etsi.org/01903#SignedProperties",
          null));

      /* We use our certificate. */
      List<X509Certificate> x509Certs = new ArrayList<X509Certificate>();
      x509Certs.add(encryptionCertificate);

      KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
      X509Data x509Data = keyInfoFactory.newX509Data(x509Certs);
      String keyInfoId = "KeyInfo-" + signerId;

      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
          Collections.singletonList(x509Data), keyInfoId);

      // KeyInfo is referenced by its Id, so the signer certificate is covered by the signature.
      references.add(signatureFactory.newReference(
          "#" + keyInfoId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm().getXadesID(), null),
          null,
          null,
          "r-keyinfo-" + signerId));

      /* Add Xades Data Object To Signature Object */
      objects.add(buildQualifyingProperties(options, signingTime,
          signatureFactory,
          document, encryptionCertificate,
          signerId,
          references));

      // The signature method follows the key and the digest of the options, as in the other
      // builders.
      signature = signatureFactory.newXMLSignature(signatureFactory
        .newSignedInfo(signatureFactory.newCanonicalizationMethod(
            options.getCanonicalizerOfSignedInfo(), (C14NMethodParameterSpec) null),
            signatureFactory.newSignatureMethod(SignUtils.algoByKeyAndDigest(
                encryptionKey, options.getDigestAlgorithm(),
                options.getParameterSpec()).getXadesName(), null),
            references), keyInfo, objects, signerId,
          "SignatureValue-" + signerId);

    } catch (CapiException ce) {
      if (logger.isDebugEnabled()) {
        logger.debug(ce.getMessage(), ce);
      }
      throw ce;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      throw new CapiException(
          "An encoding or IO error during envelope operation occurred",
          50025);
    }
  }

  /**
   * A path such as "0" selects a top-level signature by zero-based index; "0:1:0" then walks into
   * its countersignatures level by level; a non-numeric part throws NumberFormatException.
   */
  private Element findSignatureByPath(final String signaturePath)
      throws CapiException {
    if (document == null) {
      return null;
    }
    String[] signaturePathList = signaturePath.split(":");
    NodeList signatureList;
    try {
      signatureList = selectTopLevelSignatures(document);
    } catch (XPathExpressionException e) {
      throw new CapiException(
          "TransformerException getting Signature Nodes",
          50001, e);
    }
    // No top-level signatures, or an index past the end, yields null, which callers treat as an
    // invalid path.
    if (signatureList.getLength() == 0) {
      return null;
    }
    // Signature starts with indix = 0
    int signatureIdx = Integer.parseInt(signaturePathList[0]);
    if (signatureList.item(signatureIdx) == null) {
      return null;
    }
    if (1 == signaturePathList.length) {
      return (Element) signatureList.item(signatureIdx);
    } else {
      // The value 2 is the one-based position of the first countersignature index in the path, so
      // for "0:1" path[1] is read first.
      return findCounterSignatureByPath(
          (Element) signatureList.item(signatureIdx),
          signaturePathList, 2);
    }
  }

  private NodeList selectTopLevelSignatures(final Document doc)
      throws XPathExpressionException {

    // Only prefix-to-namespace lookup is implemented; the two reverse lookups return null.
    NamespaceContext ns = new NamespaceContext() {
      public String getNamespaceURI(final String prefix) {
        if (prefix.equals("xades")) {
          return "http://uri.etsi.org/01903/v1.3.2#";
        } else if (prefix.equals("ds")) {
          return "http://www.w3.org/2000/09/xmldsig#";
        }
        return null;
      }

      @Override
      public Iterator getPrefixes(final String val) {
        return null;
      }

      @Override
      public String getPrefix(final String uri) {
        return null;
      }
    };

    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    // With the context set, the XPath matches signatures by namespace, so the ds and xades
    // prefixes work whatever prefixes the document itself uses.
    xpath.setNamespaceContext(ns);

    // Select signatures not nested in other signatures
    XPathExpression expr = xpath.compile(
        "//ds:Signature[not(ancestor::ds:Signature)]");
    // Countersignatures are excluded because every countersignature has a ds:Signature ancestor.
    return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

  }

  /**
   * Search for a countersignature node given a path.
   * @param signatureNode the top level signature element
   * @param signaturePathList the path split into signature indexes
   * @param i the one-based position in the path of the first
   *          countersignature index
   * @return countersignature node
   * @throws CapiException if anything goes wrong
   */
  private Element findCounterSignatureByPath(final Element
                                                 signatureNode,
                                             final String[]
                                                 signaturePathList,
                                             final int i)
      throws CapiException {
    List<Node> counterSignatureNodeList = null;
    Element currentCounterSignature = signatureNode;
    int counterSignatureIdx = 0;
    // Each pass lists the CounterSignature children of the current signature's unsigned signature
    // properties, picks one by the path value, and either returns its signature or descends into
    // it; a level with no countersignatures ends the search with null.
    for (int signatureIdx = i; currentCounterSignature != null; signatureIdx++) {
      Element unsignedSignatureProperties = findUnsignedSignatureProperties(currentCounterSignature);
      counterSignatureNodeList = null;
      if (unsignedSignatureProperties != null) {
        counterSignatureNodeList = getChildrenByTagSuffix(unsignedSignatureProperties, "CounterSignature");
      }
      if (counterSignatureNodeList == null || counterSignatureNodeList.isEmpty()) {
        return null;
      }

      // For path "0:1:0", the first pass reads path[1] = 1, the second CounterSignature of the top
      // signature, and the next pass reads path[2] = 0 and returns that signature.
      counterSignatureIdx = Integer.parseInt(signaturePathList[signatureIdx - 1]);
      Node childCounterSignature = counterSignatureNodeList.get(counterSignatureIdx);
      if (childCounterSignature == null) {
        return null;
      }
      // The countersignature is taken as the first child of its CounterSignature element, which is
      // where addEnvelopedSignature puts it, since that element is empty when used as the sign
      // context parent.
      if (signatureIdx == signaturePathList.length) {
        // counterSignature is stored in the document as ds:Signature,
        // parse using XMLSignature as handler and return.
        return (Element) childCounterSignature.getFirstChild();
      }

      currentCounterSignature = (Element) childCounterSignature.getFirstChild();
    }
    return null;
  }

  /**
   * Returns every direct element child whose qualified name ends with the suffix; the list is
   * empty, never null, when nothing matches.
   */
  private static LinkedList<Node> getChildrenByTagSuffix(final Element element,
                                                  final String suffix) {
    LinkedList<Node> result = new LinkedList<Node>();
    if (!element.hasChildNodes()) {
      return result;
    }
    NodeList childNodeList = element.getChildNodes();
    for (int i = 0; i < childNodeList.getLength(); i++) {
      if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
          && childNodeList.item(i).getNodeName().endsWith(suffix)) {
        result.add(childNodeList.item(i));
      }
    }
    return result;
  }

  private void addEnvelopingSignature(XadesSignatureOptions options,
                                      final X509Certificate
                                          encryptionCertificate,
                                      final PrivateKey encryptionKey)
      throws CapiException {
    // Produces a new document whose root is the signature, with the content inside a ds:Object
    // referenced by xpointer to its id.
    logger.debug("[addSigner] generating XML ENVELOPING Signature");

    Document doc = documentBuilder.newDocument();

    XMLSignatureFactory signatureFactory =
        XMLUtils.getXMLSignatureFactoryInstance();
    // The sign context parent is the new document node, so the signature becomes that document's
    // root.
    signContext = new DOMSignContext(encryptionKey, doc);
    signContext.setURIDereferencer(new InternalUriDereferencer(null, null, null));

    try {
      long uniqueId = System.currentTimeMillis();
      XMLObject object;
      String objectId = "SignedObject-" + uniqueId;
      if (options.getObjectId() != null) {
        objectId = options.getObjectId();
      }
      // Parsed XML is carried as DOM content, with the stylesheet instruction copied in first;
      // unparsed input is carried as a text node.
      if (document != null) {
        logger.debug("[addSigner] XML ENVELOPING Object is XML text");
        List<XMLStructure> strList = new LinkedList<XMLStructure>();
        if (this.stylesheetPi != null) {
          ProcessingInstruction pi = doc
              .createProcessingInstruction(
                  stylesheetPi.getTarget(),
                  stylesheetPi.getData());
          strList.add(new DOMStructure(pi));
        }
        Node n = doc.importNode(
            document.getDocumentElement(), true);
        strList.add(new DOMStructure(n));
        // The Object takes its MimeType and Encoding attributes from the options.
        object = signatureFactory.newXMLObject(strList,
            objectId, options.getXmlMimetype(), options.getXmlEncoding());
      } else {
        logger.debug("[addSigner] XML ENVELOPING Object is Base64 encoded");
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        // Reading line by line rejoins lines with "\n" and always ends with a newline, so the
        // input "a\r\nb" becomes "a\nb\n" inside the Object.
        InputStream in = options.getInput().getInputAsNewStream();
        try {
          BufferedReader bufReader = new BufferedReader(new InputStreamReader(
              in));
          while ((line = bufReader.readLine()) != null) {
            stringBuilder.append(line + "\n");
          }
        } finally {
          Util.closeQuietly(in);
        }
        object = signatureFactory.newXMLObject(
            Collections.singletonList(new DOMStructure(doc.createTextNode(
                stringBuilder.toString()))), objectId,
            options.getXmlMimetype(),
            options.getXmlEncoding());
      }
      List<XMLObject> objects = new LinkedList<XMLObject>();
      objects.add(object);
      List<Transform> transforms = new LinkedList<Transform>();

      boolean transformFound = addTransforms(doc, transforms,
          options.getXmlTransforms(), signatureFactory);
      if (!transformFound) {
        transforms = null;
      }

      // signerId uses the same millisecond value as the object id unless the options supply one.
      signerId = "Signer-T-" + uniqueId;
      if (options.getSignerId() != null) {
        signerId = options.getSignerId();
      }

      // For object id SignedObject-5 the URI is "#xpointer(id('SignedObject-5'))".
      references.add(signatureFactory.newReference(
          "#xpointer(id('" + objectId + "'))",
          signatureFactory.newDigestMethod(options.getDigestAlgorithm()
              .getXadesID(), null), transforms, null,
          "r-doc-" + signerId));

      Date receivedSigningTime = options.getSigningTime();
      Date signingTime;
      if (receivedSigningTime != null) {
        signingTime = receivedSigningTime;
      } else {
        signingTime = new Date();
      }

      // Here the SignedProperties reference comes before the stylesheet reference, so SignedInfo
      // order differs from the other builders.
      references.add(signatureFactory.newReference(
          "#SignedProperties-" + signerId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm()
              .getXadesID(), null), null,
          "http://uri.etsi.org/01903#SignedProperties", null));

      if (stylesheetHref != null) {
        Reference reference = signatureFactory.newReference(
            stylesheetHref,
            signatureFactory.newDigestMethod(
                options.getDigestAlgorithm().getXadesID(), null),
            null, null, "r-stylesheet-" + signerId);
        try {
          signContext.getURIDereferencer().dereference(
              new DOMURIReference() {
                public Node getHere() {
                  return stylesheetPi;
                }

                public String getURI() {
                  return stylesheetHref;
                }

                public String getType() {
                  return "http://uri.etsi.org/01903#SignedProperties";
                }
              }, signContext);
          references.add(reference);
        } catch (URIReferenceException | NullPointerException ex) {
          logger.warn("Can't add {} to referenced signature",
              reference.getURI());
        }
      }

      List<X509Certificate> x509Certs = new ArrayList<X509Certificate>();
      x509Certs.add(encryptionCertificate);
      KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
      X509Data x509Data = keyInfoFactory.newX509Data(x509Certs);

      String keyInfoId = "KeyInfo-" + signerId;
      KeyInfo keyInfo = keyInfoFactory.newKeyInfo(
          Collections.singletonList(x509Data),
          keyInfoId);

      references.add(signatureFactory.newReference("#" + keyInfoId,
          signatureFactory.newDigestMethod(options.getDigestAlgorithm()
              .getXadesID(), null), null, null, "r-keyinfo-" + signerId));

      // The QualifyingProperties object is added after the content object, making it the
      // signature's second ds:Object.
      objects.add(buildQualifyingProperties(options, signingTime,
          signatureFactory, doc, encryptionCertificate,
          signerId, references));

      this.signature = signatureFactory.newXMLSignature(signatureFactory
        .newSignedInfo(signatureFactory.newCanonicalizationMethod(
            options.getCanonicalizerOfSignedInfo(),
            (C14NMethodParameterSpec) null), signatureFactory
          .newSignatureMethod(SignUtils.algoByKeyAndDigest(
              encryptionKey, options.getDigestAlgorithm(),
              options.getParameterSpec()).getXadesName(), null),
          references), keyInfo, objects, signerId, "SignatureValue-" +
        signerId
      );

    } catch (CapiException ce) {
      if (logger.isDebugEnabled()) {
        logger.debug(ce.getMessage(), ce);
      }
      throw ce;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      }
      throw new CapiException(
          "An encoding or IO error during envelope operation occurred",
          50025);
    }

    // The document field now holds the new document rooted at the signature.
    document = doc;
  }

  /**
   * Walks every node depth-first and hands each processing instruction to
   * readStylesheetInstruction; recursion depth equals the tree depth.
   */
  private void processNode(final Node node) throws CapiException {
    if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
      readStylesheetInstruction((ProcessingInstruction) node);
    }
    // Recurse into the children
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      processNode(nodes.item(i));
    }
  }

  private void readStylesheetInstruction(final ProcessingInstruction pi)
      throws CapiException {
    if (logger.isDebugEnabled()) {
      logger.debug("[dumpProcesssInstruction] PI: target="
          + pi.getTarget());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("[dumpProcesssInstruction] PI: data="
          + pi.getData());
    }

    // Any target starting with xml-stylesheet is handled, and a later instruction overwrites the
    // href of an earlier one.
    if (pi.getTarget().startsWith("xml-stylesheet")) {
      Node par = pi.getParentNode();
      // Only an instruction directly under the document node is kept as stylesheetPi, but the href
      // below is read for nested ones too.
      if (par != null && par.getNodeType() == Node.DOCUMENT_NODE) {
        stylesheetPi = pi;
      }
      int start;
      if ((start = pi.getData().indexOf("href=")) < 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("[dumpProcesssInstruction] error parsing "
              + "stylesheet href");
        }
        return;
      }

      String str;
      int quoteStart;
      int end;
      // The value is taken after the first "href=" and must be in double quotes; for data
      // type="text/xsl" href="style.xsl" the result is style.xsl.
      str = pi.getData().substring(start + 5);
      quoteStart = str.indexOf("\"");
      if (quoteStart < 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("[dumpProcesssInstruction] error parsing "
              + "stylesheet href");
        }
        return;
      }
      end = str.indexOf("\"", quoteStart + 1);
      // An empty quoted value is rejected and leaves the previous href unchanged.
      if (end <= quoteStart + 1) {
        if (logger.isDebugEnabled()) {
          logger.debug("[dumpProcesssInstruction] error parsing "
              + "stylesheet href");
        }
        return;
      }

      stylesheetHref = str.substring(quoteStart + 1, end);
      // See if it is a valid URI, if not see if it is a windows file name
      if (stylesheetHref != null
          && !"".equals(stylesheetHref)) {
        // A value that is not a full URL, such as style.xsl, fails here and is retried as a file
        // URI; if that also fails the constructor reports a malformed href.
        try {
          URL url = new URL(stylesheetHref);
          url.toURI();
        } catch (Exception ex) {
          // Try to convert to an URI
          String fileHref = toFileUri(stylesheetHref);
          try {
            URL url = new URL(fileHref);
            url.toURI();
            stylesheetHref = fileHref;
          } catch (Exception ex2) {
            throw new CapiException("Malformed stilesheet href",
                50025);
          }
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("[dumpProcesssInstruction] "
            + "stylesheet href setted to: " + stylesheetHref);
      }
    }
  }

  /**
   * Builds the XAdES QualifyingProperties tree: SignedProperties with signing time and signer
   * certificate digest, and one DataObjectFormat per reference; the indentation text nodes added
   * here lie inside SignedProperties and so are covered by its digest.
   */
  private XMLObject buildQualifyingProperties(XadesSignatureOptions options,
                                              final Date receivedSigningTime,
                                              final XMLSignatureFactory xmlsf,
                                              final Document doc,
                                              final X509Certificate cert,
                                              final String clientRef,
                                              final List<Reference> references)
      throws CapiException, NoSuchAlgorithmException {

    try {
      Element qualifyingProperties;
      Element signedProperties;
      Element signedSignatureProperties;
      Element signedDataObjectProperties;
      Element signingTime;
      String strDateTemp;
      String strOffset;
      Element signingCertificate;
      Element certElement;
      Element certDigest;
      Element digestMethod;
      Element digestValue;
      Element x509IssuerSerial;

      /*
       * Create QualifyingProperties node
       */
      qualifyingProperties = doc
          .createElement("xades:QualifyingProperties");
      qualifyingProperties.setAttributeNS(
          "http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
      // Target must equal "#" plus the signature Id, which is why callers pass signerId as
      // clientRef.
      qualifyingProperties.setAttributeNS(null, "Target", "#" + clientRef);

      /*
       * Create SignedProperties node
       */
      signedProperties = doc.createElement("xades:SignedProperties");
      signedProperties.setAttributeNS(null, "Id", "SignedProperties-" + clientRef);
      // Registered as an ID so the "#SignedProperties-" reference resolves while signing.
      signedProperties.setIdAttributeNS(null, "Id", true);
      appendWithIndent(qualifyingProperties, signedProperties, 2, true, doc);

      // Inside SignedProperties node - Create SignedSignatureProperties
      // node
      signedSignatureProperties = doc
          .createElement("xades:SignedSignatureProperties");

      /*
       * Create SigningTime node
       */
      signingTime = doc.createElement("xades:SigningTime");
      Date now = receivedSigningTime;
      if (receivedSigningTime == null) {
        now = new Date();
      }

      /*
       * Format Date in ISO 8601 standard
       */

      SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      // The time is formatted in the JVM's default zone, with the offset appended separately
      // below.
      strDateTemp = timeFormat.format(now);

      /*
       * Add offset from GMT Time ..
       */
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("[addSignTime]doing Z format..");
        }

        SimpleDateFormat zoneFormat = new SimpleDateFormat("Z");
        String zone = zoneFormat.format(now);
        // The Z pattern gives, for example, "+0100", which is split into "+01" and "00" and joined
        // as "+01:00".
        strOffset = zone.substring(0, 3) + ":" + zone.substring(3, 5);
      } catch (IllegalArgumentException ex) {
        if (logger.isDebugEnabled()) {
          logger.debug("[addSignTime] catched Exception ..");
        }
        // The fallback uses only whole hours of the zone offset and ignores daylight saving, so an
        // offset of 3,600,000 ms gives "+01:00".
        Calendar cal = new GregorianCalendar();
        cal.setTime(now);
        int hours = cal.get(Calendar.ZONE_OFFSET) / 3600000;
        DecimalFormat twoDigits = new DecimalFormat("00");
        if (hours >= 0) {
          strOffset = "+" + twoDigits.format(hours) + ":00";
        } else {
          strOffset = "-" + twoDigits.format(hours) + ":00";
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("[addSignTime] SigningTime is: " + strDateTemp
            + strOffset);
      }

      // SigningTime time
      signingTime.appendChild(doc.createTextNode(strDateTemp + strOffset));

      /*
       * SigningCertificate (or SigningCertificateV2) node
       */

      if (options.getSignatureProfile() != null &&
          options.getSignatureProfile().equals(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1)) {
        // The ETSI EN profile selects SigningCertificateV2; any other profile, or none, selects
        // SigningCertificate.
        signingCertificate = doc.createElement("xades:SigningCertificateV2");
      } else {
        signingCertificate = doc.createElement("xades:SigningCertificate");
      }
      certElement = doc.createElement("xades:Cert");

      // DigestMethod
      certDigest = doc.createElement("xades:CertDigest");
      digestMethod = doc.createElement("ds:DigestMethod");
      digestMethod.setAttributeNS(null, "Algorithm", options.getDigestAlgorithm().getXadesID());

      // DigestValue
      digestValue = doc.createElement("ds:DigestValue");

      // The certificate digest uses the algorithm from the options, computed over the DER encoding
      // with the BouncyCastle provider; getSigningCertificate later matches certificates against
      // this value.
      MessageDigest digest = MessageDigest.getInstance(
          options.getDigestAlgorithm().getId(), ProvUtils.bcProvider);
      digest.update(cert.getEncoded());
      byte[] b = digest.digest();
      digestValue.appendChild(doc.createTextNode(new String(Util.base64Encode(b))));

      if (options.getSignatureProfile() != null &&
          options.getSignatureProfile().equals(XadesSignatureProfile.ETSI_EN_319_132_1_v1_1_1)) {
        // IssuerSerialV2 holds the Base64 of the issuer's DER-encoded name.
        x509IssuerSerial = doc.createElement("xades:IssuerSerialV2");
        x509IssuerSerial.appendChild(doc.createTextNode(new String(Util.base64Encode(cert
            .getIssuerX500Principal().getEncoded()))));
      } else {
        x509IssuerSerial = doc.createElement("xades:IssuerSerial");
        /*
         * Create X509IssuerName & X509SerialNumber
         */
        Element x509IssuerName = doc.createElement("ds:X509IssuerName");
        // The issuer name uses X500Principal's RFC 2253 string form, and the serial number is
        // written in decimal.
        x509IssuerName.appendChild(doc.createTextNode(cert
            .getIssuerX500Principal().getName()));

        x509IssuerSerial.appendChild(x509IssuerName);
        Element x509SerialNumber = doc.createElement("ds:X509SerialNumber");
        x509SerialNumber.appendChild(doc.createTextNode(cert
            .getSerialNumber().toString()));
        x509IssuerSerial.appendChild(x509SerialNumber);
      }

      // Append order and indent levels define the nesting of the signed properties; changing
      // either changes the signed bytes.
      appendWithIndent(signedProperties, signedSignatureProperties, 3, true, doc);
      appendWithIndent(signedSignatureProperties, signingTime, 4, false, doc);

      appendWithIndent(signedSignatureProperties, signingCertificate, 4, true, doc);

      appendWithIndent(signingCertificate, certElement, 5, true, doc);
      appendWithIndent(certElement, certDigest, 6, false, doc);

      appendWithIndent(certDigest, digestMethod, 7, false, doc);
      appendWithIndent(certDigest, digestValue, 7, true, doc);
      appendWithIndent(certElement, x509IssuerSerial, 6, true, doc);

      /* Add DataObjectFormat */
      signedDataObjectProperties = doc
          .createElement("xades:SignedDataObjectProperties");
      appendWithIndent(signedProperties, signedDataObjectProperties, 3, true, doc);
      String dataFormatId;
      String mimeType;
      Element dataFormat;
      Element dataFormatMimeType;
      if (references != null) {
        /* For each reference */
        for (Reference reference : references) {
          // References of the SignedProperties type get no DataObjectFormat; every other
          // reference, KeyInfo and stylesheet included, gets one pointing at "#" plus its id.
          if (reference.getType() != null
              && reference.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
            continue;
          }
          dataFormat = doc.createElement("xades:DataObjectFormat");
          dataFormat.setAttribute("ObjectReference",
              "#" + reference.getId());
          dataFormatId = reference.getId();
          mimeType = "text/xml";
          // The MimeType is text/xml except for r-doc- references when the input was not parsed as
          // XML, which get application/octet-stream.
          if (dataFormatId.startsWith("r-doc-")
              && !parsedAsXml) {
            mimeType = "application/octet-stream";
          }

          dataFormatMimeType = doc.createElement("xades:MimeType");
          dataFormatMimeType.appendChild(doc.createTextNode(mimeType));

          appendWithIndent(signedDataObjectProperties, dataFormat, 4, true, doc);
          appendWithIndent(dataFormat, dataFormatMimeType, 5, true, doc);
        }
      }

      // The object gets no id, MimeType or encoding of its own.
      return xmlsf.newXMLObject(Collections.singletonList(
          new DOMStructure(qualifyingProperties)), null, null, null);

    } catch (NoSuchAlgorithmException nsae) {
      if (logger.isDebugEnabled()) {
        logger.debug(nsae.getMessage(), nsae);
      }
      throw new CapiException("NoSuchAlgorithmException occurred: "
          + nsae.getMessage(), 50025);
    } catch (CertificateEncodingException cae) {
      if (logger.isDebugEnabled()) {
        logger.debug(cae.getMessage(), cae);
      }
      throw new CapiException("CertificateEncodingException occurred: "
          + cae.getMessage(), 50025);
    }

  }

  /**
   * Adds a newline plus levels tabs before the child and, when asked, a newline plus one tab fewer
   * after it; with levels 3 that is "\n\t\t\t" before and "\n\t\t" after.
   */
  private static void appendWithIndent(final Node parent,
                                final Node child,
                                final int levels,
                                final boolean addClosingIndent,
                                final Document doc) {
    Node[] nodes = createIndentNodes(levels, addClosingIndent, doc);
    parent.appendChild(nodes[0]);
    parent.appendChild(child);
    if (addClosingIndent) {
      parent.appendChild(nodes[1]);
    }
  }

  /**
   * Returns two text nodes, the second null when only the leading indent is wanted.
   */
  private static Node[] createIndentNodes(final int levels, final boolean twoNodes,
                                   final Document doc) {
    String tabs = "\n";
    for (int i = 0; i < levels; i++) {
      tabs += "\t";
    }
    Text indentNode1 = doc.createTextNode(tabs);
    Text indentNode2 = null;
    if (twoNodes) {
      String newTabs = "\n";
      for (int i = 0; i < levels - 1; i++) {
        newTabs += "\t";
      }
      indentNode2 = doc.createTextNode(newTabs);
    }
    return new Node[] { indentNode1, indentNode2 };
  }

  /**
   * Appends one Transform per configured entry, skipping entries with no algorithm; it returns
   * false only for a null or empty list, and true otherwise even when every entry was skipped.
   */
  private static boolean addTransforms(final Document doc,
                                       final List<Transform> transforms,
                                       final List<XadesTransformation> signatureTransforms,
                                       final XMLSignatureFactory xmlsf)
      throws Exception {
    if (signatureTransforms == null || signatureTransforms.isEmpty()) {
      return false;
    }

    for (XadesTransformation trans : signatureTransforms) {
      if (trans == null || trans.getAlgorithm() == null) {
        continue;
      }
      switch (trans.getAlgorithm()) {
        case "http://www.w3.org/TR/1999/REC-xpath-19991116":
          // The entry's value is the XPath 1.0 expression, with the ds prefix bound.
          transforms.add(xmlsf.newTransform(
              "http://www.w3.org/TR/1999/REC-xpath-19991116",
              new XPathFilterParameterSpec(
                  trans.getValue(), Collections
                    .singletonMap("ds",
                        "http://www.w3.org/2000/09/xmldsig#"))));
          break;
        case "http://www.w3.org/2002/06/xmldsig-filter2":
          // A Filter 2.0 entry without a filter adds nothing; with one, the namespace map holds ds
          // plus the entry's own prefix and URI.
          if (trans.getFilter() != null) {
            HashMap<String, String> nsMap = new HashMap<String, String>();
            nsMap.put("ds", "http://www.w3.org/2000/09/xmldsig#");
            nsMap.put(trans.getNsPrefix(), trans.getNsUri());

            XPathType.Filter xmlFilter = XPathType.Filter.SUBTRACT;
            // The filter name is matched case-insensitively: intersect and union are recognised,
            // and any other text means subtract.
            if (trans.getFilter().compareToIgnoreCase("intersect") == 0) {
              xmlFilter = XPathType.Filter.INTERSECT;
            } else if (trans.getFilter().compareToIgnoreCase("union") == 0) {
              xmlFilter = XPathType.Filter.UNION;
            }

            transforms.add(xmlsf
                .newTransform(
                    "http://www.w3.org/2002/06/xmldsig-filter2",
                    new XPathFilter2ParameterSpec(Collections
                        .singletonList(new XPathType(trans
                            .getValue(), xmlFilter,
                            nsMap)))));

          }
          break;
        case "http://www.w3.org/TR/1999/REC-xslt-19991116":
          // Apply XSLT transformation
          FileInputStream fis = null;
          try {
            // The entry's value is a file path to the stylesheet, which is parsed with the same
            // DTD and entity features turned off as in the constructor.
            fis = new FileInputStream(trans.getValue());

            DocumentBuilderFactory domFactory = DocumentBuilderFactory
                .newInstance();
            domFactory.setNamespaceAware(true);
            domFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            domFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            domFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder builder = domFactory.newDocumentBuilder();

            Document xslDoc = builder.parse(fis);
            // The stylesheet root is imported into the target document so it can be carried as
            // transform parameters.
            Node xsltNode = doc.importNode(
                xslDoc.getDocumentElement(), true);
            transforms.add(xmlsf.newTransform("http://www.w3.org/TR/1999/REC-xslt-19991116",
                new XSLTTransformParameterSpec(
                    new DOMStructure(xsltNode))));
          } catch (Exception e) {
            throw e;
          } finally {
            Util.closeQuietly(fis);
          }
          break;
        // Any other algorithm URI is created without parameters.
        default:
          /*
           * XML, C14N, EXCLUSIVE e altri se corretti
           */
          transforms.add(xmlsf.newTransform(trans.getAlgorithm(),
              (TransformParameterSpec) null));
          break;
      }
    }
    return true;
  }

  /**
   * Rejects a requested mode that conflicts with signatures already present; with no parsed
   * document or no top-level signatures there is nothing to check.
   */
  private void checkSignatureMode(SignatureMode mode)
      throws CapiException {
    if (document == null) {
      return;
    }
    try {
      // signatureNodes is set here for later use by the detached-internal builder.
      signatureNodes = selectTopLevelSignatures(document);
      if (signatureNodes.getLength() == 0) {
        return;
      }
      String tagName = document.getDocumentElement().getTagName();
      // A document whose root is a signature cannot take an enveloped signature; the exception
      // suggests DETACHED_INTERNAL.
      if (tagName.endsWith(":Signature") || tagName
          .compareToIgnoreCase("Signature") == 0) {
        if (mode == SignatureMode.ENVELOPED) {
          throw new XadesModeException(mode, SignatureMode.DETACHED_INTERNAL);
        }
      }

      int foundImplicitSignatures = 0;
      for (int i = 0; i < signatureNodes.getLength(); i++) {
        Node signedInfoNode = findChildByTagSuffix(signatureNodes.item(i), "SignedInfo");
        List<Node> referenceNodes = getChildrenByTagSuffix((Element) signedInfoNode, "Reference");

        boolean found = false;
        for (Node n : referenceNodes) {
          Element referenceElement = (Element) n;
          String referenceURI = referenceElement.getAttribute("URI");
          // getAttribute returns an empty string for a missing URI, so such a reference reaches
          // the tests below; a reference without Transforms is skipped before the empty-URI test.
          if (referenceURI == null) {
            continue;
          }
          Node transformNode = findChildByTagSuffix(
              referenceElement, "Transforms");

          if (transformNode == null) {
            continue;
          }
          List<Node> transformNodes = getChildrenByTagSuffix((Element) transformNode, "Transform");
          if (transformNodes.isEmpty()) {
            continue;
          }

          // true when the reference excludes the signature itself
          boolean isImplicit = false;
          for (Node transform : transformNodes) {
            String attribute = ((Element) transform).getAttribute("Algorithm");
            // A Filter 2.0 transform counts as enveloped only with Filter exactly "subtract" and
            // the exact text /descendant::ds:Signature, the form addEnvelopedSignature writes.
            if (attribute.equals("http://www.w3.org/2002/06/xmldsig-filter2")) {
              Element xpathElement = (Element) findChildByTagSuffix(
                  transform, "XPath");
              if (!xpathElement.getAttribute("Filter")
                  .equals("subtract")) {
                continue;
              }
              String filter = xpathElement.getTextContent();
              if (!filter
                  .equals("/descendant::ds:Signature")) {
                continue;
              }
              isImplicit = true;
              break;
            } else if (attribute.equals("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
              Node xpathElement = findChildByTagSuffix(
                  transform, "XPath");
              String filter = xpathElement.getTextContent();
              // An XPath 1.0 transform counts only with the exact text
              // not(ancestor-or-self::ds:Signature).
              if (!"not(ancestor-or-self::ds:Signature)".equals(filter)) {
                continue;
              }
              isImplicit = true;
              break;
            }
          }

          // Enveloped mode accepts an empty-URI reference only when it is enveloped; other modes
          // reject enveloped references with a hint to use ENVELOPED.
          if (isImplicit || referenceURI.isEmpty()) {
            if (mode == SignatureMode.ENVELOPED && !isImplicit) {
              throw new XadesModeException(mode, null);
            }
            if (mode != SignatureMode.ENVELOPED && isImplicit) {
              throw new XadesModeException(mode, SignatureMode.ENVELOPED);
            }
            found = true;
          }
        }

        if (found) {
          foundImplicitSignatures++;
        }
      }
      // Enveloped mode requires every top-level signature to be enveloped; with two signatures of
      // which one is, 1 < 2 and the mode is rejected.
      if (foundImplicitSignatures < signatureNodes.getLength() && mode == SignatureMode.ENVELOPED) {
        throw new XadesModeException(mode, SignatureMode.DETACHED_INTERNAL);
      }
    } catch (XPathExpressionException e) {
      throw new CapiException(
          "TransformerException getting Signature Nodes",
          50001, e);
    }
  }

  /**
   * The XPath selects attributes named exactly Id with no namespace anywhere in the document, so a
   * wsu:Id is not registered here.
   */
  private static void registerIdAttributes(final Document sigDoc) throws
      XPathExpressionException {
    XPathFactory xpathFactory = XPathFactory.newInstance();
    XPath xpath = xpathFactory.newXPath();
    XPathExpression expr = xpath.compile("descendant-or-self::*/@Id");
    NodeList attrs = (NodeList) expr.evaluate(sigDoc,
        XPathConstants.NODESET);
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr ai = (Attr) attrs.item(i);
      ai.getOwnerElement().setIdAttributeNode(ai, true);
    }

  }

  /**
   * Empty when the document has no Body id or could not be parsed.
   */
  public String getBodyId() {
    return bodyId;
  }

  private static String toFileUri(final String fileHref) {
    // Try to convert to an URI
    String href = fileHref.replaceAll("\\\\", "/");
    // Strip all white spaces
    href = href.replaceAll("\\s+", "");
    return "file://" + href;
  }

  private static void configureValidateContext(DOMValidateContext validateContext,
                                               XadesSignatureOptions options) {
    // Reference caching is what lets requestArchiveTimeStamp read each reference's digest input
    // after validate.
    validateContext.setProperty("javax.xml.crypto.dsig.cacheReference",
        Boolean.TRUE);
    validateContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider",
        ProvUtils.bcProvider);
    // Add XMLDereferencer for verification
    InternalUriDereferencer dereferencer = new InternalUriDereferencer(null, null, null);
    dereferencer.addDocument(options.getInput());
    if (options.getDetachedContent() != null) {
      dereferencer.addDocument(options.getDetachedContent());
    }
    validateContext.setURIDereferencer(dereferencer);
  }

}
