package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

/**
 * Dereferences a URI equal to the name of an added input to that input's bytes, an absolute URL
 * (or a URI relative to the base URI) by reading it, and same-document references through the
 * fallback dereferencer, the JDK's own when none is given.
 */
public class InternalUriDereferencer implements URIDereferencer {

	private final List<InputHandler> documents = new ArrayList<InputHandler>();
	private final URIDereferencer fallback;
	private final String baseUri;

	public InternalUriDereferencer(InputHandler document, URIDereferencer fallback, String baseUri) {
		if (document != null) {
			addDocument(document);
		}
		this.fallback = fallback != null ? fallback
				: XMLUtils.getXMLSignatureFactoryInstance().getURIDereferencer();
		this.baseUri = baseUri;
	}

	public void addDocument(InputHandler document) {
		documents.add(document);
	}

	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
		String uri = uriReference.getURI();
		try {
			for (InputHandler document : documents) {
				if (Objects.equals(uri, document.getName())) {
					return new OctetStreamData(document.getInputAsNewStream(), uri, null);
				}
			}
			if (uri != null && !uri.isEmpty() && !uri.startsWith("#")
					&& (baseUri != null || new URI(uri).isAbsolute())) {
				URL url = baseUri == null ? new URL(uri) : new URL(new URL(baseUri), uri);
				return new OctetStreamData(url.openStream(), uri, null);
			}
		} catch (CapiException | IOException | URISyntaxException e) {
			throw new URIReferenceException("Unable to dereference " + uri, e);
		}
		return fallback.dereference(uriReference, context);
	}
}
