package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * General entity resolver acting as a local cache for remote entities and catalogs. 
 */
public class ArubaEntityResolver implements EntityResolver2 {

	private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/** Carriage Return and Line Feed */
	public static final String CRLF = "\r\n";
	
	/** Main JAR path containing the schema and catalog files */
	public static final String XML_ENTITY_JAR_MAIN_PATH = "it/sellatec/ellips/capi/xml/dtd";
	
	/** Filename of the properties file containing entity resolver mappings */
	public static final String XML_ENTITY_MAPPING_FILENAME = "XMLEntityMapping.properties";
	
	/** Entity variable prefix in the properties file */
	public static final String XML_ENTITY_PREFIX = "xml.entity.";
	
	/** System id suffix to discriminate between entries */
	public static final String XML_ENTITY_SYSTEMID_SUFFIX = ".systemId";
	
	/** Timestamp suffix to discriminate between entries */
	public static final String XML_ENTITY_TIMESTAMP_SUFFIX = ".timestamp";
	
	/** Path for the temporary schema and catalog files */
	public static final String PERSISTENCE_DIR = System.getProperty("user.home") + File.separator + ".arDigiSign";
	
	/** Subfolder for the temporary schema and catalog files */
	public static final String XML_RESOLVER_PERISTENCE_SUBDIR = "xmlResolver";
	
	/** Number of days before cached content should be refreshed */
	public static final long EXPIRATION_DAYS = 90;
	
	/** Buffer size for downloading files */
	public static final int DOWNLOAD_BUFFER_SIZE = 4096;
	
	/** Date pattern format */
	private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	/** Registered mappings of remote entities */
	private Map<String, ArubaEntityResolverInfo> entityInfos = new HashMap<String, ArubaEntityResolverInfo>();
	
	/** Registered System id with respective mapping */
	private Map<String, String> systemIdToName = new HashMap<String, String>();
	
	/**
	 * Add new mappings as specified by a properties file.
	 * @param props
	 * @param infos
	 * @param systemIds
	 */
	private void addMappings(Properties props, Map<String, ArubaEntityResolverInfo> infos, Map<String, String> systemIds) {
		// Scan the properties file to discover variables starting with the correct prefix
		Enumeration<?> enumeration = props.propertyNames();
		while(enumeration.hasMoreElements()) {
			// Get the next variable and check for its prefix
			String key = (String) enumeration.nextElement();
			if (key.startsWith(XML_ENTITY_PREFIX)) {
				// Prefix found: strip the trailing suffix to get the entry name
				int index = key.lastIndexOf(".");
				if (index < 0) continue;
				String name = key.substring(XML_ENTITY_PREFIX.length(), index);
				if (infos.containsKey(name)) continue;
				ArubaEntityResolverInfo info = new ArubaEntityResolverInfo();
				// Get the system id used to uniquely identify the schema / catalog file
				String systemId = props.getProperty(XML_ENTITY_PREFIX + name + XML_ENTITY_SYSTEMID_SUFFIX, "null");
				systemId = ( (systemId == null) || systemId.isEmpty() ) ? "null" : systemId;
				// Get the timestamp with the date when the file was downloaded
				String timestamp = props.getProperty(XML_ENTITY_PREFIX + name + XML_ENTITY_TIMESTAMP_SUFFIX, null);
				if (timestamp == null) timestamp = dateFormat.format(new Date());
				// Fill in the entry
				info.setSystemId(systemId);
				info.setTimestamp(timestamp);
				// Update the entity infos map
				ArubaEntityResolverInfo tempInfo = infos.get(name);
				if (tempInfo == null) infos.put(name, info);
				String tempName = systemIds.get(systemId);
				if (tempName == null) systemIds.put(systemId, name);
			}
		}
	}
	
	/**
	 * Data structured used to store the details of a Aruba remote entity.
	 */
	public class ArubaEntityResolverInfo {
		
		/** Public id related to the remote entity */
		private String publicId;
		
		/** System id related to the remote entity */
		private String systemId;
		
		/** Exact filename of the remote entity stored in the cache */
		private String filename;
		
		/** Timestamp (with date pattern) of the cached entity file */
		private String timestamp;
		
		/** Get the public id related to the remote entity */
		public String getPublicId() {
			return publicId;
		}

		/** Set the public id related to the remote entity */
		public void setPublicId(String publicId) {
			this.publicId = publicId;
		}

		/** Get the system id related to the remote entity */
		public String getSystemId() {
			return systemId;
		}

		/** Set the system id related to the remote entity */
		public void setSystemId(String systemId) {
			this.systemId = systemId;
			// Compute the path of the temporary file by replacing system id characters with other symbols  
			String temp = systemId;
			StringBuilder sb = new StringBuilder();
			if ( (temp != null) && (!temp.isEmpty()) ) {
				if (temp.startsWith("http://")) {
					sb.append("http").append(File.separator);
					temp = temp.substring("http://".length());
				} else if (temp.startsWith("https://")) {
					sb.append("https").append(File.separator);
					temp = temp.substring("https://".length());
				}
				int index;
				while ( (index = temp.indexOf("/")) >= 0 ) {
					sb.append(temp.substring(0, index)).append(File.separator);
					temp = temp.substring(index + 1);
				}
				sb.append(temp);
				filename = sb.toString();
			} else {
				filename = "";
			}
		}

		/** Get the exact filename of the remote entity stored in the cache */
		public String getFilename() {
			return filename;
		}

		/** Get the timestamp (with date pattern) of the cached entity file */
		public String getTimestamp() {
			return timestamp;
		}

		/** Set the timestamp (with date pattern) of the cached entity file */
		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
	} // end of nested class ArubaEntityResolverInfo
	
	/**
	 * Check if the cached entity file is up-to-date. In case cached files must be forcibly 
	 * marked as expired to avoid their eternal caching, use the {@link ArubaEntityResolver#EXPIRATION_DAYS} 
	 * constant to change the validity period of the cached files.
	 * @param timestamp Date timestamp of the entity file. 
	 * @return {@code true} if the file is up-to-date, false otherwise.
	 */
	private boolean isFresh(String timestamp) {
		if ( (timestamp == null) || (timestamp.isEmpty()) ) return false;
		try {
			Date date = dateFormat.parse(timestamp);
			Date now = new Date();
			long diff = now.getTime() - date.getTime();
			// Forcibly set the cached file to expired: only cache files for EXPIRATION_DAYS days
			if (diff / (1000L * 60L * 60L * 24L) >= EXPIRATION_DAYS) {
				return false;
			}
			return true;
		} catch (ParseException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Update the properties file containing cached entity resolver mappings.
	 * @throws FileNotFoundException if the target file cannot be opened.
	 * @throws IOException on failure.
	 */
	private void save()throws FileNotFoundException, IOException {
		Properties props = new Properties();
		File mappingFile = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + XML_ENTITY_MAPPING_FILENAME);
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(mappingFile);
			for (Map.Entry<String, ArubaEntityResolverInfo> entry : entityInfos.entrySet()) {
				props.put(XML_ENTITY_PREFIX + entry.getKey() + XML_ENTITY_SYSTEMID_SUFFIX, entry.getValue().getSystemId());
				props.put(XML_ENTITY_PREFIX + entry.getKey() + XML_ENTITY_TIMESTAMP_SUFFIX, entry.getValue().getTimestamp());
			}
			props.store(stream, "XML schema mappings");
		} finally {
			if (stream != null) stream.close();
		}
	}
	
	/**
	 * Download and store a remote entity file available at a specified URL. This method
	 * handles only connections via HTTP or HTTPS.
	 * @param url URL of the entity file to download.
	 * @param targetFile Cache file, in the layout of {@link ArubaEntityResolverInfo#getFilename()}, to store it in.
	 * @return Filename of the remote entity or null in case of failure.
	 */
	private static String downloadFile(String url, File targetFile) {
		
		String resultFileName = null;
	
		HttpURLConnection httpConnection = null;
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
	
		try {
			
			URL location = new URL(url);
			URLConnection connection = location.openConnection();
			if (!(connection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP or HTTPS URL: " + url);
			}
			httpConnection = (HttpURLConnection) connection;
			inputStream = httpConnection.getInputStream();
	
			int responseCode = httpConnection.getResponseCode();
			
			// Always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
				String fileName = "";
				String disposition = httpConnection.getHeaderField("Content-Disposition");
	
				if (disposition != null) {
					
					// Extracts filename from the content-disposition header if available
					int index = disposition.indexOf("filename=");
					if (index > 0) {
						fileName = disposition.substring(index + "filename=".length() + 1, disposition.length() - 1);
					}
					
				} else {

					// Extract file name from URL
					fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
					
				}
	
				// Open output stream to local file, which must stay inside the cache directory
				File cacheDir = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR);
				if (!isInsideDirectory(cacheDir, targetFile)) {
					throw new IOException("Invalid cache file for downloaded entity: " + targetFile);
				}
				targetFile.getParentFile().mkdirs();
				outputStream = new FileOutputStream(targetFile);
	
				int bytesRead = -1;
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
	
				outputStream.close();
				inputStream.close();
				
				resultFileName = fileName;
			}
			
		} catch (MalformedURLException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			if (httpConnection != null) httpConnection.disconnect();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		
		return resultFileName;
	}
	
	/**
	 * Check whether a file lies inside a given directory.
	 * @param dir Base directory.
	 * @param file File to check.
	 * @return {@code true} if the file is located below the directory.
	 * @throws IOException if the canonical paths cannot be computed.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}
	
	/**
	 * General entity resolver acting as a local cache for remote entities and catalogs.
	 * Upon creation it loads all the stored mappings both from the default internal
	 * properties file and from the eventual external one available in the local cache.
	 * Remote file gets downloaded only when they are missing or outdated (the validity 
	 * period is decided by the {@link #EXPIRATION_DAYS} constant). 
	 */
	public ArubaEntityResolver() {
		
		// Create local persistent working directories if missing
		File dir = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator);
		dir.mkdirs();
		
		// Remote (internal) default entity infos and external cached entity infos
		Map<String, ArubaEntityResolverInfo> remoteEntityInfos = new HashMap<String, ArubaEntityResolverInfo>();
		Map<String, String> remoteSystemIdToName = new HashMap<String, String>(); 
		
		InputStream inputStream = null;
		Properties props = new Properties();
		
		// Load entity resolver mappings contained in the correspondent JAR file 
		try {
			inputStream = ArubaEntityResolver.class.getClassLoader().getResourceAsStream(XML_ENTITY_JAR_MAIN_PATH + "/" + XML_ENTITY_MAPPING_FILENAME);
			props.load(inputStream);	
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}

		// Merge list of entity resolver mappings contained in the correspondent JAR file 
		addMappings(props, remoteEntityInfos, remoteSystemIdToName);
		
		// Load external entity resolver mappings available in the local cache directory
		inputStream = null;
		props = new Properties();
		File file = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + XML_ENTITY_MAPPING_FILENAME);
		if (file.exists()) {
			try {
				inputStream = new FileInputStream(file);
				props.load(inputStream);
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		}

		// Merge external entity resolver mappings
		addMappings(props, entityInfos, systemIdToName);
		
		// Check if an internal remote entity file is more recent than the external one (if available)
		boolean modified = false;
		for (Map.Entry<String, ArubaEntityResolverInfo> entry : remoteEntityInfos.entrySet()) {
			boolean enhance = false;
			File f = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR + File.separator + entry.getValue().getFilename());
			if ( (!entityInfos.containsKey(entry.getKey())) || (!f.exists()) || (!f.isFile()) ) {
				enhance = true;
			} else {
				ArubaEntityResolverInfo resolverInfo = entityInfos.get(entry.getKey());
				try {
					Date timestamp1 = dateFormat.parse(resolverInfo.getTimestamp());
					Date timestamp2 = dateFormat.parse(entry.getValue().getTimestamp());
					if (timestamp2.after(timestamp1)) enhance = true;
				} catch (ParseException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}

			// In case the internal file is more recent: create a copy with the new version in the cache			
			if (enhance) {
				modified = true;
				OutputStream outputStream = null;
				inputStream = null;
				try {
					inputStream =  ArubaEntityResolver.class.getClassLoader().getResourceAsStream(XML_ENTITY_JAR_MAIN_PATH + "/" + entry.getValue().getFilename().replace(File.separator, "/"));
					
					f.getParentFile().mkdirs();
					if (f.exists()) f.delete();
					f.createNewFile();

					try {
						outputStream = new FileOutputStream(f);
						byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) != -1) { outputStream.write(buffer, 0, bytesRead); }
						outputStream.flush();
					} finally {
						if (inputStream != null) inputStream.close();
						if (outputStream != null) outputStream.close();
					}
					
					ArubaEntityResolverInfo info = new ArubaEntityResolverInfo();
					info.setPublicId(entry.getValue().getPublicId());
					info.setSystemId(entry.getValue().getSystemId());
					info.setTimestamp(entry.getValue().getTimestamp());
					entityInfos.put(entry.getKey(), info);
					systemIdToName.put(entry.getValue().getSystemId(), entry.getKey());
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
				
			}
		}
		
		// Save modified external entity resolver mappings
		if (modified) {
			try {
				save();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		
	}
	
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return resolveEntity(null, publicId, null, systemId);
	}
	
	@Override
	public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
		// No external subset is provided.
		return null;
	}

	@Override
	public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
		
		InputSource resultInputSource = null;
		
		try {
			
			String normalizedSystemId = null;
	
			if (systemId == null) {
				normalizedSystemId = null;
			} else {

				String prefix = null;
				String fileUri = systemId;
				
				// Detect the file URI prefix (one, two or three slashes)
				if (fileUri.startsWith("file:///")) {
					prefix = "file:///";
				} else if (fileUri.startsWith("file://")) {
					prefix = "file://";
				} else if (fileUri.startsWith("file:/")) {
					prefix = "file:/";
				}
				
				if (prefix == null) { 
					// Remote file by URL
					normalizedSystemId = fileUri;
				} else { 
					// Local file: map its path inside the cache directory back to the original URL
					File file = new File(fileUri.substring(prefix.length()));
					// The prefix takes the root's slash with it: put it back where the path is not absolute without it
					if (!file.isAbsolute()) file = new File(File.separator, file.getPath());
					String relativePath = Util.getRelativePath(
						new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR).getAbsolutePath(), 
						file.getAbsolutePath(), File.separator);
					
					if (relativePath == null) {
						// Not a relative path
						normalizedSystemId = null;
					} else {
						String temp = relativePath;
						
						StringBuilder sb = new StringBuilder();
						if (temp.startsWith("http" + File.separator)) {
							sb.append("http://");
							temp = temp.substring(("http" + File.separator).length());
						} else if (temp.startsWith("https" + File.separator)) {
							sb.append("https://");
							temp = temp.substring(("https" + File.separator).length());
						}
						
						int index;
						while ( (index = temp.indexOf(File.separator)) >= 0 ) {
							sb.append(temp.substring(0, index)).append("/");
							temp = temp.substring(index + 1);
						}
						sb.append(temp);
						normalizedSystemId = sb.toString();
					}
				} 
			}
			
			ArubaEntityResolverInfo info = null;
			
			// Retrieve the entity resolver mapping from the global map
			if (systemIdToName.containsKey(normalizedSystemId)) {
				String key = systemIdToName.get(normalizedSystemId);
				if (entityInfos.containsKey(key)) {
					info = entityInfos.get(key);
				}
			}
			
			// No entity resolver mapping found, creating a new one
			if (info == null) {
				info = new ArubaEntityResolverInfo();
				info.setPublicId(publicId);
				info.setSystemId(normalizedSystemId);
			}
			
			File dir = new File(PERSISTENCE_DIR + File.separator + XML_RESOLVER_PERISTENCE_SUBDIR);
			File f = new File(dir.getAbsolutePath() + File.separator + info.getFilename());
			
			// Check if the cached entity file is up-to-date: if not then download a fresh copy
			if ( (!isFresh(info.getTimestamp())) || (!f.exists()) || !(f.isFile()) ) {
				
				// Download the remote file and load it in the resulting input source 
				String tempFilename = downloadFile(normalizedSystemId, f);
				if (tempFilename != null) {
					int index = tempFilename.lastIndexOf(".");
					String key = index >= 0 ? tempFilename.substring(0, index) : tempFilename;
					info.setTimestamp(dateFormat.format(new Date()));
					entityInfos.put(key, info);
					systemIdToName.put(normalizedSystemId, key);
					save();
					resultInputSource = new InputSource(f.getAbsolutePath());
				} 
				
			} else {
				
				// Up-to-date cached entity file found
				resultInputSource = new InputSource(f.getAbsolutePath()); 
				
			}
			
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}	
	
		return resultInputSource;
	}
}
