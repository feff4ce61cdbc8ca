import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.tsa.TimeStampOptions;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.LocalPki;

/**
 * Signs an XML file with an enveloped XAdES signature at level LTA, against the stand-ins of
 * stubs/ for the time-stamp authority, the OCSP responder and the CRL distribution point.
 * Arguments: the XML file to sign, and the file to write the signed document to.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: SignExample <input.xml> <signed.xml>");
			System.exit(2);
		}
		try (LocalPki pki = new LocalPki(); OutputStream out = Files.newOutputStream(Path.of(args[1]))) {
			XadesSignatureOptions options = new XadesSignatureOptions();
			options.setInput(new ByteInputHandler(Files.readAllBytes(Path.of(args[0]))));
			options.setOutput(new OutputHandler(out));
			options.setKeyStore(pki.newSigner("Example Signer", false));
			options.setAlias(LocalPki.SIGNER_ALIAS);
			options.setPassword(LocalPki.PASSWORD);
			options.setSignatureMode(SignatureMode.ENVELOPED);
			options.setSignatureLevel(SignatureLevel.LTA);
			TimeStampOptions timeStampOptions = new TimeStampOptions();
			timeStampOptions.setTsaUrl(pki.url("/tsa"));
			options.setTimeStampOptions(timeStampOptions);
			options.setCertdb(pki.certdb());
			new XadesSignatureGenerator().sign(options);
		}
		System.out.println("Signed " + args[0] + " into " + args[1]);
	}
}
