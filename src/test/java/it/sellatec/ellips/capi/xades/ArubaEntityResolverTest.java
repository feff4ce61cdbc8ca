/*
 * Tests the entity resolver against a local HTTP server that serves one DTD declaring a greeting
 * entity. Before each test a fresh server starts on a free port. A note whose DOCTYPE points at
 * that server is then parsed through the resolver. The tests check the on-disk cache and its
 * properties mapping, mapping file ids back to URLs, failure to resolve, and lookup of a bundled
 * mapping through a separate class loader. The cache directory is shared and nothing here clears
 * it, so each test relies on its own port to keep its cached path distinct.
 */
package it.sellatec.ellips.capi.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.simple.SimpleLogger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

class ArubaEntityResolverTest {

	/**
	 * The resolver writes downloads and its mapping file into this directory; the tests read it
	 * directly to check what was cached.
	 */
	static final File CACHE = new File(ArubaEntityResolver.PERSISTENCE_DIR,
			ArubaEntityResolver.XML_RESOLVER_PERISTENCE_SUBDIR);

	HttpServer server;
	String dtdUrl;

	@BeforeEach
	void serveDtd() throws Exception {
		// Stops each test before any download if the cache would land outside the build's target
		// directory.
		assertTrue(CACHE.getPath().contains("target"), "the cache lies under target/");
		// Port 0 lets the system pick a free port, so repeated runs don't collide; the actual port
		// is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dtd/note.dtd", exchange -> {
			byte[] dtd = "<!ENTITY greeting \"Hello from the DTD\">".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, dtd.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(dtd);
			}
		});
		server.start();
		dtdUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/dtd/note.dtd";
	}

	String parseNote() throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver(new ArubaEntityResolver());
		// The note's text is the expanded entity, so the greeting comes back only if the resolver
		// supplied the DTD.
		String note = "<?xml version=\"1.0\"?><!DOCTYPE note SYSTEM \"" + dtdUrl + "\"><note>&greeting;</note>";
		return builder.parse(new ByteArrayInputStream(note.getBytes(StandardCharsets.UTF_8))).getDocumentElement()
				.getTextContent();
	}

	File cached() {
		return new File(CACHE, "http/127.0.0.1:" + server.getAddress().getPort() + "/dtd/note.dtd");
	}

	@Test
	void remoteDtdIsDownloadedIntoTheCacheAndServedFromItOnceTheServerIsGone() throws Exception {
		assertEquals("Hello from the DTD", parseNote());
		assertTrue(cached().isFile());
		Properties mapping = new Properties();
		try (FileInputStream in = new FileInputStream(new File(CACHE, ArubaEntityResolver.XML_ENTITY_MAPPING_FILENAME))) {
			mapping.load(in);
		}
		// The mapping file records each cached download with its original URL as the value.
		assertTrue(mapping.containsValue(dtdUrl));

		server.stop(0);
		// With the server stopped, the second parse must get the DTD from the cached copy.
		assertEquals("Hello from the DTD", parseNote());
	}

	@Test
	void fileSystemIdInsideTheCacheMapsBackToItsUrlAndOneOutsideGivesNull() throws Exception {
		parseNote();
		server.stop(0);
		// A file URL inside the cache is mapped back, and the cached file's absolute path becomes
		// the system id.
		InputSource source = new ArubaEntityResolver().resolveEntity(null, "file://" + cached().getAbsolutePath());
		assertNotNull(source);
		assertEquals(cached().getAbsolutePath(), source.getSystemId());

		assertNull(new ArubaEntityResolver().resolveEntity(null, "file:///etc/hosts"));
	}

	@Test
	void systemIdThatCannotBeDownloadedGivesNull() throws Exception {
		server.stop(0);
		assertNull(new ArubaEntityResolver().resolveEntity(null, dtdUrl));
		// A jar URL to a missing archive also gives null rather than an exception.
		assertNull(new ArubaEntityResolver().resolveEntity(null, "jar:file:/none.jar!/note.dtd"));
	}

	@Test
	void bundledMappingIsReadThroughTheLibrarysOwnClassLoader(@TempDir Path bundle) throws Exception {
		server.stop(0);
		Path dtd = bundle.resolve(ArubaEntityResolver.XML_ENTITY_JAR_MAIN_PATH);
		// The bundled DTD lies under the bundle's main directory at the same relative path that a
		// download would take under the cache.
		Path bundled = dtd.resolve(CACHE.toPath().relativize(cached().toPath()));
		Files.createDirectories(bundled.getParent());
		Files.writeString(dtd.resolve(ArubaEntityResolver.XML_ENTITY_MAPPING_FILENAME),
				"xml.entity.bundled.systemId=" + dtdUrl + "\n");
		Files.writeString(bundled, "<!ENTITY greeting \"Hello from the bundle\">");

		// Besides the bundle, the resolver's own code and the SLF4J API and binding must be
		// listed, since the platform parent does not see the application class path.
		URL[] classPath = {bundle.toUri().toURL(), location(ArubaEntityResolver.class), location(LoggerFactory.class),
				location(SimpleLogger.class)};
		// A class loader of the library's own, apart from the system one, as an application server makes.
		try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
			// The cast to EntityResolver works because that interface comes from the shared
			// platform loader, while the resolver class itself is a separate copy.
			EntityResolver resolver = (EntityResolver) loader.loadClass(ArubaEntityResolver.class.getName())
					.getConstructor().newInstance();
			InputSource source = resolver.resolveEntity(null, dtdUrl);
			assertNotNull(source);
			// The server is already stopped, so no download can supply this content; it has to be
			// the bundled text.
			assertEquals(Files.readString(bundled), Files.readString(Path.of(source.getSystemId())));
		}
	}

	static URL location(Class<?> type) {
		// Gives the jar or class directory the class was loaded from.
		return type.getProtectionDomain().getCodeSource().getLocation();
	}
}
